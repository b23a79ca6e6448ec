/*
 * Models the local player's role on the map: its stats and currencies, which nearby object it
 * targets, the markers shown for move clicks, and a status text with timed skill entries read from
 * server messages. Moving, being added to a map or becoming collidable calls chooseNearestTarget.
 * That method scans a tile rectangle around the role, keeps the candidates in nearbyObjects and
 * picks the closest item, hero, monster or event. setMapTarget then moves the map listener and the
 * shared highlight animation onto the new target. Key 15 or selectTarget calls approachTarget,
 * which either acts on the target through attackCurrentTarget or walks toward it and sets
 * needsRepath. While needsRepath is set, rescans are blocked; onExit retries the approach and
 * onActivate clears the flag. The two click markers are static and shared by all instances;
 * setAnimation creates them, and ownerSprite must hold an AnimPlayer before any target is set.
 */
package com.melbelix.entity;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.bot.AutoPlayer;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.group.GroupModule;
import com.melbelix.map2.TaskMarker;
import com.melbelix.pet.Pet;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsManager;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GraphicsContext;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.map.MapSprite;
import com.alveza.message.Message2;
import com.alveza.messages.Messages;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.Logger;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

/**
 * Implements TaskAction so that the queued moveTimer calls back into execute, which hides the
 * marker for an unreachable click.
 */
public class PlayerUnit extends Hero implements TaskAction {
	/**
	 * These labels are translated once, when the class is initialised, so they use the language
	 * that is active at that moment.
	 */
	public static final String expLabel = Messages.translate("GP.1");
	public static final String spiritLabel = Messages.translate("GP.2");
	public static final String gpTextKey3 = Messages.translate("GP.3");
	public static final String gpTextKey4 = Messages.translate("GP.4");
	public static final String gpTextKey5 = Messages.translate("GP.5");
	public static final String gpTextKey6 = Messages.translate("GP.6");
	public static final String gpTextKey7 = Messages.translate("GP.7");
	public static final Object gpTextKey8 = Messages.translate("GP.8");
	public static final Object gpTextKey9 = Messages.translate("GP.9");

	// 自动攻击模式
	public boolean autoAttack = false;

	// 是否允许设置生命值
	public boolean canSetHp = true;

	public boolean enabled3 = true;

	// 统计信息
	// 掉线 计数器
	public int dropCount = 0;;
	// 逃跑 计数器
	public int escapeCount = 0;;
	// 未命中 计数器
	public int missCount = 0;;

	// 距上次刷新超过此毫秒数时才上报怪物
	public static int timeoutMs = 10000;

	// 可到达的点击位置标记
	private static MapSprite moveMarker = null;
	// 不可到达的点击位置标记
	private static MapSprite targetMarker = null;

	// 提供目标光圈动画的精灵
	public static MapSprite ownerSprite;

	// 基本属性
	// 生命
	private int hp2;
	// 法力
	private int mana;
	// 活力
	private int energy;
	private short spriteId;
	// 攻击
	private int attack2;
	// 防御
	private int defense4;
	// 敏捷
	private int speed5;
	// 魔力
	private int magic2;
	// 幸运
	private int luck2;
	// 金币
	private int gold;
	// 武器Id
	private short weaponId;
	// 道具Id
	private short itemId;

	// 上次搜索目标时所在的格子坐标
	private int tileX;
	/**
	 * Tile of the role at the last scan in chooseNearestTarget; setPosition measures from this
	 * tile to decide when to scan again.
	 */
	private int tileY;

	// 当前目标
	private GameRole target3;

	// 需要选择地方移动以达到当前目标
	private boolean needsRepath;

	/**
	 * Written by setHoverTarget even when setMapTarget refuses the role; chooseNearestTarget and
	 * clearMapState reset it to null.
	 */
	private GameRole hoverTarget;

	/**
	 * Set when attackCurrentTarget acts on an ItemDef; getSelectedCreature and attachFollowers
	 * read it back only if it is an ItemDef.
	 */
	private GameRole selectedTarget;

	// 上一次目标
	private GameRole lastTarget;

	// 技能列表
	private ArrayBackedList skills = null;

	/**
	 * When set, buildStatusText adds the GP.14 line.
	 */
	private boolean hasWarning;

	private short petId;

	private short mountId;
	// 最大生命值
	public int maxHp2;
	/**
	 * Pixel distance moved since the last once-per-second speed log in setPosition; it is reset
	 * after each log.
	 */
	public int moveSpeedCounter;;

	/**
	 * Sets the kind to 1, as resetOffset does again later, and starts the role hidden and marked
	 * destroyed, with status bit 0x80 added.
	 */
	public PlayerUnit() {
		setStateType((byte) 5);
		setTypeMask(16);
		setKind((short) 1);
		markDestroyed();
		addStatusBits((byte) 0x80);
		setHidden(true);
	}

	/**
	 * 执行目标
	 */
	private boolean approachTarget() {
		if (target3 != null) {
			MapDriver map = getMap();
			// Converts both positions from pixels to tiles by integer division with the current
			// map's cell size.
			int i1 = target3.getX() / map.getMapData().getCellWidth();
			int i2 = target3.getY() / map.getMapData().getCellHeight();
			int i3 = getX() / map.getMapData().getCellWidth();
			int i4 = getY() / map.getMapData().getCellHeight();
			// A showing Hero is acted on from any distance; any other target needs both tile gaps
			// to be at most maxStepDistance. For example, with the player on (10,10), a target on
			// (13,12) gives gaps of 3 and 2, so it is attacked, while one on (14,10) gives a gap
			// of 4, so the player walks.
			if ((target3 instanceof Hero && ((Hero) target3).isShowing())
					|| (StreamUtil.abs(i3 - i1) <= maxStepDistance && StreamUtil
							.abs(i4 - i2) <= maxStepDistance)) {
				attackCurrentTarget();
				needsRepath = false;
			} else {
				// No walk is started while the session's main role is isHidden3; needsRepath then
				// keeps its earlier value.
				if (!GameSession.getInstance().getMainRole().isHidden3()) {
					moveTo(i1, i2);
					// Blocks chooseNearestTarget from replacing the target mid-walk, and makes
					// onExit call approachTarget again on arrival.
					needsRepath = true;
				}
			}
			// The result means only that a target existed, not that an action or a walk took
			// place.
			return true;
		}
		return false;
	}

