/*
 * Represents a server-described role on the map (an item holder, a monster or an event) and keeps
 * its body animation, overlay, alpha, mirroring, bounds and head nameplate consistent with one
 * another. The static create reads a type byte and the shared readState fields from a Message2,
 * then the fields of the chosen subclass. Movement and pose changes pick an action code, turn it
 * into a sequence name through getActionByState and actionNameList, play it, recompute bounds and
 * queue PooledCommands for two linked roles: the follower chain in target and the trailing
 * companion in target2. setPosition records each position in pathQueue so the companion replays
 * the path a set distance behind. Static state shared by all roles holds the shadow image and
 * sprite, the hidden-body frame, the mount effect and the tile id used for controlled roles.
 */
package com.melbelix.entity;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleState;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.core.guard.GuardPlayer;
import com.melbelix.map2.FollowLink;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.map2.HeadNameplate;
import com.alveza.CompositeListener;
import com.alveza.EngineListener;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.engine.GraphicsContext;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapSprite;
import com.alveza.map.MoveStep;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.sprite.ImageSprite;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.BitStream;
import com.alveza.util.Logger;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskQueue;

import java.io.IOException;
import java.util.Random;

public class GameRole extends MapSprite {
	/**
	 * When true the displayed body is the shared scene-frame copy set up by setHidden2, and render
	 * draws only the base sprite, without shadow or overlay; setHp toggles it when hp crosses
	 * zero.
	 */
	private boolean hidden2;
	static int colorTable[] = new int[]{0XFFFFFF, 0XFF0000, 0X00FF00, 0X0000FF, 0X00ffff, 0xff00ff, 0xff0000, 0xffffffff};
	/**
	 * Trailing companion that receives this role's old positions from pathQueue; kept apart from
	 * target, the follower chain.
	 */
	private GameRole target2;
	private GameRole leader;
	/**
	 * Last value passed to setCollidable, so reapplyMove can re-run the map condition check after
	 * new map data arrives.
	 */
	private boolean moveRequested;
	private boolean nameVisible;
	private String title;
	private String guildName;
	private boolean showInfo;
	private AnimPlayer iconAnimation;
	static Random random = new Random();
	private EngineListener engineListener;
	private boolean tagged;
	private byte tagLevel;
	private int mapId;
	private String mapName;
	private boolean hasMap;
	/**
	 * baseX and baseY keep the offsets given to applyPose; setShadowVisible derives the signed
	 * offsetX from baseX on each mirror change.
	 */
	private short baseX;
	private short baseY;
	private int modelId;
	private byte statusType;
	/**
	 * True only while applyPendingMove moves the role to pendingPos.
	 */
	private boolean teleporting;
	/**
	 * Selects how getActionByState names sequences; setStateType also maps it onto a type mask
	 * that the nameplate reads.
	 */
	private byte stateType;
	protected HeadNameplate hud;
	/**
	 * Position to jump to on the next applyPendingMove; it is consumed once and then cleared.
	 */
	protected Point2 pendingPos;
	/**
	 * Drawing offset that render and updateBounds apply only while isVisibleActive holds;
	 * resetOffset sets both to zero.
	 */
	protected short offsetX;
	protected short offsetY;
	/**
	 * A value above zero is shown as a prefix on the nameplate title.
	 */
	public byte rank;
	/**
	 * Holds the status before the last change, except that a status of 1 is never copied in (see
	 * setStatusType).
	 */
	public byte prevStatusType;
	private String chatText;
	private int hp;
	private int power;
	private int mp;
	private int maxMp;
	private int defense;
	private int speed;
	private AnimPlayer titleAnimation;
	private AnimPlayer effectAnimation;
	private MapSprite effectSprite;
	private FollowLink effectTask;
	private boolean dead;
	private boolean mounted;
	/**
	 * The role's own body player, kept while hidden2 shows the shared frame instead, so unhiding
	 * can restore it.
	 */
	private AnimPlayer bodyAnimation;
	/**
	 * Set by applyPose and cleared by exitBattle; while set, idle and move use action codes 9 to
	 * 12 and the draw offsets apply.
	 */
	private boolean active;
	private byte direction;
	/**
	 * Player built from modelId in applyPose; drawn before the body, mirrored and blended with it,
	 * and unloaded in exitBattle.
	 */
	private AnimPlayer overlayAnimation;
	/**
	 * Head of a follower chain linked through each role's own target; attachFollowers and
	 * detachFollowers walk the whole chain.
	 */
	private GameRole target;
	private byte chainIndex;
	/**
	 * Only read in setPosition: a controlled role standing exactly on this role's position turns
	 * non-collidable.
	 */
	private GameRole focus;
	/**
	 * Column within a row of actionNameList used by actionNameOf: 0 plain, 1 the "A" variant, 2
	 * the "B" variant.
	 */
	public byte defaultAction = 2;

	/**
	 * The shadow image and sprite are loaded by the first role built and shared by all later ones;
	 * the image is placed at minus half its height and minus half its width.
	 */
	public GameRole() {
		if (GameRole.shadowImage == null) {
			GameRole.shadowImage = ResourceManager.getInstance().getImage(-1322711249);
			(GameRole.shadowSprite = new ImageSprite()).appendImage(-GameRole.shadowImage.getHeight() / 2, -GameRole.shadowImage.getWidth() / 2, GameRole.shadowImage);
		}
		// Stance 3 is the unmirrored facing; applyPose re-applies it through setPriority.
		this.stance = 3;
		// With all three alpha factors at their default 255 this sets alpha to 255
		// (255*255*255/255/255).
		this.updateAlpha();
	}
	/**
	 * Resolution order: a special state wins, then an override type from the spawn message, then
	 * stateType. For example, overrideType 0 and code 2 give actionName(0, 2), row 1, index 3,
	 * "pao"; stateType 0 with defaultAction 2 and the same code gives index 5, "Bpao".
	 */
	private String getActionByState(final byte b) {
		if (this.hasSpecialState()) {
			return getDefaultAction(b);
		}
		String s;
		if (this.overrideType != -1) {
			s = actionName(this.overrideType, b);
		} else if (stateType == 1) {
			// Same mapping as getDefaultAction.
			switch (b) {
			case 0: {
				s = "daiji";
				break;
			}
			case 1:{
				s = "zhanli";
				break;
			}
			case 2: {
				s = "pao";
				break;
			}
			case 3: {
				s = "shoushang";
				break;
			}
			case 4: {
				s = "shuohua";
				break;
			}
			case 5: {
				s = "dongzuo";
				break;
			}
			case 6: {
				s = "gongji";
				break;
			}
			case 13: {
				s = "gongji";
				break;
			}
			default: {
				s = "daiji";
				break;
			}
			}
		} else {
			if (stateType == 2) {
				return getDefaultAction(b);
			}
			if (stateType == 3) {
				return getDefaultAction(b);
			}
			if (stateType == 7 || stateType == 8) {
				return getDefaultActionAlt(b);
			}
			// stateType values other than 1, 2, 3, 7 and 8 take the per-role variant column in
			// defaultAction.
			s = actionNameOf(this, b);
		}
		return s;
	}
	/**
	 * Turns an action code into a row of actionNameList; codes with no case (0, 4, 5 and any
	 * other) stay on row 0. The first argument picks the column in the row. Example: code 12 with
	 * column 1 gives row 11, index 11*3+1 = 34, "Azuoqipao2"; the highest index, 35, is the last
	 * entry.
	 */
	public static String actionName(final byte defaultActionArg, final byte b) {
		byte m_i = 0;
		switch (b) {
		case 1: {
			m_i = 2;
			break;
		}
		case 2: {
			m_i = 1;
			break;
		}
		case 3: {
			m_i = 6;
			break;
		}
		case 6: {
			m_i = 3;
			break;
		}
		case 7: {
			m_i = 5;
			break;
		}
		case 8: {
			m_i = 7;
			break;
		}
		case 9: {
			m_i = 8;
			break;
		}
		case 10: {
			m_i = 9;
			break;
		}
		case 11: {
			m_i = 10;
			break;
		}
		case 12: {
			m_i = 11;
			break;
		}
		case 13: {
			m_i = 4;
			break;
		}
		}
		// Each action row holds three variants: plain, "A" and "B".
		m_i = (byte) (m_i * 3 + defaultActionArg);
		return GameRole.actionNameList[m_i];
	}
	public static String actionNameOf(final GameRole gameRole, final byte b) {
		return actionName(gameRole.defaultAction, b);
	}