	private void sayTargetName() {
		// Speaks only for a target other than the one recorded by the last onActivated, so the
		// same target is not announced twice.
		if (target3 != null && target3 != lastTarget) {
			GameRole target = target3;
			EventEngine.getHost();
			// With chat popups enabled, an ItemDef shows its icon name unless that name is blank,
			// and a Monster shows GP.19 only when its state type is 3.
			if (GameSession.enableChatPopup
					&& target instanceof ItemDef) {
				ItemDef apet = ((ItemDef) target);
				String name = apet.getIconName();
				if (name != null && !name.trim().equals("")) {
					TaskMarker.show(getMap(), apet, name);
				}
			} else if (GameSession.enableChatPopup
					&& target instanceof Monster) {
				Monster monster = ((Monster) target);
				if (monster.getStateType() == 3) {
					TaskMarker.show(getMap(), monster,
							Messages.translate("GP.19"));
				}
			}
		}
	}

	/**
	 * 当前显示的目标
	 */
	private void setMapTarget(GameRole target) {
		// Accepts null, or a role that is on the map and collidable; passing the current target
		// again does nothing, and no event fires.
		if ((target == null || (target.isInMap() && target.isCollidable()))
				&& target3 != target) {
			// The old target loses this listener and its highlight before the field is replaced,
			// so it no longer reports changes here.
			if (target3 != null) {
				target3.removeListener((MapObjectListener) this);
				target3.setEffectAnimation((AnimPlayer) null);
				GameRole gameRole = target3;
			}
			target3 = target;
			if (target3 != null) {
				target3.addListener((MapObjectListener) this);
				// The single highlight animation comes from ownerSprite and moves from target to
				// target; sequence 1 plays on monsters and sequence 0 on every other target.
				AnimPlayer animation = (AnimPlayer) ownerSprite.getTarget();
				if (target3 instanceof Monster) {
					animation.playSequenceNow(1);
				} else {
					animation.playSequenceNow(0);
				}
				target3.setEffectAnimation(animation);
				target3.showChat();
			}
			// Event 223223 fires after every real change of target, including a change to null.
			triggerEvent(223223);
		}
	}

	/**
	 * 自动战斗触发判断
	 */
	public final void autoBattle() {
		// Runs only while the autoBattle field is set.
		if (!autoBattle) {
			return;
		}
		// Need code passed to findBestEntity: 0 when getHp() is below getPower(), otherwise 1 when
		// getDefense() is below getSpeed(), otherwise -1.
		int i = -1;
		if (getHp() < getPower()) {
			i = 0;
		}
		if (i == -1 && getDefense() < getSpeed()) {
			i = 1;
		}
		GameState.getGameState().getActionHandler();
		PropsBase items = AutoPlayer.findBestEntity((byte) i, (byte) 4, 1);
		if (items != null) {
			// A hit for the player uses the item and returns here with autoBattle left on.
			PropsManager.getInstance().useOrPlace(items);
		} else {
			if (GameState.getGameState() != null) {
				Pet activePet = GameState.getGameState().getBagManager()
						.getActivePet();
				if (activePet != null) {
					// The same need test is run on the active pet's HP and MP, and the search runs
					// with 2 in place of 1.
					i = -1;
					if (activePet.getHp() < activePet.getMaxHp()) {
						i = 0;
					}
					if (i == -1
							&& activePet.getMp() < activePet
									.getMaxMp()) {
						i = 1;
					}
					GameState.getGameState().getActionHandler();
					items = AutoPlayer.findBestEntity((byte) i, (byte) 4, 2);
					if (items != null) {
						PropsManager.getInstance().useItem(items, (byte) 2);
						return;
					}
				}
			}
			// Reached only when no item was found for the player or the pet, so auto battle
			// switches itself off.
			autoBattle = false;
		}
	}

	public final long attachFollowers() {
		ItemDef animalHeroWithName = getSelectedCreature();
		if (animalHeroWithName != null) {
			// Returns the creation id of the selected ItemDef; -1 means nothing of that type is
			// selected.
			return animalHeroWithName.getCreatedAt();
		}
		return -1;
	}

	public final void setLevel(byte level) {
		// The old level is read before the super call so that a mission refresh is sent only on a
		// real change, not on a repeat of the same value.
		byte original = getLevel();
		super.setLevel(level);
		// Tooltip variable "l" is updated on every call, even when the level is unchanged.
		ItemTooltipHelper.setVariable("l",
				(new StringBuffer(String.valueOf(level)).toString()));
		if (original != level) {
			GameState gameState = GameState.getGameState();
			if (gameState != null) {
				MissionModule.sendRefreshRequest();
			}
		}

	}

	public final void setHealth(int newVal) {
		// While canSetHp is false, writes are dropped, including those made through addHp.
		if (canSetHp) {
			hp2 = newVal;
		}
	}

	public final void setSelectedTarget(GameRole role) {
		selectedTarget = role;
		// A non-null role is sent to the team manager through sendSetLeader using its creation id;
		// null only clears the field.
		if (role != null) {
			GroupModule teamManager = GameState.getGameState().getTeamManager();
			if (teamManager != null) {
				teamManager.sendSetLeader(role.getCreatedAt());
			}
		}
	}

	public final void render(GraphicsContext ctx) {
		super.render(ctx);
	}

	protected final void onAdded(MapDriver map) {
		super.onAdded(map);
		// Picks a target as soon as the role lands on a map.
		chooseNearestTarget();
	}

	public final void readSkills(Message2 msg) {
		// Message layout: a short id, a byte count, that many shorts, a long end time and a
		// template string.
		if (skills == null) {
			skills = new ArrayBackedList();
		}
		// 方法和技能
		short skillId = msg.readShort();
		TemplateFormatter info = null;
		if (skills != null) {
			int count = skills.size();
			for (int i = 0; i < count; i++) {
				// Entries are matched by rank; an existing entry is overwritten in place, so the
				// list keeps its order and holds no duplicate ids.
				info = (TemplateFormatter) skills.get(i);
				if (info.rank == skillId) {
					break;
				} else {
					info = null;
				}
			}
		}
		if (info == null) {
			info = new TemplateFormatter();
			info.rank = skillId;
			// 创建方法和技能
			// 保留下来
			skills.addLast(info);
		}
		// 读取方法和技能的值
		byte count2 = msg.readByte();
		info.values = new short[count2];
		for (int i = 0; i < count2; i++) {
			info.values[i] = msg.readShort();
		}
		// 读取结束时间
		info.timestamp = msg.readLong();
		info.template = msg.readString();
	}

	public final void setItemId(short itemId) {
		this.itemId = itemId;
	}

	public final boolean handleMoveClick(int tx, int ty) {
		// Markers are handled only after setAnimation has created them; until then the move result
		// is simply returned.
		boolean canStepTo = super.moveTo(tx, ty);
		// 可通行时显示移动标记，否则显示不可达标记
		if (canStepTo) {
			if (moveMarker != null) {
				if (!moveMarker.isInMap()) {
					GameState.getGameState().finishTransition().addEntity(
							moveMarker);
				}
				// A successful move hides the unreachable marker and shows the move marker at the
				// top-left pixel of the clicked tile. For example, 32x32 cells and tile (5,7) give
				// (160,224).
				targetMarker.setCollidable(false);
				moveMarker.setCollidable(true);
				int positionX = GameState.getGameState().finishTransition()
						.getMapData().getCellWidth()
						* tx;
				int positionY = GameState.getGameState().finishTransition()
						.getMapData().getCellHeight()
						* ty;
				moveMarker.setPosition(positionX, positionY);
			}
		} else if (targetMarker != null) {
			if (!targetMarker.isInMap()) {
				GameState.getGameState().finishTransition().addEntity(
						targetMarker);
			}
			// The timer is created once and owned by this role. Each failed click resets its
			// priority to 2000 and resubmits it if it is idle, so the unreachable marker is hidden
			// again later through execute.
			if (moveTimer == null) {
				moveTimer = new StateHolder();
				moveTimer.priority = 2000;
				moveTimer.setOwner(this);
				TaskQueue.getGameQueue().submit(moveTimer);
			} else {
				if (moveTimer.isIdle()) {
					TaskQueue.getGameQueue().submit(moveTimer);
				}
				moveTimer.priority = 2000;
			}
			int i = getX()
					/ GameState.getGameState().finishTransition().getMapData()
							.getCellWidth();
			int j = getY()
					/ GameState.getGameState().finishTransition().getMapData()
							.getCellHeight();
			// A click on the tile the role already stands on leaves the unreachable marker
			// untouched.
			if (i != tx || j != ty) {
				int positionX = GameState.getGameState().finishTransition()
						.getMapData().getCellWidth()
						* tx;
				int positionY = GameState.getGameState().finishTransition()
						.getMapData().getCellHeight()
						* ty;
				targetMarker.setCollidable(true);

				targetMarker.setPosition(positionX, positionY);
			}
		}
		return canStepTo;
	}

	public final boolean execute(StateHolder m) {
		// Only the moveTimer callback hides the marker; the method returns false in every case.
		if (m == moveTimer && targetMarker != null) {
			targetMarker.setCollidable(false);
		}
		return false;
	}

	protected final void onChildAdded(MapObject child) {
		super.onChildAdded(child);
		// Nothing is reported while the role is hidden, dead or isHidden3, or when the new child
		// is not collidable.
		if (!isHidden2() && !isDead() && child.isCollidable() && !isHidden3()) {
			if (child instanceof Monster) {
				// A monster is reported with its id and level only if more than timeoutMs has
				// passed since GameState's last tick; setHidden2 and onActivated move that tick.
				if (EventEngine.currentTime()
						- GameState.getGameState().getLastTick() > timeoutMs) {
					Monster monster = (Monster) child;
					GameState.getGameState().getUiManager().reportMonster(
							monster.getCreatedAt(), monster.getLevel());
				}
			} else if (child instanceof Hero) {
				// 其他角色如果livetime不一样就发送查询信息
				Hero role = (Hero) child;
				// Hero details are requested when the other role's expire time differs from ours,
				// or when ours is 0.
				if (getExpireTime() != role.getExpireTime()
						|| getExpireTime() == 0) {
					GameState.getGameState().getUiManager().requestHeroInfo(
							role.getUid());
				}
			}
		}
	}

	public final void setCollidable(boolean collidable) {
		super.setCollidable(collidable);
		// Becoming non-collidable drops the target; becoming collidable runs a fresh scan.
		if (!isCollidable()) {
			setMapTarget(null);
		} else {
			chooseNearestTarget();
		}
	}

	public final ItemDef getSelectedCreature() {
		if (selectedTarget instanceof ItemDef) {
			return (ItemDef) selectedTarget;
		}
		return null;
	}