	/**
	 * Adds every role of the follower chain to this role's map, but only for roles that are not
	 * controlled.
	 */
	private void attachFollowers() {
		if (this.target != null){
			if(!this.controlled){
				for (GameRole gameRole = this.target; gameRole != null; gameRole = gameRole.target
						) {
					this.getMap().addEntity(gameRole);
				}
			}

		}
	}

	/**
	 * Reads the fields shared by all spawn types in a fixed order: creation time, visual id, name,
	 * map id, map name, start sequence, an optional override block and the cell position. create
	 * reads subclass fields right after, so this order must match the message.
	 */
	private static void readState(final GameRole role, final Message2 message2) {
		role.initialized = true;
		role.setCreatedAt(message2.readLong());
		final int visualId = message2.readInt();
		try {
			// The visual id is tried as an animation first, then as a still image; if both fail, a
			// copy of the GameState resources becomes the body.
			final AnimPlayer createPlayer = AnimPlayer.createPlayer(visualId);
			if (createPlayer == null) {
				// Sends a null result down the same fallback path as a failed creation.
				throw new NullPointerException();
			}
			role.setTarget(createPlayer);
		} catch (Exception ex) {
			final ImageSprite target = new ImageSprite();
			try {
				target.load(visualId);
				role.setTarget(target);
			} catch (Exception ex2) {
				role.setTarget(GameState.getResources().copy());
			}
		}
		// The idle action played here is then replaced by the start sequence named in the message,
		// or sequence 0 when that name is not found.
		role.playIdleAnim();
		role.setHidden(true);
		role.setName(message2.readString());
		role.mapId = message2.readInt();
		role.mapName = message2.readString();
		final String sequenceName = message2.readString();
		final Object visual = role.getTarget();
		if (visual instanceof AnimPlayer) {
			final AnimPlayer animPlayer = (AnimPlayer) visual;
			final int sequence = animPlayer.findSequence(sequenceName);
			animPlayer.playSequenceNow((sequence == -1) ? 0 : sequence);
		}
		// The whole override block is read even when the body is not an AnimPlayer, so later
		// fields stay aligned; it is applied only to an AnimPlayer.
		if (message2.readBoolean()) {
			final byte overrideType = message2.readByte();
			final byte imageCount = message2.readByte();
			final byte[] slots = new byte[imageCount];
			final int[] imageIds = new int[imageCount];
			for (int i = 0; i < imageIds.length; ++i) {
				slots[i] = message2.readByte();
				imageIds[i] = message2.readInt();
			}
			final byte headRank = message2.readByte();
			final byte headCharacter = message2.readByte();
			if (visual instanceof AnimPlayer) {
				role.overrideType = overrideType;
				final AnimPlayer animPlayer2 = (AnimPlayer) visual;
				for (int j = 0; j < imageIds.length; ++j) {
					animPlayer2.replaceImage(slots[j], imageIds[j]);
				}
				// A value of -1 in either byte leaves image slot 1 unchanged.
				if (headRank != -1 && headCharacter != -1) {
					animPlayer2.replaceImage((byte) 1, ItemTooltipHelper.headIconHash(headCharacter, headRank));
				}
			} else {
				role.overrideType = -1;
			}
		} else {
			role.overrideType = -1;
		}
		final short cellX = message2.readShort();
		final short cellY = message2.readShort();
		final MapData mapData = GameState.getGameState().finishTransition().getMapData();
		// Cells become pixels by the map's cell size, e.g. cell (3, 4) with 32x32 cells gives (96,
		// 128); the product is cast to short, so it must fit in 32767.
		role.setPosition((short) (cellX * mapData.getCellWidth()), (short) (cellY * mapData.getCellHeight()));
	}

	/**
	 * A found sequence is played with both flags true; a missing one only produces a chat line in
	 * debug mode naming the role kind, or "null" for other subclasses.
	 */
	private void playAction(final AnimPlayer animPlayer, final String sequenceName) {
		final int sequence = animPlayer.findSequence(sequenceName);
		if (sequence != -1) {
			animPlayer.playSequence(sequence, true, true);
			return;
		}
		if (Logger.instance.isDebugEnabled()) {
			String roleType = null;
			if (this instanceof ItemDef) {
				roleType = "npc";
			} else if (this instanceof Monster) {
				roleType = "怪物";
			} else if (this instanceof Hero) {
				roleType = "角色";
			}
			ItemTooltipHelper.sendChatMessage(String.valueOf(roleType) + " 找不到动作:"+sequenceName);
		}
	}

	/**
	 * Out-of-range values, including the -1 that exitBattle passes, become 255; alpha is
	 * recomputed only when the layer actually changes.
	 */
	private void setAlphaLayer(short alphaLayer) {
		if (alphaLayer < 0 || alphaLayer > 255) {
			alphaLayer = 255;
		}
		if (this.alphaLayer != alphaLayer) {
			this.alphaLayer = alphaLayer;
			this.updateAlpha();
		}
	}

	public static void init() {
	}
	/**
	 * Dispatches on the first byte: 0 builds an ItemDef, 1 a Monster, 2 an EventInfo, and any
	 * other value throws. Each case reads readState first and then its own fields in stream order.
	 * Counts are signed bytes, so a count above 127 arrives negative and array creation throws.
	 */
	public static GameRole create(final Message2 message2) {
		GameRole role=null;
		final byte type = message2.readByte();
		switch(type){
		case 0:{
			final ItemDef item = new ItemDef();
			role = item;
			GameRole.readState(item, message2);
			final short sequence = message2.readShort();
			final String iconName = message2.readString();
			item.setSequence(sequence);
			item.setIconName(iconName);
			final byte count = message2.readByte();
			item.count = count;
			final String[] names = new String[count];
			final String[] altNames = new String[count];
			final short[] costs = new short[count];
			final short[] weights = new short[count];
			final short[] ranges = new short[count];
			final String[]labels=new String[count];
			item.names = names;
			item.altNames = altNames;
			item.costs = costs;
			item.weights = weights;
			item.ranges = ranges;
			item.labels = labels;
			
			// Each entry is read as range, label, weight, name, cost, alternative name; this order
			// differs from the field setup above and must follow the stream. The int values are
			// narrowed to short.
			for (int i = 0; i < count; ++i) {
				ranges[i] = (short) message2.readInt();
				labels[i] = message2.readString();
				weights[i]=(short)message2.readInt();
				names[i] = message2.readString();
				costs[i] = (short) message2.readInt();
				altNames[i] = message2.readString();
			}
			
			final byte flagCount = message2.readByte();
			final byte[] flags= new byte[flagCount];
			final int[] ids = new int[flagCount];
			item.flags=flags;
			item.ids=ids;
			
			for (int j = 0; j < flagCount; ++j) {
				flags[j] = message2.readByte();
				ids[j] = message2.readInt();
			}
			break;
		}
		case 1:{
			final Monster monster = new Monster();
			role = monster;
			readState(monster, message2);
			final byte state = message2.readByte();
			
			// State 0 becomes stateType 2 and any other value 3; getActionByState resolves both
			// through getDefaultAction.
			if (state == 0) {
				monster.setStateType((byte) 2);
			} else {
				monster.setStateType((byte) 3);
			}
			final short level = message2.readShort();
			monster.findCached(level);
			// The long id is narrowed to int.
			monster.setMonsterId((int) message2.readLong());
			monster.bodyBox.height = message2.readShort();
			
			final byte skillCount = message2.readByte();
			final int[] skillIds = new int[skillCount];
			monster.skillIds=skillIds;
			for (int k = 0; k < skillCount; ++k) {
				skillIds[k] = message2.readInt();
			}
			break;
		}
		case 2:{
			final EventInfo e = new EventInfo();
			role = e;
			GameRole.readState(e, message2);
			e.state= message2.readByte();
			e.expireTime = message2.readInt();
			e.type = message2.readInt();
			e.cost = message2.readInt();
			final byte idCount = message2.readByte();
			final int[] ids = new int[idCount];
			e.ids=ids;
			for (int l = 0; l < idCount; ++l) {
				e.ids[l] = message2.readInt();
			}
			break;
		}
		default:
			throw new RuntimeException("未知的动态精灵类型:" + type);
		}
		return role;
	}

	public static void setShadowRenderer(final GraphicsContext graphicsContext) {
		if (GameRole.shadowSprite != null) {
			GameRole.shadowSprite.paint(graphicsContext);
		}
	}

	/**
	 * Has an effect only while sprite alpha is enabled; otherwise alpha keeps its initial 255, so
	 * the alpha check in render always passes. A changed value goes to the body, as blend for an
	 * AnimPlayer or palette index for an ImageSprite, and to the overlay.
	 */
	private void setAlphaValue(short clearHeight) {
		if (GameSession.enableSpriteAlpha) {
			if (clearHeight < 0 || clearHeight > 255) {
				clearHeight = 255;
			}
			if (this.alpha != clearHeight) {
				this.alpha = clearHeight;
				final Object target = this.getTarget();
				if (target instanceof AnimPlayer) {
					((AnimPlayer) target).setBlend(this.alpha);
				} else if (target instanceof ImageSprite) {
					((ImageSprite) target).setPaletteIndex(this.alpha);
				}
				if(this.overlayAnimation != null ){
					this.overlayAnimation.setBlend(this.alpha);
				}
			}
		}
	}

	/**
	 * The flag mirrors the body and overlay, not the shadow; nothing changes while dead. With an
	 * overlay present, offsetX takes the sign from the mirror state, e.g. baseX 10 gives offsetX
	 * 10 when mirrored and -10 when not.
	 */
	private void setShadowVisible(final boolean mirrorX) {
		if (!this.dead) {
			final Object target = this.getTarget();
			if (target instanceof AnimPlayer) {
				((AnimPlayer) target).setMirrorX(mirrorX);
			} else if (target instanceof ImageSprite) {
				((ImageSprite) target).setHorizontalFlip(mirrorX);
			}
			if (this.overlayAnimation != null) {
				this.overlayAnimation.setMirrorX(mirrorX);
				if (mirrorX) {
					this.offsetX = this.baseX;
				} else {
					this.offsetX =(short)(-this.baseX);
				}
			}
		}
	}

	static void applyStateTwo(final GameRole gameRole) {
		gameRole.addFlags((short) 2);
	}

	static void applyStateThree(final GameRole gameRole) {
		gameRole.removeFlags((short) 2);
	}

	/**
	 * Reverse of attachFollowers: removes each chain member from this role's map unless this role
	 * is controlled.
	 */
	private void detachFollowers() {
		if (this.target != null) {
			if(!this.controlled){
				for (GameRole gameRole = this.target; gameRole != null; gameRole = gameRole.target) {
					this.getMap().removeEntity(gameRole);
				}
			}
		}
	}

	/**
	 * Offsets and active action codes apply only when the role is active and not dead.
	 */
	private boolean isVisibleActive() {
		return this.active && !this.dead;
	}

	private void updateAlpha() {
		// Multiplies three 0..255 factors and scales back to 0..255 in int arithmetic, truncating:
		// factors 200, 200, 255 give 10,200,000/255/255 = 156.
		this.setAlphaValue((short)(this.baseAlpha * this.alphaScale * this.alphaLayer / 255 / 255));
	}

	/**
	 * Copies this role's model, fps, base offsets, direction and alpha to the follower head with
	 * event id 0; that role's own applyPose passes it on, so the whole chain updates.
	 */
	private void syncFollower() {
		if (this.target != null) {
			this.target.applyPose(this.modelId, this.getFps(), this.baseX, this
					.baseY, this.direction, this.alpha, this.getTileId(),(short)0);
		}
	}

	/**
	 * Starts from the body's bounds (all zero for an unknown body), shifts them by the draw offset
	 * while active, and widens them to include the overlay and shared shadow before storing them,
	 * which also moves the nameplate.
	 */
	private void updateBounds() {
		final Object target = this.getTarget();
		if (target instanceof ImageSprite) {
			final ImageSprite imageSprite = (ImageSprite) target;
			this.combinedBounds.set(imageSprite.getX(), imageSprite.getY(), imageSprite.getWidth(), imageSprite
					.getHeight());
		} else if (target instanceof AnimPlayer) {
			final AnimPlayer animPlayer = (AnimPlayer) target;
			this.combinedBounds.set(
					animPlayer.getBoundsLeft(), 
					animPlayer.getBoundsTop(), 
					animPlayer.getBoundsRight(), 
					animPlayer.getBoundsBottom()
					);
		} else {
			this.combinedBounds.set(0, 0, 0, 0);
		}
		if (this.isVisibleActive()) {
			this.combinedBounds.x -= this.offsetX;
			this.combinedBounds.y -= this.offsetY;
		}
		if (this.overlayAnimation != null) {
			this.combinedBounds.include(this.overlayAnimation.getBoundsLeft(), this.overlayAnimation.getBoundsTop(), this.overlayAnimation
					.getBoundsRight(), this.overlayAnimation.getBoundsBottom());
		}
		if (GameRole.shadowSprite != null) {
			this.combinedBounds.include(GameRole.shadowSprite.getX(), GameRole.shadowSprite.getY(), GameRole.shadowSprite.getWidth(), GameRole.shadowSprite.getHeight());
		}
		this.setBounds(this.combinedBounds.x, this.combinedBounds.y, this.combinedBounds.width, this.combinedBounds.height);
	}

	/**
	 * Codes 0 to 6 and 13 have names; any other code, including 9 to 12 used while active, falls
	 * back to "daiji".
	 */
	public static String getDefaultAction(final byte b) {
		String s;
		switch (b) {
		case 0: {
			s = "daiji";
			break;
		}
		case 1: {
			s = "zhanli";
			break;
		}
		case 2: {
			s = "pao";
			break;
		}
		case 3: {
			s = "shoushang";
			break;
		}
		case 4: {
			s = "shuohua";
			break;
		}
		case 5: {
			s = "dongzuo";
			break;
		}
		case 6: {
			s = "gongji";
			break;
		}
		case 13: {
			s = "gongji";
			break;
		}
		default: {
			s = "daiji";
			break;
		}
		}
		return s;
	}