	public final void setGender(byte gender) {
		super.setGender(gender);
		// Updates tooltip variable "s" with the gender's display name.
		ItemTooltipHelper.setVariable("s", (genderName(gender)));
	}

	public final void setMana(int mana) {
		this.mana = mana;
	}

	public final void setPosition(int x, int y) {
		// The first call logs at once because lastMoveTime starts at 0; after that, the moved
		// distance is printed about once per second along with getFps().
		long current = System.currentTimeMillis();
		moveSpeedCounter += StreamUtil.abs(getX() - x)
				+ StreamUtil.abs(getY() - y);
		if (current - lastMoveTime >= 1000) {
			System.out.println("realMoveSpeed:" + moveSpeedCounter + "/"
					+ getFps());
			moveSpeedCounter = 0;
			lastMoveTime = current;
		}
		super.setPosition(x, y);
		MapDriver map = getMap();
		if (map != null) {
			int tx = x / map.getMapData().getCellWidth();
			int ty = y / map.getMapData().getCellHeight();
			// Rescans once the Manhattan tile distance from the last scan tile reaches aggroRange.
			// With aggroRange 5, going from (10,10) to (13,12) gives 5 and triggers a scan;
			// (12,12) gives 4 and does not.
			if (StreamUtil.abs(tx - tileX) + StreamUtil.abs(ty - tileY) >= aggroRange) {
				chooseNearestTarget();
			}
			GameClient.getInstance().refresh();
		}

	}

	public final void setHoverTarget(GameRole hoverObject) {
		hoverTarget = hoverObject;
		setMapTarget(hoverObject);
		// Tooltip variable "nn" carries the hovered role's name, or null when nothing is hovered.
		if (hoverObject == null) {
			ItemTooltipHelper.setVariable("nn", null);
		} else {
			ItemTooltipHelper.setVariable("nn", hoverObject.getName());
		}
	}

	protected final void onRemoved(MapDriver map) {
		super.onRemoved(map);
		// Detaches this role from its target so the old target stops calling back after removal.
		setMapTarget(null);
	}

	public final void onMapLeft(MapDriver map, MapObject object) {
		super.onMapLeft(map, object);
		// When the current target leaves the map, a replacement is picked.
		if (object == target3) {
			chooseNearestTarget();
		}
	}

	public final void onExited(MapObject object) {
		super.onExited(object);
		sayTargetName();
	}

	public final void setName2(String name) {
		super.setName2(name);
		// Tooltip variable "n" follows the role's name.
		ItemTooltipHelper.setVariable("n", name);
	}

	public final void setPetId(short petId) {
		this.petId = petId;
	}

	public final boolean onKeyPressed(long keyCode) {
		// Only key code 15 is handled; it returns approachTarget's result, which is true whenever
		// a target exists.
		if (keyCode == 15L) {
			return (approachTarget());
		}
		return false;
	}

	protected final void onActivate() {
		super.onActivate();
		// Clears the walk-in-progress flag so chooseNearestTarget can run again.
		needsRepath = false;
	}

	public final void setHidden2(boolean visible) {
		// When the hidden flag goes from set to cleared, the current time becomes the last tick,
		// which holds back monster reports for timeoutMs.
		if (isHidden2() && !visible) {
			GameState.getGameState().setLastTick(EventEngine.currentTime());
		}
		super.setHidden2(visible);
	}

	public final short getItemId() {
		return itemId;
	}

	public final void setClassId(byte classId) {
		super.setClassId(classId);
		// Tooltip variable "c" gets the name returned by raceName for the class id.
		ItemTooltipHelper.setVariable("c", raceName(classId));
	}

	public final void selectTarget(GameRole gameRole) {
		// If setMapTarget refuses the role because it is off the map or not collidable,
		// approachTarget acts on the previous target.
		setMapTarget(gameRole);
		approachTarget();
	}

	public final void onEntered(MapObject object) {
		super.onEntered(object);
		sayTargetName();
	}

	public final void setWeaponId(short weaponId) {
		this.weaponId = weaponId;
	}

	public final void setHasWarning(boolean hasWarning) {
		this.hasWarning = hasWarning;
	}

	protected final void onExit() {
		super.onExit();
		// Hides the move marker once movement ends; a walk started by approachTarget is then
		// retried, which either acts on the target or walks on.
		if (moveMarker != null && moveMarker.isInMap())
			moveMarker.setCollidable(false);
		if (needsRepath) {
			approachTarget();
		}
	}