	/**
	 * Gives the same names as getDefaultAction, with codes 6 and 13 sharing one case.
	 */
	public static String getDefaultActionAlt(final byte b) {
		String s;
		switch (b) {
		case 0: {
			s = "daiji";
			break;
		}
		case 1: {
			s = "zhanli";
			break;
		}
		case 2: {
			s = "pao";
			break;
		}
		case 3: {
			s = "shoushang";
			break;
		}
		case 4: {
			s = "shuohua";
			break;
		}
		case 5: {
			s = "dongzuo";
			break;
		}
		case 6:
		case 13: {
			s = "gongji";
			break;
		}
		default: {
			s = "daiji";
			break;
		}
		}
		return s;
	}

	@Override
	public final void setBounds(final int x, final int y, final int width, final int height) {
		// The nameplate follows every bounds change, placed at the top edge of the new bounds.
		super.setBounds(x, y, width, height);
		if (this.hud != null) {
			this.hud.setPosition(this.getX(), this.getY() + this.getTop());
		}
	}

	@Override
	public final void onBoundsChanged(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
		// The eight values are ignored; bounds are rebuilt from the current body, overlay and
		// shadow.
		this.updateBounds();
	}

	/**
	 * Puts the role into its active pose; roles in a special state ignore it. The offsets are
	 * stored twice, as current and base, because setPriority below re-derives offsetX from baseX
	 * for the current stance. While active the trail threshold is 48 pixels, against 24 after
	 * resetOffset.
	 */
	public final void applyPose(final int modelId, final int fps, final short offsetX, final short offsetY, final byte direction, final short alphaLayer, final byte tileId, final short eventId) {
		if (this.hasSpecialState()) {
			return;
		}
		this.active = true;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.baseX = this.offsetX;
		this.baseY = this.offsetY;
		this.direction = direction;
		this.setFps(fps);
		this.modelId = modelId;
		// Any previous overlay player is replaced by a new one built from modelId and loaded on
		// schedule.
		this.overlayAnimation = AnimPlayer.createPlayer(modelId);
		if (this.overlayAnimation != null) {
			if (this.controlled) {
				this.overlayAnimation.setPaletteOverride(this.lightColor);
			}
			this.overlayAnimation.scheduleLoad();
		}
		this.setAlphaLayer(alphaLayer);
		if (this.isMoving()) {
			this.playRangedAnim();
		} else {
			this.playIdleAnim();
		}
		this.setPriority(this.stance);
		if (this.controlled) {
			// A controlled role gets tile id 1 when tileId is 2, otherwise DefaultAction. Other roles
			// take tileId and fire event eventId.
			this.setTileId((tileId == 2) ? (byte) 1 : GameRole.DefaultAction);
		} else {
			this.setTileId(tileId);
			this.triggerEvent(eventId);
		}
		// Runs after this role's own pose is set, so the follower receives the updated values.
		this.syncFollower();
		if (this.hud != null) {
			this.hud.setPosition(this.getX(), this.getY() + this.getTop());
		}
		this.moveThreshold = 48;
		this.moveWaiting = false;
	}

	public final void addListener(final EngineListener c) {
		// Listeners are merged into one composite; triggerEvent calls whatever it holds.
		this.engineListener = CompositeListener.combine(this.engineListener, c);
	}

	@Override
	public void render(final GraphicsContext graphicsContext) {
		// A hidden role draws only its base sprite, with no shadow, overlay or offset.
		if (this.hidden2) {
			super.render(graphicsContext);
		}
		else {
			if (this.drawOverlay) {
				setShadowRenderer(graphicsContext);
			}
			// The overlay is drawn before the body so it sits behind it; the translation is undone
			// after the body so later sprites are not shifted.
			if (alpha != 0) {
				if (this.overlayAnimation != null )  {
					this.overlayAnimation.draw(graphicsContext);
				}
				if (this.isVisibleActive()) {
					graphicsContext.translate(-this.offsetX, -this.offsetY);
				}
				super.render(graphicsContext);
				if (this.isVisibleActive()) {
					graphicsContext.translate(this.offsetX, this.offsetY);
				}
			
			}
		}
	}

	@Override
	public final void renderRegion(final GraphicsContext graphicsContext, final int xOrigin, final int yOrigin, int x, int y, final int width, final int height) {
		// Region drawing mirrors render, but the clip origin moves by plus the offset where render
		// translates by minus it.
		if (this.drawOverlay && GameRole.shadowSprite != null) {
			GameRole.shadowSprite.paintClipped(graphicsContext, xOrigin, yOrigin, x, y, width, height);
		}
		if (alpha != 0) {
			if (!this.hidden2 && this.overlayAnimation != null) {
				this.overlayAnimation.drawClipped(graphicsContext, xOrigin, yOrigin, x, y, width, height);
			}
			if (this.isVisibleActive()) {
				x += this.offsetX;
				y += this.offsetY;
			}
			super.renderRegion(graphicsContext, xOrigin, yOrigin, x, y, width, height);
		}
	}

	@Override
	protected void onAdded(final MapDriver mapDriver) {
		super.onAdded(mapDriver);
		this.attachFollowers();
		// The nameplate is built only for a named role whose isHidden flag is set, the same
		// condition refreshNameLabel checks.
		if (this.isHidden() && this.getName() != null && !this.getName().equals("")) {
			this.refreshNameLabel();
		}
	}

	@Override
	public final void movePath(final MoveStep moveStep) {
		// A dead role does not walk; it only jumps to any pending position.
		if (this.dead) {
			this.applyPendingMove();
		} else {
			super.movePath(moveStep);
		}
	}

	/**
	 * After the base fields come a 1-bit map flag with a 16-bit map id and map name, a 1-bit chat
	 * flag with its text, and 8 bits of alpha read as unsigned 0..255. New map data triggers
	 * reapplyMove so collidability is checked again.
	 */
	@Override
	protected void readState(final BitStream bitStream) throws IOException {
		super.readState(bitStream);
		this.hasMap = (bitStream.readBits(1) == 1);
		if (this.hasMap) {
			this.mapId = bitStream.readBits(16);
			this.mapName = bitStream.readString(false);
			this.reapplyMove();
		}
		if (bitStream.readBits(1) != 0) {
			this.chatText = bitStream.readString(false);
		} else {
			this.chatText = null;
		}
		this.setAlphaValue(ItemTooltipHelper.toUnsigned((byte) bitStream.readBits(8)));
	}

	public final void onVisibilityChanged(final Point2 pendingPos) {
		// Only stored here; applyPendingMove, movePath, appendPath, onEnter and onExit apply it.
		this.pendingPos = pendingPos;
	}

	@Override
	public void setTarget(final Object o) {
		super.setTarget(o);
		// Any change of body recomputes the combined bounds.
		this.updateBounds();
	}