	public final void setAnimation(AnimPlayer animation) {
		super.setAnimation(animation);
		// The markers are static, so only the first call on any instance creates them, and both
		// are built together. If building throws, the trace is printed and moveMarker is already
		// non-null, so the build is not tried again.
		if (moveMarker == null) {
			try {
				moveMarker = new MapSprite();
				targetMarker = new MapSprite();
				AnimPlayer theAnimPlayer = AnimPlayer.createPlayer(155805188);
				theAnimPlayer.playSequenceNow(0);
				theAnimPlayer.setActive(true);
				theAnimPlayer.play();
				moveMarker.setTarget((Object) theAnimPlayer);
				theAnimPlayer = AnimPlayer.createPlayer(184434339);
				theAnimPlayer.playSequenceNow(0);
				theAnimPlayer.setActive(true);
				theAnimPlayer.play();
				targetMarker.setTarget((Object) theAnimPlayer);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void onActivated(MapObject object) {
		super.onActivated(object);
		// Remembers the target so that sayTargetName stays quiet about it, and zeroes the last
		// tick so the next monster report passes the timeout test once the engine time exceeds
		// timeoutMs.
		lastTarget = target3;
		GameState.getGameState().setLastTick(0);
	}

	public final void setMountId(short petId) {
		mountId = petId;
	}

	protected final void onEnter() {
		super.onEnter();
	}

	public final void setGold(int i) {
		gold = i;
	}

	public final void onCollidableChanged(MapObject m) {
		// For the current target, this handler clears it when it turns non-collidable and does not
		// call super; every other object goes to super.
		if (m == target3) {
			if (!m.isCollidable()) {
				setMapTarget(null);
			}
		} else {
			super.onCollidableChanged(m);
		}
	}

	public final void setSpriteId(short spriteId) {
		this.spriteId = spriteId;
	}

	public final void addGold(int dg) {
		// Clamps at zero: gold 30 plus -50 gives 0.
		int ngold = gold + dg;
		this.gold = (ngold < 0) ? 0 : ngold;
	}

	public final void removeSkill(short index) {
		if (skills != null) {
			int count = skills.size();
			for (int i = 0; i < count; i++) {
				// Removes the first entry whose rank equals the argument; the argument is matched
				// against rank, not used as a list position.
				if (((TemplateFormatter) skills.get(i)).rank == index) {
					skills.removeAt(i);
					break;
				}

			}

		}
	}

	public final short getPetId() {
		return petId;
	}

	public final void setSpeed2(int speed) {
		speed5 = speed;
	}

	public final int getHp2() {
		return hp2;
	}

	public final void addSpeed(int ds) {
		speed5 += ds;
	}

	public final short getWeaponId() {
		return weaponId;
	}

	public final int getMana() {
		return mana;
	}

	public final void addLuck(int dl) {
		luck2 += dl;
	}

	public final void setMagic(int magic) {
		magic2 = magic;
	}

	public final int getGold() {
		return gold;
	}

	public final void setLuck(int l) {
		luck2 = l;
	}

	public final int getSpeed5() {
		return speed5;
	}

	public final void setAttack(int attack) {
		attack2 = attack;
	}

	public final int getMagic2() {
		return magic2;
	}

	public final void setDefense2(int defense) {
		defense4 = defense;
	}

	public final int getLuck2() {
		return luck2;
	}

	public final void addHp(int dhp) {
		// Caps at maxHp2 but has no lower bound: hp 80, max 100 and +30 give 100, while -100 gives
		// -20. The write goes through setHealth, so canSetHp applies.
		int nhp = hp2 + dhp;
		setHealth(nhp > maxHp2 ? maxHp2 : nhp);
	}

	public final void setEnergy(int energy) {
		// Negative energy is stored as 0.
		this.energy = (energy < 0) ? 0 : energy;
	}

	public final short getMountId() {
		return mountId;
	}

	public final void setMaxHp(int maxHp) {
		this.maxHp2 = maxHp;
	}

	public final int getAttack2() {
		return attack2;
	}

	public final int getDefense3() {
		return defense4;
	}

	public final short getSpriteId() {
		return spriteId;
	}

	/**
	 * Candidates from the last scan; chooseNearestTarget fills and prunes this list, and
	 * selectNextTarget cycles through it.
	 */
	ArrayBackedList nearbyObjects = new ArrayBackedList();;
	/**
	 * Half-width and half-height, in tiles, of the scan rectangle.
	 */
	int searchRadiusX = 8;
	int searchRadiusY = 10;
	/**
	 * Manhattan tile distance that triggers a rescan in setPosition.
	 */
	private int aggroRange = 5;
	/**
	 * Largest per-axis tile gap at which approachTarget acts instead of walking.
	 */
	int maxStepDistance = 3;

	// 寻找最近的目标
	public final synchronized void chooseNearestTarget() {
		// A pending walk to a target keeps the current target and list untouched.
		if (needsRepath) {
			return;
		}
		nearbyObjects.clear();
		// The target is cleared before the map checks, so a role with no map or map data ends up
		// with no target.
		setMapTarget(null);
		MapDriver map = getMap();
		if (map == null) {
			return;
		}
		if (map.getMapData() == null) {
			return;
		}
		int tw = map.getMapData().getCellWidth();
		int th = map.getMapData().getCellHeight();
		tileX = getX() / tw;
		tileY = getY() / th;
		// The rectangle starts radius tiles up and left of the role and spans twice each radius.
		// On tile (20,15) it starts at (12,5) and spans 16 by 20 tiles.
		int ldx = tileX - searchRadiusX;
		int ur = searchRadiusX * 2;
		int tdy = tileY - searchRadiusY;
		int cr = searchRadiusY * 2;
		map.collectEntities(ldx, tdy, ur, cr, nearbyObjects);
		int count = nearbyObjects.size();
		// choose between nearest heroes, items, and events
		GameRole bestItem = null;
		int bestItemDistance = 9999;
		Hero nearestHeroWithName = null;
		int nearestHeroDistance = 9999;
		EventInfo nearestEventWithName = null;
		int nearestEventDistance = 9999;
		Monster nearestMonsterWithName = null;
		int nearestMonsterDistance = 9999;
		PlayerUnit mainRole = GameSession.getInstance().getMainRole();
		for (int i = 0; i < count; i++) {
			MapObject c2 = (MapObject) nearbyObjects.get(i);
			// Removing an entry shifts the list left, so both the index and the count step back.
			if (!c2.isCollidable()) {
				nearbyObjects.removeAt(i);
				count--;
				i--;
				continue;
			}
			int tileX = c2.getX() / tw;
			int tileY = c2.getY() / th;
			// Distances are Manhattan, in tiles, from the role's scan tile.
			int d = StreamUtil.abs(tileX - this.tileX)
					+ StreamUtil.abs(tileY - this.tileY);

			// An ItemDef that is not isVisible2 falls through to the later branches instead.
			if (c2 instanceof ItemDef && ((ItemDef) c2).isVisible2()) {
				if (bestItem == null || d < bestItemDistance) {
					bestItemDistance = d;
					bestItem = (ItemDef) c2;
				}
			} else if (c2 instanceof Monster) {

				if (nearestMonsterWithName == null
						|| d < nearestMonsterDistance) {
					nearestMonsterDistance = d;
					nearestMonsterWithName = (Monster) c2;
				}
			} else if (c2 instanceof EventInfo) {

				if (nearestEventWithName == null || d < nearestEventDistance) {
					nearestEventDistance = d;
					nearestEventWithName = (EventInfo) c2;
				}
			} else if (c2 instanceof Hero && !(c2 instanceof PlayerUnit)) {
				Hero pir = (Hero) c2;
				PlayerUnit self = mainRole;
				// Another hero with the same non-zero expire time gets 100 added to its distance
				// if it is isHidden3, or if it is pinned while we are isHidden3, so it is chosen
				// only when nothing else is much closer.
				if (pir.getExpireTime() == self.getExpireTime()
						&& self.getExpireTime() != 0
						&& (pir.isHidden3() || (pir.isPinned() && self
								.isHidden3()))) {

					d += 100;
				}
				if (nearestHeroWithName == null || d < nearestHeroDistance) {
					nearestHeroDistance = d;
					nearestHeroWithName = (Hero) c2;
				}
			} else {
				// Anything outside these categories leaves the list, so selectNextTarget cycles
				// only through candidates.
				nearbyObjects.removeAt(i);
				count--;
				i--;
			}
		}
		hoverTarget = null;
		// Each test uses <=, so a later category wins a tie: item over hero over monster over
		// event. With an event, a monster and an item all at 4 and a hero at 6, the item is
		// picked. A category with nothing found keeps 9999 and loses to any real find.
		int bestDistance = 99999;
		GameRole bestHero = null;
		if (nearestEventDistance <= bestDistance) {
			bestDistance = nearestEventDistance;
			bestHero = nearestEventWithName;
		}
		if (nearestMonsterDistance <= bestDistance) {
			bestDistance = nearestMonsterDistance;
			bestHero = nearestMonsterWithName;
		}
		if (nearestHeroDistance <= bestDistance) {
			bestDistance = nearestHeroDistance;
			bestHero = nearestHeroWithName;
		}
		if (bestItemDistance <= bestDistance) {
			bestHero = bestItem;
		}
		setMapTarget(bestHero);
		if (Logger.instance.isDebugEnabled()) {
			Logger.instance.debug(
					"\u53ef\u9009\u7cbe\u7075\u6570\u91cf:"
							+ nearbyObjects.size()).newLine();
		}
	}

	public final void attackCurrentTarget() {
		// An ItemDef is used, handed to the client and made the selection; setSelectedTarget also
		// sends a set-leader request to the team manager.
		if (target3 instanceof ItemDef) {
			ItemDef creature = (ItemDef) target3;
			creature.runUseAction();
			GameClient.getInstance().addItemDef(creature);
			setSelectedTarget(creature);
		} else if (target3 instanceof Hero) {
			Hero targetHero = (Hero) target3;
			// An isHidden3 hero is skipped in favour of the next candidate instead of being
			// triggered.
			if (targetHero.isHidden3()) {
				selectNextTarget();
			} else {
				GameClient.getInstance().addTrigger(targetHero);
			}
		} else if (target3 instanceof EventInfo) {
			EventInfo eventInfo = (EventInfo) target3;
			GameClient.getInstance().addOverlay(eventInfo);
		}

	}

	public final boolean selectNextTarget() {
		boolean res = false;
		// Loops until the list is empty or holds only the current target. If the target is absent,
		// indexOf gives -1, so the search starts at index 0.
		while (!nearbyObjects.isEmpty()
				&& !(nearbyObjects.indexOf(target3) == 0 && nearbyObjects
						.size() == 1)) {
			int order = nearbyObjects.indexOf(target3);
			order++;
			// Wraps past the end: with [A,B,C] and target C, the next is A.
			if (order >= nearbyObjects.size()) {
				order = 0;
			}
			GameRole character = (GameRole) nearbyObjects.get(order);
			// Stale entries are removed and the loop tries the same position again, which now
			// holds the following entry.
			if (!character.isInMap() || !character.isCollidable()) {
				nearbyObjects.removeAt(order);
				continue;
			}
			if (character instanceof Hero) {
				Hero skippableTask = (Hero) character;
				if (skippableTask.isHidden3()) {
					nearbyObjects.removeAt(order);
					continue;
				}
			}
			// The choice goes through setHoverTarget, so it becomes the map target too; true is
			// returned only when a new entry was chosen.
			setHoverTarget(character);
			res = true;
			break;
		}
		return res;
	}

	public final String buildStatusText() {
		StringBuffer clammerBuffer = new StringBuffer();
		MarkupBuilder markupBuilder = new MarkupBuilder();
		// Header GP.10 appears only if some counter is non-zero, followed by one line for each
		// non-zero counter.
		if (dropCount != 0 || escapeCount != 0 || missCount != 0) {
			markupBuilder.appendObject((Object) Messages.translate("GP.10"));
			if (dropCount != 0) {
				// One buffer is reused, so it is emptied before each line is built.
				clammerBuffer.delete(0, clammerBuffer.length());
				clammerBuffer.append(Messages.translate("GP.11"));

				clammerBuffer.append(dropCount).append("\n");
				markupBuilder.appendObject(clammerBuffer.toString());

			}
			if (escapeCount != 0) {
				clammerBuffer.delete(0, clammerBuffer.length());
				clammerBuffer.append(Messages.translate("GP.12"));

				clammerBuffer.append(escapeCount).append("\n");

				markupBuilder.appendObject(clammerBuffer.toString());
			}
			if (missCount != 0) {
				clammerBuffer.delete(0, clammerBuffer.length());
				clammerBuffer.append(Messages.translate("GP.13"));
				clammerBuffer.append(missCount).append("\n");
				markupBuilder.appendObject(clammerBuffer.toString());

			}
		}
		if (hasWarning) {
			markupBuilder.appendObject((Object) Messages.translate("GP.14"));
		}
		// 技能
		boolean flag = false;
		// A null skill list shows GP.15; an empty but created list adds no skill lines and no
		// header.
		if (skills != null) {
			int skillNumbers = skills.size();
			for (int i = 0; i < skillNumbers; i++) {
				// 如果是第一次显示添加提示信息
				if (!flag) {
					flag = true;
					markupBuilder
							.appendObject((Object) Messages.translate("GP.16"));
				}
				// 获取技能信息
				TemplateFormatter skillInfo = (TemplateFormatter) skills.get(i);
				// 如果没有结束时间则直接显示
				if (skillInfo.timestamp <= 0) {
					clammerBuffer.delete(0, clammerBuffer.length());
					clammerBuffer.append(skillInfo.format()).append(
							Messages.translate("GP.17"));

					markupBuilder.appendObject(clammerBuffer.toString());

				} else {
					// 剩余秒数
					int time = (int) ((skillInfo.timestamp - GameSession
							.getInstance().getGameTimeMillis()) / 1000);
					// 如果已经结束
					if (time <= 0) {
						// Expired entries are deleted from skills while the text is built, and the
						// index steps back to stay on the next entry.
						skills.removeAt(i);
						skillNumbers--;
						i--;
					} else {
						clammerBuffer.delete(0, clammerBuffer.length());
						clammerBuffer.append(skillInfo.format()).append(
								Messages.translate("GP.18"));
						String Memo0 = "";
						// 小时
						int Memo1 = time / 3600;
						if (Memo1 != 0) {
							Memo0 += (Memo1) + ":";
							time = time % 3600;
						} else {
							Memo0 += "0:";
						}
						// 分钟
						Memo1 = time / 60;
						if (Memo1 != 0) {
							Memo0 += (Memo1) + ":";
							time = time % 60;
						} else {
							Memo0 += "0:";
						}
						// 秒钟
						if (time != 0) {
							Memo0 += (time);
						} else {
							Memo0 += "0";
						}
						clammerBuffer.append(Memo0).append("\n");
						markupBuilder.appendObject(clammerBuffer.toString());
					}
				}
			}
		} else {
			markupBuilder.appendObject((Object) Messages.translate("GP.15"));
		}
		return markupBuilder.build();
	}

	protected final void resetOffset() {
		super.resetOffset();
		// The super reset may change the kind, so it is set back to 1 as in the constructor.
		setKind((short) 1);
	}

	public final GameRole getTarget3() {
		return target3;
	}

	/**
	 * Created on the first unreachable click in handleMoveClick, and checked by execute to
	 * recognise its own callback.
	 */
	private StateHolder moveTimer = null;
	long lastMoveTime = 0;
	/**
	 * Turned off by autoBattle() when no item is found for the player or the pet.
	 */
	boolean autoBattle = false;

	public final int getEnergy() {
		return energy;
	}

    // Player data the server messages set (world state, modules) and the panels read.

    private int money;
    private int keyMoney;
    private int bindGold;
    private int diamonds;
    private int prestige;
    private int balance;
    private int currency;
    private int boundMoney;
    private int silver;
    private int boundSilver;
    private int coin;
    private int boundCoin;
    private int ingot;
    private int boundIngot;
    private int points;
    private int nextExp;
    private int spirit;
    private int arenaScore;
    private int honor;
    private int score;
    private int relationBox;
    private int relationMax;
    private int relationValue;
    private int unionRole;
    private int unionId;
    private int unionCount;
    private int freePoints;
    private int maxPoints;
    private int rebirthCount;
    private int pills;
    private int bonusLevel;
    private int keywordLevel;
    private int skillBranch;
    private int guildId;
    private int levelCap;
    private short strength;
    private short agility;
    private short intellect;
    private short stamina;
    private short vitality;
    private short physical;
    private short critResist;
    private short moveSpeed;
    private short pkValue;
    private short critical;
    private short blockRate;
    private short resistRate;
    private byte grade;
    private byte roleKind;
    private byte roleSide;
    private boolean vip;
    private boolean relationEnabled;
    private String partnerName;
    private String friendName;
    private String applicantName;
    /** The role works as a hired hand (the debug text shows the hire rank then). */
    public boolean hired;
    public boolean hireEnabled;
    public boolean allowTrade;
    public boolean allowTeam;
    public int expBonus;
    public int coinBonus;
    public int spiritBonus;
    public byte status;
    public byte promoted;
    public String titleText;

    public final void setMoney(int value) {
        money = value;
    }

    public final int getMoney() {
        return money;
    }

    public final void setKeyMoney(int value) {
        keyMoney = value;
    }

    public final int getKeyMoney() {
        return keyMoney;
    }

    public final int getBindGold() {
        return bindGold;
    }

    /**
     * Writes bindGold, the value that getBindGold returns.
     */
    public final void setBoundGold(int value) {
        bindGold = value;
    }

    public final int getDiamonds() {
        return diamonds;
    }

    public final int getPrestige() {
        return prestige;
    }

    public final int getBalance() {
        return balance;
    }

    public final int getCurrency() {
        return currency;
    }

    public final void setCurrency(int value) {
        currency = value;
    }

    public final int getBoundMoney() {
        return boundMoney;
    }

    public final void setBoundMoney(int value) {
        boundMoney = value;
    }

    public final int getSilver() {
        return silver;
    }

    public final void setSilver(int value) {
        silver = value;
    }

    public final int getBoundSilver() {
        return boundSilver;
    }

    public final void setBoundSilver(int value) {
        boundSilver = value;
    }

    public final int getCoin() {
        return coin;
    }

    public final void setCoin(int value) {
        coin = value;
    }

    public final void setBoundCoin(int value) {
        boundCoin = value;
    }

    public final int getIngots() {
        return ingot;
    }

    public final void setIngot(int value) {
        ingot = value;
    }

    public final void setBoundIngot(int value) {
        boundIngot = value;
    }

    public final int getPoints() {
        return points;
    }

    public final void setPoints(int value) {
        points = value;
    }

    public final void setNextExp(int value) {
        nextExp = value;
    }

    public final void addSpirit(int value) {
        // Adds without any floor or cap, unlike addGold.
        spirit += value;
    }

    public final void addArenaScore(int value) {
        arenaScore += value;
    }

    public final void addHonor(int value) {
        honor += value;
    }

    public final void setScore(int value) {
        score = value;
    }

    public final void setRelationBox(int value) {
        relationBox = value;
    }

    public final void setRelationMax(int value) {
        relationMax = value;
    }

    public final void setRelationValue(int value) {
        relationValue = value;
    }

    public final void setUnionRole(int value) {
        unionRole = value;
    }

    public final void setUnionId(int value) {
        unionId = value;
    }

    public final void setUnionCount(int value) {
        unionCount = value;
    }

    public final int getFreePoints() {
        return freePoints;
    }

    public final int getMaxPoints() {
        return maxPoints;
    }

    public final int getRebirthCount() {
        return rebirthCount;
    }

    public final int getPills() {
        return pills;
    }

    /**
     * The player shows a pet on the map (PetModule sets it as the role's pet).
     */
    public final boolean isPetVisible() {
        return getPetRole() != null;
    }

    public final void setPills(int value) {
        pills = value;
    }

    public final int getBonusLevel() {
        return bonusLevel;
    }

    public final int getKeywordLevel() {
        return keywordLevel;
    }

    public final int getSkillBranch() {
        return skillBranch;
    }

    public final void setGuildId(int value) {
        guildId = value;
    }

    public final int getLevelCap() {
        return levelCap;
    }

    public final short getStrength() {
        return strength;
    }

    public final void setStrength(short value) {
        strength = value;
    }

    public final short getAgility() {
        return agility;
    }

    public final void setAgility(short value) {
        agility = value;
    }

    public final short getIntellect() {
        return intellect;
    }

    public final void setIntellect(short value) {
        intellect = value;
    }

    public final short getStamina() {
        return stamina;
    }

    public final void setStamina(short value) {
        stamina = value;
    }

    public final short getVitality() {
        return vitality;
    }

    public final void setVitality(short value) {
        vitality = value;
    }

    public final void setPhysical(short value) {
        physical = value;
    }

    public final void setCritResist(short value) {
        critResist = value;
    }

    public final void setMoveSpeed(short value) {
        moveSpeed = value;
    }

    public final short getMoveSpeed() {
        return moveSpeed;
    }

    /** The free stat points (1507, the role info, and 1517, the stat-point save reply); getFreePoints reads them. */
    public final void setFreePoints(short value) {
        freePoints = value;
    }

    public final void setPkValue(short value) {
        pkValue = value;
    }

    public final short getCritical() {
        return critical;
    }

    public final short getBlockRate() {
        return blockRate;
    }

    public final short getResistRate() {
        return resistRate;
    }

    public final byte getGrade() {
        return grade;
    }

    public final byte getRoleKind() {
        return roleKind;
    }

    public final void setRoleKind(byte value) {
        roleKind = value;
    }

    public final byte getRoleSide() {
        return roleSide;
    }

    public final void setVip(boolean value) {
        vip = value;
    }

    public final void setRelationEnabled(boolean value) {
        relationEnabled = value;
    }

    public final void setPartnerName(String value) {
        partnerName = value;
    }

    public final void setFriendName(String value) {
        friendName = value;
    }

    public final void setApplicantName(String value) {
        applicantName = value;
    }

    /**
     * Id of the role targeted now, 0 when none.
     */
    public final long getTargetId() {
        return target3 == null ? 0L : target3.getCreatedAt();
    }

    /**
     * The targeted NPC, null when the target is something else.
     */
    public final ItemDef getItemDef() {
        return target3 instanceof ItemDef ? (ItemDef) target3 : null;
    }

    /**
     * Sets (on) or clears (off) the given status bits.
     */
    public final void setStateFlag(byte bits, boolean on) {
        if (on) {
            addStatusBits(bits);
        } else {
            clearStatusBits(bits);
        }
    }

    /**
     * A role that walks behind the player (a summoned helper NPC).
     */
    public final void addEntity(GameRole follower) {
        // The follower points at this role as its leader; this role keeps no list of followers.
        follower.setLeader(this);
    }

    public final void removeEntity(GameRole follower) {
        // Clears the follower's leader whatever it was, without checking that it was this role.
        follower.setLeader(null);
    }

    private int maxEnergy;
    private short walkMask;

    public final int getMaxEnergy() {
        return maxEnergy;
    }

    public final void setMaxEnergy(int value) {
        maxEnergy = value;
    }

    /**
     * Tile flags the role cannot pass; the session's stuck check tests the cells around it.
     */
    public final short getWalkMask() {
        return walkMask;
    }

    /**
     * Drops what the role had picked on the map (target, hover and selection, the nearby list),
     * for roles that were just taken off it.
     */
    public final void clearMapState() {
        // setMapTarget also detaches the listener and highlight. needsRepath and the scan tile are
        // left as they were, so a pending walk still blocks chooseNearestTarget.
        setMapTarget(null);
        hoverTarget = null;
        selectedTarget = null;
        nearbyObjects.clear();
    }
}