	@Override
	public void setName(final String name) {
		super.setName(name);
		// With ghost shadows enabled the follower link and chain index are reset before followers
		// are reattached.
		if (GameSession.enableGhostShadow) {
			this.chainIndex = 0;
			this.target = null;
			if (this.target != null) {
				if (this.bodyAnimation != null) {
					this.target.setAnimation( this.bodyAnimation);
				}
				if (this.active) {
					this.syncFollower();
				}
			}
			if (this.isInMap()) {
				this.attachFollowers();
			}
		}
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	/**
	 * Plays the idle action for action code 0, or 9 (direction 0) or 11 when active; e.g. active,
	 * direction 0, stateType 0 and defaultAction 2 give index 26, "Bzuoqizhanli1". The overlay
	 * plays its own "daiji". Code-3 commands are then queued to the follower and companion. A dead
	 * role skips everything, bounds included.
	 */
	public final void playIdleAnim() {
		if (!this.dead) {
			final Object target = this.getTarget();
			if (target instanceof AnimPlayer) {
				final AnimPlayer animPlayer = (AnimPlayer) target;
				byte state = 0;
				if (this.active) {
					if (this.direction == 0) {
						state=9;
					} else {
						state = 11;
					}
				}
				final String actionByState = this.getActionByState(state);
				if (actionByState == null) {
					if (Logger.instance.isErrorEnabled()) {
						Logger.instance.error("不能确定一个动作组:").newLine();
					}
				} else {
					this.playAction(animPlayer, actionByState);
				}
				if (this.overlayAnimation != null) {
					final int sequence = this.overlayAnimation.findSequence("daiji");
					if (sequence != -1) {
						this.overlayAnimation.playSequenceNow(sequence);
					}
				}
			}
			this.updateBounds();
			if (this.target != null) {
				final PooledCommand pooledCommand = new PooledCommand().configure(this.target, (byte) 3, null);
				TaskQueue.getGameQueue().submit(pooledCommand);
			}
			if (this.target2 != null) {
				final PooledCommand pooledCommand2 = new PooledCommand().configure(this.target2, (byte) 3, null);
				TaskQueue.getGameQueue().submit(pooledCommand2);
			}
		}
	}

	public final boolean isActive() {
		return this.active;
	}

	public final byte getDirection() {
		return this.direction;
	}

	public final int getHp() {
		return this.hp;
	}

	public final int getPower() {
		return this.power;
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final int getDefense() {
		return this.defense;
	}

	public final void setMapId(final int mapId) {
		this.mapId = mapId;
	}

	public int getMp() {
		return this.mp;
	}

	public int getMaxMp() {
		return this.maxMp;
	}

	public void setMp(final int mp) {
		this.mp = mp;
	}

	public void setMaxMp(final int maxMp) {
		this.maxMp = maxMp;
	}

	public final byte getStatusType() {
		return this.statusType;
	}

	/**
	 * Keeps the nameplate in step with the role: while in the map, a named role whose isHidden
	 * flag is set gets a pooled nameplate, its title and flags and a position at the top of its
	 * bounds. Once out of the map the nameplate is removed and handed back to the pool.
	 */
	public final void refreshNameLabel() {
		if (this.isInMap()) {
			String string = this.getName();
			if (string != null && this.isHidden()) {
				if (this.hud == null) {
					this.hud = HeadNameplate.create();
				}
				if (this.hud != null) {
					this.hud.setCollidable(this.isCollidable());
					if (this.rank > 0) {
						// A rank of 3 gives "[3" followed by the translated text for key GS.1 and
						// the name.
						this.hud.setTitle("[" + this.rank + Messages.translate("GS.1") + string);
					} else {
						this.hud.setTitle((string != null) ? string : "");
					}
					this.hud.setVisible3(this.isHidden());
					this.hud.setShowLabels(this.nameVisible);
					this.hud.setName3(this.title);
					this.hud.setIcon(this.iconAnimation);
					this.hud.setHeadSprite(this.guildName);
					this.hud.setShowNumbers(this.tagged);
					this.hud.setNumber(this.tagLevel);
					if (this.nameVisible) {
						this.hud.enableBorder();
					}
					if (this.showInfo) {
						this.hud.setShowLabels(true);
						this.hud.enableBorder();
					}
					final Point2 point2 = new Point2();
					this.copyPositionTo(point2);
					final Rect2 rect2 = new Rect2();
					this.copyBoundsTo(rect2);
					this.hud.setPosition(point2.xCoord, point2.yCoord + rect2.y);
					if (!this.hud.isInMap()) {
						MapDriver map = GameState.getGameState().finishTransition();
						if (map == null) {
							return;
						}
						// Returns early when no map is ready, before the status below is applied.
						this.hud.attachTo(map, this);
					}
					// The type mask overrides the status: 1 shows 4, 2 shows 2, 32 shows 5, 64
					// shows 3, 128 and 8 show 12; other masks keep statusType. A Monster with
					// stateType 2 has mask 1 and shows state 4.
					this.hud.setState(this.statusType);
					if (this.getTypeMask() == 1) {
						this.hud.setState((byte) 4);
					} else if (this.getTypeMask() == 2) {
						this.hud.setState((byte) 2);
					} else if (this.getTypeMask() == 32) {
						this.hud.setState((byte) 5);
					} else if (this.getTypeMask() == 64) {
						this.hud.setState((byte) 3);
					} else if (this.getTypeMask() == 128) {
						this.hud.setState((byte) 12);
					} else if (this.getTypeMask() == 8) {
						this.hud.setState((byte) 12);
					}
				}
			}
		} else if (this.hud != null) {
			if (this.hud.isInMap() && this.getMap() != null) {
				this.getMap().removeEntity(this.hud);
			}
			HeadNameplate.preload(this.hud);
			this.hud = null;
		}
	}

	public final HeadNameplate getHud() {
		return this.hud;
	}

	public final boolean isDead() {
		return this.dead;
	}

	public final boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Stops any walk, then jumps to the stored position; teleporting is true only for the length
	 * of that setPosition call.
	 */
	public final void applyPendingMove() {
		if (this.isMoving()) {
			this.stopMoving();
		}
		if (this.pendingPos != null) {
			this.teleporting = true;
			this.setPosition(this.pendingPos.xCoord, this.pendingPos.yCoord);
			this.pendingPos = null;
			this.teleporting = false;
		}
	}

	public final boolean isMounted() {
		return this.mounted;
	}

	public final GameRole getTarget2() {
		return this.target2;
	}

	/**
	 * Halts the companion and drops its queued trail points.
	 */
	public final void refreshTarget() {
		if (this.target2 != null) {
			this.target2.stopMoving();
			this.clearMoveQueue();
		}
	}

	public final void clearTarget() {
		this.target2 = null;
		this.clearMoveQueue();
	}

	public final void showChat() {
		// Blank or whitespace-only text is not posted.
		if (this.chatText != null && !this.chatText.trim().equals("")) {
			FunctionCenter.getInstance().postScriptCall(this.chatText);
		}
	}

	public final void updateHudIcon() {
		// Applies only the type-mask state mapping of refreshNameLabel, without rebuilding the
		// nameplate.
		if (this.hud != null) {
			if (this.getTypeMask() == 1) {
				this.hud.setState((byte) 4);
			} else if (this.getTypeMask() == 2) {
				this.hud.setState((byte) 2);
			} else if (this.getTypeMask() == 32) {
				this.hud.setState((byte) 5);
			} else if (this.getTypeMask() == 64) {
				this.hud.setState((byte) 3);
			} else if (this.getTypeMask() == 128) {
				this.hud.setState((byte) 12);
			} else if (this.getTypeMask() == 8) {
				this.hud.setState((byte) 12);
			}
		}
	}

	public final short getOffsetY() {
		return this.offsetY;
	}

	public final int getModelId() {
		return this.modelId;
	}

	public final short getBaseX() {
		return this.baseX;
	}

	@Override
	public void setCollidable(final boolean collidable) {
		// A request to become collidable, for a role with map data, is granted only if
		// FunctionCenter's condition for that map id and name passes; a request for false is
		// always applied as false.
		this.moveRequested = collidable;
		super.setCollidable(collidable ? (this.hasMap ? FunctionCenter.getInstance().checkCondition((short) this.mapId, this.mapName, this) : true) : collidable);
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	//子类复写
	public boolean hasSpecialState() {
		// Returning true makes getActionByState use the default names and turns applyPose into a
		// no-op.
		return false;
	}

	public final byte getRank() {
		return this.rank;
	}

	public final GameRole getParent() {
		return this.target;
	}

	public final short getAlphaLayer() {
		return this.alphaLayer;
	}

	public final boolean hasMap() {
		return this.hasMap;
	}

	public final int getMapId() {
		return this.mapId;
	}

	public final void reapplyMove() {
		// Re-evaluates only a standing request to be collidable; a stored false is not re-sent.
		if (this.moveRequested) {
			this.setCollidable(this.moveRequested);
		}
	}

	public final boolean canEnterMap() {
		return FunctionCenter.getInstance().checkCondition((short) this.mapId, this.mapName, this);
	}

	public final boolean isHidden2() {
		return this.hidden2;
	}

	public final void clearMoveQueue() {
		// Guarded because the field may be null.
		if (this.pathQueue != null) {
			this.pathQueue.clear();
		}
	}

	public final byte getStateType() {
		return this.stateType;
	}

	public final void enableDrawOverlay() {
		this.drawOverlay = true;
	}

	public final String getChatText() {
		return this.chatText;
	}

	public final byte getStance() {
		return this.stance;
	}

	/**
	 * Plays the movement action for code 2, or 10 (direction 0) or 12 when active; e.g. inactive,
	 * stateType 0 and defaultAction 2 give index 5, "Bpao". The overlay plays "pao" and code-2
	 * commands go to the follower and companion.
	 */
	public final void playRangedAnim() {
		if (!this.dead) {
			final Object target = this.getTarget();
			if (target instanceof AnimPlayer) {
				final AnimPlayer animPlayer = (AnimPlayer) target;
				byte state = 2;
				if (this.active) {
					if (this.direction == 0) {
						state = 10;
					} else {
						state = 12;
					}
				}
				final String actionByState = this.getActionByState(state);
				if (actionByState == null) {
					if (Logger.instance.isErrorEnabled()) {
						Logger.instance.error("不能确定一个动作组:").newLine();
					}
				} else {
					this.playAction(animPlayer, actionByState);
				}
				if (this.overlayAnimation != null) {
					final int sequence = this.overlayAnimation.findSequence("pao");
					if (sequence != -1) {
						this.overlayAnimation.playSequenceNow(sequence);
					}
				}
			}
			this.updateBounds();
			if (this.target != null) {
				final PooledCommand pooledCommand = new PooledCommand().configure(this.target, (byte) 2, null);
				TaskQueue.getGameQueue().submit(pooledCommand);
			}
			if (this.target2 != null) {
				final PooledCommand pooledCommand2 = new PooledCommand().configure(this.target2, (byte) 2, null);
				TaskQueue.getGameQueue().submit(pooledCommand2);
			}
		}
	}

	public final void restartAnim() {
		// Event 60001 is raised after the animation is chosen.
		if (this.isMoving()) {
			this.playRangedAnim();
		} else {
			this.playIdleAnim();
		}
		this.triggerEvent(60001);
	}

	/**
	 * Each call with a companion adds the new position, with its priority, to pathQueue; the
	 * oldest point is sent to the companion with command 4 once it lies far enough back. With
	 * threshold 24, an oldest point at (100, 100) and a new position (110, 115) give 10 + 15 = 25,
	 * so that point is popped and sent.
	 */
	@Override
	public void setPosition(final int x, final int y) {
		super.setPosition(x, y);
		if (this.target2 != null) {
			if (!this.pathQueue.isEmpty()) {
				boolean moveWaiting = false;
				// moveWaiting latches. Once it is set, every later call pops one point without
				// measuring, until setTarget(GameRole), applyPose, resetOffset or the dead branch clears
				// it.
				if (this.moveWaiting) {
					moveWaiting = true;
				} else if (this.pathQueue.isEmpty()) {
					moveWaiting = false;
					this.moveWaiting = false;
				} else {
					final PooledPoint pooledPoint = (PooledPoint) this.pathQueue.get(0);
					final int dx = pooledPoint.tileX - x;
					final int dy = pooledPoint.tileY - y;
					if (StreamUtil.abs(dx) + StreamUtil.abs(dy) >= this.moveThreshold) {
						moveWaiting = true;
					}
					this.moveWaiting = moveWaiting;
				}
				if (moveWaiting) {
					final PooledPoint remove = (PooledPoint) this.pathQueue.removeAt(0);
					if (remove != null) {
						final PooledCommand pooledCommand = new PooledCommand().configure(this.target2, (byte) 4, remove);
						TaskQueue.getGameQueue().submit(pooledCommand);
					}
				}
			}
			this.pathQueue.addLast(PooledPoint.obtain(x, y, this.getPriority()));
		}
		// For a dead role the trail is dropped and the companion is placed straight on the new
		// position.
		if (this.dead && this.target2 != null) {
			final PooledCommand pooledCommand2 = new PooledCommand();
			if (!pooledCommand2.isIdle()) {
				pooledCommand2.stopIfRunning();
			}
			this.moveWaiting = false;
			this.clearMoveQueue();
			this.target2.setPosition(x, y);
		}
		if (this.target != null) {
			// Followers receive the new position as a command 0 through the game queue, not at
			// once.
			final PooledCommand pooledCommand3 = new PooledCommand().configure(this.target, (byte) 0, new Point2(x, y));
			TaskQueue.getGameQueue().submit(pooledCommand3);
		}
		// A controlled role becomes non-collidable exactly on its focus role's position and
		// collidable again once off it.
		if (this.controlled) {
			if (x == this.focus.getX() && y == this.focus.getY()) {
				this.setCollidable(false);
			} else if (!this.isCollidable()) {
				this.setCollidable(true);
			}
		}
	}

	public final void removeEngineListener(final EngineListener c) {
		this.engineListener = CompositeListener.subtract(this.engineListener, c);
	}

	@Override
	protected void onRemoved(final MapDriver mapDriver) {
		// Effect and title are cleared before the base removal so their sprites and nameplate
		// overlay go too.
		this.setEffectAnimation(null);
		this.setTitleAnimation(null);
		super.onRemoved(mapDriver);
		this.detachFollowers();
		// The role is now out of the map, so this removes and returns its nameplate.
		this.refreshNameLabel();
		this.clearMoveQueue();
		if (this.target2 != null) {
			// Walks the companion chain and clears each queue; chain members are removed from the
			// map unless this role's first companion is the main role.
			for (GameRole gameRole = this.target2; gameRole != null; gameRole = gameRole.target2) {
				gameRole.clearMoveQueue();
				if (this.target2 != GameSession.getInstance().getMainRole()) {
					this.getMap().removeEntity(gameRole);
				}
			}
			return;
		}
	}

	@Override
	public final void appendPath(final MoveStep moveStep) {
		// A dead role ignores new path steps and only applies a waiting pending position.
		if (this.dead) {
			if (this.pendingPos != null) {
				this.applyPendingMove();
			}
		} else {
			super.appendPath(moveStep);
		}
	}

	@Override
	protected void onActivate() {
		super.onActivate();
		// Starts the move animation and tells the companion, with command 5 and TRUE, that
		// movement began.
		this.playRangedAnim();
		if (this.target2 != null) {
			TaskQueue.getGameQueue().submit(new PooledCommand().configure(this.target2, (byte) 5, Boolean.TRUE));
		}
	}

	/**
	 * Acts only on a change. Hiding swaps the body for one scene-frame copy, built once at
	 * sequence 1 and shared by all roles, and detaches followers. Unhiding reattaches followers,
	 * restores bodyAnimation, plays idle and clears mirroring.
	 */
	public void setHidden2(final boolean hidden2) {
		// Acts only on a change, so repeated calls with the same flag do nothing.
		if (hidden2 != this.hidden2) {
			this.hidden2 = hidden2;
			if (hidden2) {
				if (GameRole.sharedCache == null) {
					final AnimPlayer sceneFrames = BattleState.getSceneFrames();
					if (sceneFrames != null) {
						final GuardPlayer animPlayer = (GuardPlayer) sceneFrames.copy();
						animPlayer.playSequenceNow(1);
						animPlayer.recalculateBounds();
						GameRole.sharedCache = animPlayer;
					}
				}
				if (GameRole.sharedCache != null) {
					if (GameRole.sharedCache instanceof AnimPlayer) {
						final AnimPlayer setTarget = (AnimPlayer) GameRole.sharedCache;
						this.setTarget(setTarget);
						this.updateBounds();
					} else if (GameRole.sharedCache instanceof ImageSprite) {
						final ImageSprite setTarget2 = (ImageSprite) GameRole.sharedCache;
						this.setTarget(setTarget2);
						this.updateBounds();
					}
				}
				this.detachFollowers();
			} else {
				this.attachFollowers();
				if (this.bodyAnimation != null) {
					this.setTarget(this.bodyAnimation);
				}
				this.playIdleAnim();
				this.setShadowVisible(false);
			}
		}
	}

	/**
	 * Only crossing zero changes visibility: hp 5 to 0 hides, 0 to -3 does nothing, 0 to 12
	 * unhides.
	 */
	public void setHp(final int hp) {
		final int oldHp = this.hp;
		this.hp = hp;
		if (oldHp <= 0 && this.hp > 0) {
			this.setHidden2(false);
		} else if (oldHp > 0 && this.hp <= 0) {
			this.setHidden2(true);
		}
	}

	/**
	 * Sets the nameplate's text and border colours; with no nameplate the call does nothing.
	 */
	public final void setHudOffset(final int textColor, final int borderColor) {
		if (this.hud != null) {
			this.hud.setTextColor(textColor);
			this.hud.setBorderColor(borderColor);
		}
	}

	@Override
	protected void onExit() {
		// On exit the role goes idle, applies any pending jump, and sends its companion command 5
		// with FALSE and command 6 with this role.
		super.onExit();
		this.playIdleAnim();
		this.applyPendingMove();
		if (this.target2 != null) {
			TaskQueue.getGameQueue().submit(new PooledCommand().configure(this.target2, (byte) 5, Boolean.FALSE));
			TaskQueue.getGameQueue().submit(new PooledCommand().configure(this.target2, (byte) 6, this));
		}
	}

	/**
	 * A new companion starts from an empty trail with the latch cleared.
	 */
	public final void setTarget(final GameRole target2) {
		this.target2 = target2;
		this.moveWaiting = false;
		this.pathQueue.clear();
	}

	/**
	 * A null animation is ignored, with a debug log. In the map the old body is deactivated and
	 * the new one activated and, at priority 1, mirrored. While hidden2 the new body is stored but
	 * not displayed. Followers receive a copy so each role drives its own player.
	 */
	public void setAnimation(final AnimPlayer animPlayer) {
		if (animPlayer == null) {
			if (Logger.instance.isDebugEnabled()) {
				Logger.instance.debug("GameRole >>>>>>>setAnimation>>>>>>>>>>>  角色动画为空!").newLine();
			}
			return;
		}
		if (this.isInMap()) {
			if (this.bodyAnimation != null) {
				this.bodyAnimation.setActive(false);
			}
			animPlayer.setActive(true);
			if (this.getPriority() == 1) {
				animPlayer.setMirrorX(true);
			}
		}
		this.bodyAnimation = animPlayer;
		if (!this.hidden2) {
			this.setTarget(animPlayer);
		}
		if (this.controlled) {
			animPlayer.setPaletteOverride(this.lightColor);
		}
		if (GameSession.enableSpriteAlpha) {
			animPlayer.setBlend(this.alpha);
		}
		this.updateBounds();
		if (this.target != null) {
			this.target.setAnimation(animPlayer.copy());
		}
	}

	public boolean canAttack(final int n) {
		// Default for subclasses: no attack is allowed.
		return false;
	}

	@Override
	protected void onEnter() {
		// Same entry steps as onExit.
		super.onEnter();
		this.playIdleAnim();
		this.applyPendingMove();
		if (this.target2 != null) {
			TaskQueue.getGameQueue().submit(new PooledCommand().configure(this.target2, (byte) 5, Boolean.FALSE));
			TaskQueue.getGameQueue().submit(new PooledCommand().configure(this.target2, (byte) 6, this));
		}
	}

	/**
	 * stateType 0 maps to mask 8, 1 to 2, 2 to 1, 3 to 64, 4 to 32, 5 to 16 and 6 to 4; any other
	 * value, such as 7 or 8, leaves the mask unchanged.
	 */
	public void setStateType(final byte stateType) {
		this.stateType = stateType;
		switch (stateType) {
		case 0: {
			this.setTypeMask(8);
			break;
		}
		case 1: {
			this.setTypeMask(2);
			break;
		}
		case 2: {
			this.setTypeMask(1);
			break;
		}
		case 3: {
			this.setTypeMask(64);
			break;
		}
		case 4: {
			this.setTypeMask(32);
			break;
		}
		case 5: {
			this.setTypeMask(16);
			break;
		}
		case 6: {
			this.setTypeMask(4);
			break;
		}
		}
	}

	public final void setLeader(final GameRole leader) {
		// A non-null leader stops this role and places it on the leader's position; null only
		// clears the link.
		if ((this.leader = leader) != null) {
			this.stopMoving();
			this.setPosition(leader.getX(), leader.getY());
		}
	}

	public final void setTitleAnimation(final AnimPlayer animPlayer) {
		// The nameplate overlay is enabled exactly when an animation is given.
		this.titleAnimation = animPlayer;
		if (this.hud != null) {
			if (this.titleAnimation == null) {
				this.hud.setOverlayEnabled(false);
			} else {
				this.hud.setOverlayEnabled(true);
			}
			this.hud.setOverlay(animPlayer);
		}
	}

	@Override
	public void setHidden(final boolean hidden) {
		// Refreshes the nameplate, whose creation depends on this flag.
		super.setHidden(hidden);
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	/**
	 * Releases the previous follow link before anything else. A non-null animation reuses or
	 * builds the effect sprite, keeps it on the role through a new FollowLink and adds it to the
	 * current map if needed. Null drops the effect sprite reference.
	 */
	public final void setEffectAnimation(final AnimPlayer animPlayer) {
		if (this.effectTask != null) {
			this.effectTask.release();
			final FollowLink effectTask = this.effectTask;
			this.effectTask = null;
		}
		this.effectAnimation = animPlayer;
		if (animPlayer != null) {
			if (this.effectSprite == null) {
				(this.effectSprite = new MapSprite()).setTileId((byte) 0);
				this.effectSprite.markDirty();
			}
			this.effectSprite.setTarget(animPlayer);
			this.effectTask = FollowLink.create(this, this.effectSprite);
			this.effectSprite.setPosition(this.getX(), this.getY());
			if (!this.effectSprite.isInMap()) {
				GameState.getGameState().finishTransition().addEntity(this.effectSprite);
			}
			this.effectTask.attach(true);
		} else if (this.effectSprite != null) {
			if (this.effectSprite.isInMap()) {
				this.effectSprite.isTracked();
			}
			this.effectSprite.setTarget((Object) null);
			this.effectSprite = null;
		}
		this.updateBounds();
	}

	public void setTitle(final String title) {
		this.title = title;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setGuildName(final String backgroundName) {
		this.guildName = backgroundName;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setNameVisible(final boolean nameVisible) {
		this.nameVisible = nameVisible;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setTagLevel(final byte tagLevel) {
		this.tagLevel = tagLevel;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setTagged(final boolean tagged) {
		this.tagged = tagged;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	@Override
	public final void setPriority(final byte priority) {
		super.setPriority(priority);
		switch (priority) {
		case 1: {
			this.setShadowVisible(true);
			this.stance = priority;
			break;
		}
		case 3: {
			this.stance = priority;
			this.setShadowVisible(false);
			break;
		}
		}
		if (this.target != null) {
			final PooledCommand pooledCommand = new PooledCommand().configure(this.target, (byte) 1, (Object) new Integer(priority));
			TaskQueue.getGameQueue().submit(pooledCommand);
		}
	}

	public final void setShowInfo(final boolean showInfo) {
		this.showInfo = showInfo;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setDead(final boolean dead) {
		// The assignment is also the test: becoming dead applies any pending jump at once.
		if (this.dead = dead) {
			this.applyPendingMove();
		}
	}

	public final void setStatusType(final byte statusType) {
		// The previous status is recorded unless it was 1: going 3 to 1 stores 3, and a later 1 to
		// 2 keeps 3.
		if (this.statusType != 1) {
			this.prevStatusType = this.statusType;
		}
		this.statusType = statusType;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	public final void setMounted(final boolean mounted) {
		if (mounted) {
			// The mount effect is built and started once and shared by every mounted role as its
			// title animation.
			if (GameRole.EFFECT == null) {
				(GameRole.EFFECT = AnimPlayer.createPlayer(-1853081257)).scheduleLoad();
				GameRole.EFFECT.playSequenceNow(0);
				GameRole.EFFECT.play();
			}
			this.setTitleAnimation(GameRole.EFFECT);
		} else {
			this.setTitleAnimation(null);
		}
		this.mounted = mounted;
	}

	public AnimPlayer getAnimation() {
		return this.bodyAnimation;
	}

	/**
	 * fps is applied in every case; the rest runs only for an active role. It unloads the overlay,
	 * resets the alpha layer to 255, replays idle or move, passes the exit down the follower
	 * chain, restores the tile id and clears the offsets.
	 */
	public final void exitBattle(final short fps) {
		this.setFps(fps);
		if (!this.active) {
			return;
		}
		this.active = false;
		if (this.overlayAnimation != null) {
			this.overlayAnimation.unloadImages();
			this.overlayAnimation = null;
		}
		this.setAlphaLayer((short) (-1));
		if (this.isMoving()) {
			this.playRangedAnim();
		} else {
			this.playIdleAnim();
		}
		if (this.target != null) {
			this.target.exitBattle(fps);
		}
		if (this.controlled) {
			this.setTileId(DefaultAction);
		} else {
			this.setTileId((byte) 1);
		}
		this.resetOffset();
	}

	public final void setBaseAlpha(final short n) {
		this.baseAlpha = (short) ((n < 0 || n > 255) ? 255 : n);
		this.updateAlpha();
	}

	@Override
	public String toString() {
		return String.valueOf(this.getClass().getName()) + "[name=" + this.getName() + ",id=" + this.getCreatedAt() + ",moving:" + this.isMoving() + "]@" + this.hashCode();
	}

	/**
	 * The value is truncated to a byte, so 200 becomes -56 and no rank prefix is shown.
	 */
	public final void setRank(final int n) {
		this.rank = (byte) n;
	}

	public final void triggerEvent(final int eventId) {
		if (this.engineListener != null) {
			this.engineListener.onEngineEvent(this, eventId);
		}
	}

	public final void setIconAnimation(final int animationId) {
		// 0 clears the icon; any other id builds, starts and loads a new icon player.
		if (animationId != 0) {
			this.iconAnimation = AnimPlayer.createPlayer(animationId);
			if (this.iconAnimation != null) {
				this.iconAnimation.playSequenceNow(0);
				this.iconAnimation.scheduleLoad();
				this.iconAnimation.play();
			}
		} else {
			this.iconAnimation = null;
		}
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	/**
	 * Whether a map load takes this role off the scene; only buffered heroes are (Hero).
	 */
	public boolean isRemovable() {
		return false;
	}

	/**
	 * An icon player made by the caller (a quest marker); null clears the icon.
	 */
	public final void setIconAnimation(final AnimPlayer icon) {
		this.iconAnimation = icon;
		if (this.isInMap()) {
			this.refreshNameLabel();
		}
	}

	/**
	 * Stops the walk in progress; the server sent no further path for this role.
	 */
	public final void stopMove() {
		final MapDriver map = this.getMap();
		if (map != null) {
			map.getController().cancelMove(this);
		}
	}

	protected void resetOffset() {
		if (this.hud != null) {
			this.hud.setPosition(this.getX(), this.getY() + this.getTop());
		}
		this.offsetX = 0;
		this.offsetY = 0;
		// Outside the active pose the companion trails by 24 pixels instead of 48.
		this.moveThreshold = 24;
		this.moveWaiting = false;
	}

	public final void setPower(final int power) {
		this.power = power;
	}

	public final void setSpeed(final int speed) {
		this.speed = speed;
	}

	public final void setDefense(final int defense) {
		this.defense = defense;
	}

	/**
	 * Twelve rows of three variants (plain, "A", "B"); actionName picks the row and the column, so
	 * the index is row*3 + column.
	 */
	private static final String[] actionNameList = 
		new String[]{
		//0
		"daiji", "Adaiji", "Bdaiji", 
		//1
		"pao", "Apao", "Bpao", 
		"zhanli1", "Azhanli1", "Bzhanli1", 
		"gongji1", "Agongji1", "Bgongji1", 
		//4
		"jineng", "Ajineng", "Bjineng", 
		"shiyongwuping", "Ashiyongwuping", "Bshiyongwuping", 
		"shoushang", "Ashoushang", "Bshoushang", 
		"xuruo", "Axuruo", "Bxuruoc", 
		"zuoqizhanli1", "Azuoqizhanli1", "Bzuoqizhanli1", 
		"zuoqipao1", "Azuoqipao1", "Bzuoqipao1", 
		//10
		"zuoqizhanli2", "Azuoqizhanli2", "Bzuoqizhanli2", 
		"zuoqipao2", "Azuoqipao2", "Bzuoqipao2"
		};
	
	/**
	 * Tile id given to controlled roles by applyPose and exitBattle.
	 */
	private static byte DefaultAction = 0;

	private static ImageSprite shadowSprite;
	/**
	 * Hidden-body frame shared by all roles, built by the first setHidden2(true) that finds scene
	 * frames.
	 */
	private static Object sharedCache;

	protected static AnimPlayer EFFECT = null;
	public static GameImage shadowImage;

	//移动半径
	private int moveThreshold=24;
	private boolean drawOverlay = false;
	public boolean flipped=false;
	private short alpha = 255;
	/**
	 * When true: no follower attach or detach, palette override on body and overlay, DefaultAction
	 * tile id and collision tied to the focus role's position.
	 */
	private boolean controlled = false;
	/**
	 * Positions not yet handed to the companion, oldest first; setTarget(GameRole) clears it.
	 */
	private ArrayBackedList pathQueue = new ArrayBackedList();
	boolean moveWaiting = false;
	/**
	 * baseAlpha, alphaScale and alphaLayer are multiplied by updateAlpha into alpha.
	 */
	short baseAlpha = 255;
	short alphaScale = 255;
	short alphaLayer = 255;
	/**
	 * Palette colour applied to the body and overlay of controlled roles.
	 */
	private int lightColor = 13260;
	/**
	 * Reused by updateBounds so no rectangle is allocated on each update.
	 */
	Rect2 combinedBounds = new Rect2();
	private boolean initialized = false;
	/**
	 * -1 means no override; otherwise it is the column passed to actionName.
	 */
	private byte overrideType = -1;

	/**
	 * Last facing set through setPriority, 1 or 3; applyPose replays it.
	 */
	private byte stance;
}
