/*
 * Turns numeric function ids and condition types, taken from map data, NPCs, areas and clicked
 * markup links, into client actions, server messages and Lua script runs. Loading a map with
 * onMapLoaded preloads the scripts it references into loadedScripts and runs the map's load
 * functions. onMapReady groups conditional roles by condition type in conditionRoles, and mission,
 * prop and tick callbacks re-evaluate them through onCodeTriggered. Scripts run on pooled Context2
 * states that obtainState hands out and releaseState takes back when a state reports completion
 * through onEngineEvent. Pathing keeps a target tile, an optional multi-map route and a pending
 * interaction goal in shared fields: tryMoveToPosition or moveTowardsMapPosition start it,
 * onMapSwitched and updatePathProgress advance it, and finishPathing or cancelPathing end it.
 */
package com.melbelix.map2;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.battle.BattleReplay;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.MapNode;
import com.melbelix.core.guard.GameState;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionListener;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.notice.impl.ActivityNoticeManager;
import com.melbelix.o.a.menu.ActivityPanel;
import com.melbelix.relation.RelationInfo;
import com.melbelix.relation.RelationModule;
import com.melbelix.slot.HireManager;
import com.melbelix.title.TitleManager;
import com.melbelix.net.UnionModule;
import com.melbelix.group.GroupModule;
import com.melbelix.group.RecordData;
import com.melbelix.entity.EventInfo;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.props.ConsumableProps;
import com.melbelix.props.EquipmentProps;
import com.melbelix.props.PropsBase;
import com.melbelix.props.PropsListener;
import com.melbelix.props.PropsManager;
import com.melbelix.weather.WeatherModule;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.codec.ByteCodec;
import com.alveza.engine.GameEngine;
import com.alveza.map.MapArea;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapListener2;
import com.alveza.map.MapObject;
import com.alveza.lua.compiler.LuaLoader;
import com.alveza.lua.lib.BaseLib;
import com.alveza.lua.lib.MathLib;
import com.alveza.lua.lib.StringLib;
import com.alveza.lua.lib.TableLib;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.vm.LuaFunction;
import com.alveza.message.Message2;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.ui.Component2;
import com.alveza.ui.ComponentContainer;
import com.alveza.ui.ModeManager;
import com.alveza.layout.listeners.PaintListener;
import com.alveza.o.widget.FormatView;
import com.alveza.o.widget.MarkupBuilder;
import com.alveza.o.widget.MenuBar;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.PopupPanel;
import com.alveza.o.widget.MultiTapTextField;
import com.alveza.o.widget.WrappedLabel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ListNode;
import com.alveza.util.Point2;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskQueue;
import com.alveza.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Receives mission, prop, engine, map and link-click callbacks. Many of the overridden callbacks
 * are empty, and dialog and menu results all arrive through onEngineEvent, keyed by the ids this
 * class passed when it opened them.
 */
public final class FunctionCenter implements MissionListener, PropsListener, EngineListener, MapListener2, PaintListener {

	/**
	 * Inserted into the refusal message moveTowardsMapPosition shows when hasTravelAbility is
	 * false.
	 */
	public static final String TRAVEL_ITEM_NAME = Messages.translate("FC.1");
	/**
	 * Charset loadScript hands to LuaLoader when reading script resources.
	 */
	public static String scriptCharset = "utf-8";
	/**
	 * Id parsed from the last clicked "item2:" link in drawDisabled.
	 */
	private long linkedItem2Id;
	/**
	 * The pendingTransfer fields hold the destination of case 10046 while its confirm dialog is
	 * open. onEngineEvent passes them to requestTransfer when event 55510 arrives.
	 */
	private byte pendingTransferType;
	private long pendingTransferTargetId;
	private short pendingTransferMapId;
	private short pendingTransferX;
	private short pendingTransferY;
	/**
	 * Map and tile from the last clicked "mappnt:" link, read when the map point menu reports
	 * choice 60001 or 60002.
	 */
	private short linkMapId;
	private short linkX;
	private short linkY;
	/**
	 * Built on the first mappnt click and reused afterwards, so its items are added only once.
	 */
	private MenuBar mapPointMenu;
	/**
	 * One-shot flag: refreshAfterPath restarts the action handler when it is set and then clears
	 * it.
	 */
	private boolean resumeOnArrival;
	/**
	 * Interaction goal run by stepTowardsPathGoal when a path ends. finishPathing and
	 * onMapSwitched act only while this or pathMissionId is non-zero, and a value of 0 or -1 then
	 * selects the nearest collidable ItemDef or EventInfo.
	 */
	public long pathTargetId;
	/**
	 * Mission id stepTowardsPathGoal uses to decide between handing in at the NPC and opening the
	 * NPC menu.
	 */
	public short pathMissionId;
	/**
	 * True only around moveTo calls made by this class. cancelPathing does nothing while it is
	 * set, so a cancel reached during those calls keeps the path.
	 */
	private boolean autoMoving;
	/**
	 * Map ids that need team confirmation in case 10046, read from a resource on first use. Stays
	 * null while the resource is missing, so the read is retried on each call.
	 */
	private long[] confirmMapIds;
	/**
	 * Chain of maps from MapNode.findRoute when the goal lies on another map. Null while pathing
	 * stays on one map.
	 */
	private MapNode[] route;
	/**
	 * Target tile of the current path, in cells. 0,0 means cleared, and on the last route map a
	 * negative value makes any tile count as arrival (see updatePathProgress).
	 */
	private short x;
	private short y;
	/**
	 * Item template id from the last "item1:" link, passed to setSlotToggle when itemMenu reports
	 * event 101.
	 */
	private short linkedItemId;
	/**
	 * Cap on idle Context2 states kept in statePool. releaseState drops any state that would
	 * exceed it.
	 */
	private byte maxCachedStates = 3;
	/**
	 * Index of the last area passed to fireAreaEvent.
	 */
	public int lastAreaId = 0;
	/**
	 * Target of case 10092, kept until its confirm dialog returns event 546680. Type 1 means an
	 * ItemDef id, 0 an area index and -1 unset.
	 */
	long relationTargetId = -1L;
	byte relationTargetType = -1;
	/**
	 * True while walking to x,y. Set by tryMoveToPosition and cleared on arrival or by
	 * cancelPathing.
	 */
	public boolean walkingToTarget = false;
	/**
	 * Set after moveTowardsMapPosition sends a travel request, so the next onMapSwitched runs
	 * refreshAfterPath. onEnterFailed and every onMapSwitched clear it.
	 */
	private boolean awaitingTransfer = false;
	/**
	 * Flat list of pairs: an Integer condition type followed by the ArrayBackedList of roles bound
	 * to it, rebuilt by onMapReady. Roles with types 10008, 10008 and 10016 give [10008, list of
	 * 2, 10016, list of 1].
	 */
	private ArrayBackedList conditionRoles = new ArrayBackedList();
	/**
	 * Idle Context2 states for reuse, at most maxCachedStates of them.
	 */
	private LinkedObjectList statePool;
	/**
	 * ScriptEntry objects preloaded for the current map. releaseState and findScriptById search
	 * it, and clearScriptQueue stops every entry and empties it.
	 */
	private LinkedObjectList loadedScripts;
	/**
	 * Menus for item1 and item2 links. onEngineEvent tells their events apart by which menu is the
	 * source.
	 */
	private MenuBar itemMenu;
	private MenuBar item2Menu;

	static {
		// Each call pairs a class with the type it is registered under, giving the chain
		// PlayerUnit, Hero, GameRole, MapSprite, with Monster and ItemDef also placed under
		// GameRole. The static block runs once, before any instance creates a Context2.
		Context2.registerType(com.melbelix.entity.Monster.class, com.melbelix.entity.GameRole.class);
		Context2.registerType(com.melbelix.entity.ItemDef.class, com.melbelix.entity.GameRole.class);
		Context2.registerType(com.melbelix.entity.Hero.class, com.melbelix.entity.GameRole.class);
		Context2.registerType(com.melbelix.entity.PlayerUnit.class, com.melbelix.entity.Hero.class);
		Context2.registerType(com.melbelix.entity.GameRole.class, com.alveza.map.MapSprite.class);
	}

	/**
	 * Becomes FormatView's default listener, so link clicks in formatted text reach drawDisabled.
	 * Obtaining a state and releasing it at once leaves one ready Context2 in statePool before any
	 * script runs.
	 */
	public FunctionCenter() {
		FormatView.defaultListener = this;
		this.statePool = new LinkedObjectList();
		this.loadedScripts = new LinkedObjectList();
		Context2 state = this.obtainState();
		state.removeListener(this);
		this.onScriptFinished(state);
		// The item menus carry ids 101/102 and 103/104, and onEngineEvent acts only on 101 and
		// 103.
		this.itemMenu = new MenuBar((byte) 0);
		this.itemMenu.setListener(this);
		this.itemMenu.addItem(Messages.translate("FC.2"), null, 101);
		this.itemMenu.addItem(Messages.translate("FC.3"), null, 102);
		this.item2Menu = new MenuBar((byte) 0);
		this.item2Menu.setListener(this);
		this.item2Menu.addItem(Messages.translate("FC.2"), null, 103);
		this.item2Menu.addItem(Messages.translate("FC.3"), null, 104);
	}

	/**
	 * Parses comma-separated integers into values and returns the number of complete triples.
	 * "12,30,40" fills 12, 30, 40 and returns 1, "12,30" returns 0, and six entries return 2. A
	 * blank or non-numeric entry throws NumberFormatException, and more entries than values can
	 * hold throws ArrayIndexOutOfBoundsException.
	 */
	private static int parseShortArray(String text, short[] values) {
		int count = 0;
		int start = 0;
		// The appended comma lets the last entry end at a comma like every other entry.
		String list = text.trim() + ",";

		while (true) {
			int end;
			if ((end = list.indexOf(",", start)) != -1) {
				values[count] = (short) Integer.parseInt(list.substring(start, end));
				++count;
				start = end + 1;
				continue;
			}

			return count / 3;
		}
	}

	/**
	 * The instance is owned by the game state, and this lookup never creates one.
	 */
	public static FunctionCenter getInstance() {
		return GameState.getGameState().getFunctionCenter();
	}

	public static void sendSelectTarget(long targetId) {
		Message2 msg = NetManager2.getInstance().newServerMessage(2606);
		msg.writeByte(5);
		msg.writeLong(targetId);
		msg.enqueue();
	}

	/**
	 * Unlike sendSelectTarget, this also shows a notice line in the message box after the message
	 * is queued.
	 */
	public static void sendTargetAction(long targetId, byte action) {
		Message2 msg = NetManager2.getInstance().newServerMessage(2604);
		msg.writeByte(action);
		msg.writeLong(targetId);
		msg.enqueue();
		GameState.getGameState().getMessageBox().showMessage((byte) -1, (String) null, Messages.translate("FC.76"), false);
	}

	/**
	 * Reached from the constructor and from event id 4 of a Context2. Hands the state back to the
	 * pool after a debug line.
	 */
	private void onScriptFinished(Context2 state) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("脚本运行结束").newLine();
		}

		this.releaseState(state);
	}

	/**
	 * Closes the four spans that styleItemDialogWithColor leaves open, in the order
	 * styleKeywordDialog closes its own: plain, color, font, link.
	 */
	public static void styleDefaultDialog(MarkupBuilder builder) {
		builder.appendPlainEnd();
		builder.appendColorEnd();
		builder.appendFontEnd();
		builder.appendLinkEnd();
	}

	/**
	 * Wraps text in a "keyword:" link with all its spans opened and closed here. Clicking the link
	 * sends the keyword as a chat message through drawDisabled.
	 */
	public static void styleKeywordDialog(MarkupBuilder builder, String keyword, String text) {
		builder.appendLink("keyword:" + keyword);
		builder.appendColor(16776960);
		builder.appendPlainColor(16711680);
		builder.appendFontColor(43520);
		builder.appendObject(text);
		builder.appendColorEnd();
		builder.appendFontEnd();
		builder.appendPlainEnd();
		builder.appendLinkEnd();
	}

	/**
	 * Passing quality -1 selects the fixed link color in styleItemDialogWithColor.
	 */
	public static void styleItemDialog(MarkupBuilder builder, short itemId) {
		styleItemDialogWithColor(builder, itemId, (byte) -1);
	}

	/**
	 * Opens an "item1:" link and three color spans and leaves them open for the caller's text,
	 * which styleDefaultDialog then closes. drawDisabled parses the id back out of the link on
	 * click.
	 */
	public static void styleItemDialogWithColor(MarkupBuilder builder, short itemId, byte quality) {
		builder.appendLink("item1:" + itemId);
		if (quality == -1) {
			builder.appendColorCode(16776960);
		} else {
			builder.appendColorCode(PropsBase.getColorOf(quality));
		}

		builder.appendFontColor(3407667);
		builder.appendPlainColor(65433);
	}

	/**
	 * Preloads scripts named by map objects: a GameRole's chat text and, for an ItemDef, its
	 * script name plus each alternate name whose matching cost entry is 10045. Blank names are
	 * skipped. Both type checks run for each object, so an object matching both preloads from
	 * each.
	 */
	private void scanTextItems(ArrayBackedList objects) {
		int count = objects.size();

		for (int i = 0; i < count; ++i) {
			Object item = objects.get(i);
			if (item instanceof com.melbelix.entity.GameRole) {
				String script = ((com.melbelix.entity.GameRole) item).getChatText();
				if (script != null && !script.trim().equals("")) {
					this.preloadScript(script);
				}
			}

			if (item instanceof com.melbelix.entity.ItemDef) {
				com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) item;
				String script = npc.getScriptName();
				if (script != null && !script.trim().equals("")) {
					this.preloadScript(script);
				}

				// getCosts and getAltNames are read as parallel arrays, so entry j of one pairs
				// with entry j of the other.
				short[] funcIds = npc.getCosts();
				if (funcIds != null) {
					for (int j = 0; j < funcIds.length; ++j) {
						if (funcIds[j] == 10045) {
							this.preloadScript(npc.getAltNames()[j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs one function id for a target, which may be a com.melbelix.entity.ItemDef, a MapArea or the GameMap.
	 * Most cases read arg without a null check, and several parse it without catching. Parse
	 * failures therefore propagate unless the case catches them. Unknown ids are only logged at
	 * debug level.
	 */
	private void dispatchFunction(Object target, int funcId, String arg) {
		switch (funcId) {
			// Collects ids into an array that grows by one per entry: "3,7" gives {3}, then {3,7},
			// which is shown. A blank argument throws NumberFormatException at the first parse,
			// before anything is shown.
			case 10001: {
				String list = arg.trim() + ",";
				short[] ids = null;
				int start = 0;
				int count = 0;

				while (true) {
					int end = list.indexOf(",", start);
					if (end == -1) {
						if (ids != null) {
							GameClient.getInstance().showFunctions(ids);
						}

						break;
					}

					int id = Integer.parseInt(list.substring(start, end));
					short[] grown;
					if (ids == null) {
						grown = new short[1];
					} else if (count >= ids.length) {
						grown = new short[ids.length + 1];
						System.arraycopy(ids, 0, grown, 0, ids.length);
					} else {
						grown = ids;
					}

					grown[count] = (short) id;
					start = end + 1;
					count++;
					ids = grown;
				}
				break;
			}
			case 10005: {
				// The id comes from a com.melbelix.entity.ItemDef target; any other target uses the value from
				// the player.
				long targetId = target instanceof com.melbelix.entity.ItemDef ? ((com.melbelix.entity.ItemDef) target).getCreatedAt()
						: GameSession.getInstance().getMainRole().attachFollowers();
				// An empty argument sends -1. A non-numeric one shows a notice and sends nothing.
				int value = -1;
				if (!arg.equals("")) {
					try {
						value = Integer.parseInt(arg);
					} catch (NumberFormatException e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.26"));
						break;
					}
				}

				ActivityNoticeManager.getInstance();
				Message2 msg = NetManager2.getInstance().newServerMessage(1338);
				msg.writeLong(targetId);
				msg.writeShort(value);
				msg.enqueue();
				break;
			}
			case 10006:
				GameClient.getInstance().openFunction10006();
				break;
			case 10007:
				sendPlayerCommand(arg);
				break;
			case 10008:
			case 10072:
			case 10098:
				break;
			case 10010:
				GameClient.getInstance().setLevel((byte) 0);
				break;
			case 10011:
				GameClient.getInstance().setLevel((byte) 1);
				break;
			case 10012:
				GameClient.getInstance().setAlpha((byte) 0);
				break;
			case 10013:
				// Players at or above the parsed level get a confirm dialog whose OK id 800560
				// onEngineEvent turns into requestTitleSettings. Lower players get a notice, and a
				// bad number is only printed.
				try {
					int level = Integer.parseInt(arg);
					if (GameSession.getInstance().getMainRole().getLevel() >= level) {
						ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
								Messages.translate("FC.25"),
								Messages.translate("PM.Ok"), 800560,
								Messages.translate("PM.Cancle"), 1, this);
					} else {
						ItemTooltipHelper.openOkDialog(
								Messages.translate("PM.Title"),
								Messages.translate("FC.24"));
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case 10014:
				GameClient.getInstance().setFlags((byte) 0);
				break;
			case 10015:
				GameClient.getInstance().setFlags((byte) 1);
				break;
			case 10016:
				GameClient.getInstance().clearScreen();
				break;
			case 10017:
				GameClient.getInstance().drawHud();
				break;
			case 10018:
				requestAsJunior();
				break;
			case 10019:
				requestAsSenior();
				break;
			case 10020:
				GameClient.getInstance().setWeight((byte) 1);
				break;
			case 10022:
				// A blank or a non-numeric argument ends in the same notice. Only a parsed value
				// reaches setVolume, and its break leaves the switch.
				try {
					String text = arg.trim();
					if (text.equals("")) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.6"));
					} else {
						int value = Integer.parseInt(text);
						GameClient.getInstance().setVolume(value);
						break;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.6"));
				}
				break;
			// Needs no current relation and a team of exactly two. OK returns 56510, which
			// onEngineEvent checks against a total of 50000 from getSpeed5 plus getGold. Cancel
			// returns 56511.
			case 10023:
				if (GameState.getGameState().getRelationModule().hasCurrentRelation()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.27"));
				} else {
					ArrayBackedList members = GameState.getGameState().getTeamManager().members;
					if (!members.isEmpty() && members.size() == 2) {
						ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
								Messages.translate("FC.29"),
								Messages.translate("PM.Ok"), 56510,
								Messages.translate("PM.Cancle"), 56511, this);
					} else {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.28"));
					}
				}
				break;
			case 10024:
				System.out.println("FUNID_SHOW_UNION_INFO");
				GameClient.getInstance().showUnionInfo();
				break;
			// Only options 1, 2 and 4 act. Any other number does nothing, and any exception,
			// including a bad number, is only printed.
			case 10025:
				try {
					int option = Integer.parseInt(arg.trim());
					if (option == 1) {
						GameState.getGameState().requestReturnToRoleSelect();
					} else if (option == 2) {
						GameState.getGameState().requestLogout();
					} else if (option == 4) {
						GameState.sendQuit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Unlike 10005, the parse is not caught here, so a non-numeric argument throws out of
			// dispatchFunction.
			case 10026: {
				short value = Short.parseShort(arg);
				long targetId = target instanceof com.melbelix.entity.ItemDef ? ((com.melbelix.entity.ItemDef) target).getCreatedAt()
						: GameSession.getInstance().getMainRole().attachFollowers();
				ActivityNoticeManager.getInstance();
				Message2 msg = NetManager2.getInstance().newServerMessage(1336);
				msg.writeLong(targetId);
				msg.writeShort(value);
				msg.enqueue();
				break;
			}
			case 10029:
				if (GameSession.getInstance().getMainRole().getLevel() < 10) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.10"));
				} else {
					GameClient.getInstance().setPriority((byte) 0);
				}
				break;
			case 10030:
				GameClient.getInstance().setPriority((byte) 1);
				break;
			case 10031: {
				int value = Integer.parseInt(arg.trim());
				GameState.getGameState().getTaskManager();
				Message2 msg = NetManager2.getInstance().newServerMessage(2423);
				msg.writeLong(GameSession.getInstance().getMainRole().attachFollowers());
				msg.writeShort((short) value);
				msg.enqueue();
				break;
			}
			// The argument needs three fields, each ended by a comma: "12,30,40," sends map 12 at
			// 30,40, while "12,30,40" finds no third comma and sends nothing. Only an ItemDef
			// target (type 1) or a MapArea target (type 0) goes ahead.
			case 10032:
				if (arg != null) {
					long targetId;
					int targetType;
					if (target instanceof com.melbelix.entity.ItemDef) {
						targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
						targetType = 1;
					} else {
						if (!(target instanceof MapArea)) {
							break;
						}

						targetId = ((MapArea) target).getIndex();
						targetType = 0;
					}

					int comma = arg.indexOf(",", 0);
					if (comma != -1) {
						int start = comma + 1;
						short mapId = Short.parseShort(arg.substring(0, comma));
						int comma2 = arg.indexOf(",", start);
						if (comma2 != -1) {
							short posX = Short.parseShort(arg.substring(start, comma2));
							comma2++;
							int comma3 = arg.indexOf(",", comma2);
							if (comma3 != -1) {
								short posY = Short.parseShort(arg.substring(comma2, comma3));
								Message2 msg = NetManager2.getInstance().newServerMessage(3001);
								msg.writeByte(targetType);
								msg.writeLong(targetId);
								msg.writeShort(mapId);
								msg.writeShort(posX);
								msg.writeShort(posY);
								msg.enqueue();
							}
						}
					}
				}
				break;
			case 10039:
			case 10056:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					HireManager.getInstance().requestCancel(npc.getCreatedAt());
				}
				break;
			case 10040:
				HireManager.getInstance();
				HireManager.requestRefresh();
				break;
			// A bad number shows a notice that includes the raw argument and stops. An ItemDef
			// target is checked before MapArea, so the two battle starts never both run.
			case 10044: {
				int value;
				try {
					value = Integer.parseInt(arg);
				} catch (Exception e) {
					e.printStackTrace();
					ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
							Messages.translate("FC.56") + arg,
							Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
					break;
				}

				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameState.getGameState().getUiManager().startNpcBattle(npc.getCreatedAt(), (long) value);
					break;
				}

				if (target instanceof MapArea) {
					MapArea area = (MapArea) target;
					GameState.getGameState().getUiManager().startAreaBattle((long) area.getIndex(), (long) value);
				}
				break;
			}
			case 10045:
				this.postScriptCall(arg);
				break;
			// Refused silently while the action handler is busy or auto-routing, or while the
			// player is fighting. The argument is "map,x,y", and parseShortArray must find exactly
			// one triple, which 3 to 5 entries give.
			case 10046:
				if (!GameState.getGameState().getActionHandler().isBusy()
						&& !GameState.getGameState().getActionHandler().isAutoRoute()
						&& !GameSession.getInstance().getMainRole().isFighting()) {
					short[] values = new short[9];
					if (parseShortArray(arg, values) == 1) {
						int targetType;
						long targetId;
						if (target instanceof MapArea) {
							targetId = ((MapArea) target).getIndex();
							targetType = 0;
						} else if (target instanceof com.melbelix.entity.ItemDef) {
							targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
							targetType = 1;
						} else {
							targetType = -1;
							targetId = -1L;
						}

						// Only the map id is matched against confirmMapIds. The coordinates only
						// travel with the request.
						long mapId = values[0];
						if (this.confirmMapIds == null) {
							// Loaded once per instance. A missing resource leaves the array null,
							// so the next call tries again.
							InputStream stream = ResourceManager.getInstance().getResourceStream(688513823);
							if (stream != null) {
								DataInputStream input = new DataInputStream(stream);

								try {
									int count = input.readInt();
									this.confirmMapIds = new long[count];

									for (int i = 0; i < count; ++i) {
										this.confirmMapIds[i] = input.readLong();
									}

									input.close();
								} catch (IOException e) {
								}
							}
						}

						GroupModule group = GameState.getGameState().getTeamManager();
						boolean needsConfirm = false;
						// Confirmation applies only when a team has members and the map is listed.
						// Otherwise the transfer is requested at once.
						if (group != null && this.confirmMapIds != null && group.hasMembers()) {
							for (int i = 0; i < this.confirmMapIds.length; ++i) {
								if (this.confirmMapIds[i] == mapId) {
									needsConfirm = true;
									break;
								}
							}
						}

						// The confirm dialog's OK id 55510 makes onEngineEvent replay the transfer
						// from the pending fields written just after it opens.
						if (needsConfirm) {
							ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
									Messages.translate("FC.73"),
									Messages.translate("PM.Ok"), 55510,
									Messages.translate("PM.Cancle"),
									0, this, 0, 30000);
							this.pendingTransferType = (byte) targetType;
							this.pendingTransferTargetId = targetId;
							this.pendingTransferMapId = values[0];
							this.pendingTransferX = values[1];
							this.pendingTransferY = values[2];
							break;
						}

						GameState.getGameState().requestTransfer((byte) targetType, targetId, values[0], values[1], values[2]);
					}
				}
				break;
			// Needs a current relation, a team of exactly two, and the partner in that team. A
			// mapTypeIndex of 0 picks the secondary relation, and any other value picks the
			// primary.
			case 10047:
				if (GameState.getGameState().getRelationModule().hasCurrentRelation()) {
					if (GameState.getGameState().getTeamManager().members.size() != 2) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.21"));
						break;
					}

					RelationInfo relation = RelationModule.mapTypeIndex(GameSession.getInstance().getMainRole().getRoleKind()) == 0
							? GameState.getGameState().getRelationModule().getSecondaryRelation()
							: GameState.getGameState().getRelationModule().getPrimaryRelation();
					if (GameState.getGameState().getTeamManager().findMember(relation.getUserId()) == null) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.22"));
						break;
					}

					GameState.getGameState().getRelationModule();
					RelationModule.sendQueryRecent();
				}
				break;
			case 10048:
				GameSession.runStopCallbacks();
				break;
			case 10049:
				try {
					if (Integer.parseInt(arg) == 1) {
						GameClient.getInstance().openFunction10049();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			case 10050:
				try {
					if (Integer.parseInt(arg) == 1) {
						GameClient.getInstance().openFunction10050();
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				break;
			// A team leader with members is refused. Anyone else, including a player without a
			// team, opens hiring for this NPC.
			case 10051:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					if ((GameState.getGameState().getTeamManager().hasMembers() && GameState.getGameState().getTeamManager().getLeaderId() == GameSession.getInstance().getMainRole().getUid())) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.9"));
					} else {
						HireManager.getInstance();
						HireManager.requestOpen(0L, npc.getCreatedAt());
					}
				}
				break;
			case 10052:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					HireManager.getInstance().pendingId = npc.getCreatedAt();
					GameClient.getInstance().setWeight((byte) 4);
				}
				break;
			case 10053:
				GameClient.getInstance().openFunction10053();
				break;
			case 10054:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					HireManager.getInstance().showSlotDetails(npc.getCreatedAt());
				}
				break;
			case 10055:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 26);
				}
				break;
			case 10057: {
				int value = Integer.parseInt(arg.trim());
				GameState.getGameState().getTaskManager();
				Message2 msg = NetManager2.getInstance().newServerMessage(2424);
				msg.writeLong(GameSession.getInstance().getMainRole().attachFollowers());
				msg.writeShort((short) value);
				msg.enqueue();
				break;
			}
			// The parsed value is cast to short, so it wraps outside that range: "70000" becomes
			// 4464.
			case 10058: {
				short mode = (short) Integer.parseInt(arg.trim());
				GameClient.getInstance().setMode(mode);
				break;
			}
			// Only an ItemDef target with a non-zero id sends. A bad number ends silently.
			case 10059: {
				long targetId = 0L;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
				}

				if (targetId != 0L) {
					int value;
					try {
						value = Integer.parseInt(arg);
					} catch (Exception e) {
						break;
					}

					Message2 msg = NetManager2.getInstance().newServerMessage(3218);
					msg.writeLong(targetId);
					msg.writeInt(value);
					msg.enqueue();
				}
				break;
			}
			case 10060:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 22);
				}
				break;
			case 10061:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 24);
				}
				break;
			case 10062:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 23);
				}
				break;
			case 10063:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					HireManager.getInstance().askConfirm(npc.getCreatedAt());
				}
				break;
			case 10066:
				GameClient.getInstance().openFunction10066();
				break;
			// targetType 10 marks "no usable target" and skips everything. The argument is parsed
			// only after a target is found, and the message goes out only when the player is not
			// occupied, after marking the game busy and stopping movement.
			case 10067: {
				int targetType = 10;
				long targetId = 0L;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
					targetType = 1;
				} else if (target instanceof MapArea) {
					targetId = ((MapArea) target).getIndex();
					targetType = 0;
				}

				if (targetType != 10) {
					short value = Short.parseShort(arg);
					if (!GameSession.getInstance().getMainRole().isOccupied()) {
						GameState.getGameState().setBusy(true);
						GameSession.getInstance().getMainRole().stopMoving();
						Message2 msg = NetManager2.getInstance().newServerMessage(2902);
						msg.writeByte(targetType);
						msg.writeLong(targetId);
						msg.writeShort(value);
						msg.enqueue();
					}
				}
				break;
			}
			// Same target rules as 10067, but with no argument, no occupied check and no busy
			// mark.
			case 10068: {
				int targetType = 10;
				long targetId = 0L;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
					targetType = 1;
				} else if (target instanceof MapArea) {
					targetId = ((MapArea) target).getIndex();
					targetType = 0;
				}

				if (targetType != 10) {
					Message2 msg = NetManager2.getInstance().newServerMessage(2903);
					msg.writeByte(targetType);
					msg.writeLong(targetId);
					msg.enqueue();
				}
				break;
			}
			case 10070:
				if (parseShortArray(arg, new short[9]) == 1) {
					if (target instanceof com.melbelix.entity.ItemDef) {
						((com.melbelix.entity.ItemDef) target).getCreatedAt();
						break;
					}

					GameSession.getInstance().getMainRole().attachFollowers();
				}
				break;
			case 10071:
				GameClient.getInstance().setSpeed((byte) 3);
				break;
			case 10073:
				GameClient.getInstance().setSpeed((byte) 2);
				break;
			case 10074:
				GameClient.getInstance().setSpeed((byte) 6);
				break;
			case 10075:
				GameClient.getInstance().setSpeed((byte) 4);
				break;
			case 10076:
				GameClient.getInstance().setSpeed((byte) 5);
				break;
			case 10077: {
				ActivityNoticeManager.getInstance();
				long playerId = GameSession.getInstance().getMainRole().attachFollowers();
				Message2 msg = NetManager2.getInstance().newServerMessage(1342);
				msg.writeLong(playerId);
				msg.enqueue();
				break;
			}
			// arg is "keyword,script". For "hi,a.lua", keyword "hi" is sent for a com.melbelix.entity.ItemDef
			// target and "a.lua" is posted as a script call. Either part may be empty. With no
			// comma, substring(0, -1) throws.
			case 10078: {
				int comma = arg.indexOf(",");
				String keyword = arg.substring(0, comma);
				String script = arg.substring(comma + 1, arg.length());
				if (!keyword.equals("") && target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					Message2 msg = NetManager2.getInstance().newServerMessage(2609);
					msg.writeLong(npc.getCreatedAt());
					msg.writeString(keyword);
					msg.enqueue();
				}

				if (!script.equals("")) {
					this.postScriptCall(script);
				}
				break;
			}
			// A non-numeric argument ends silently, with nothing sent.
			case 10079: {
				short value;
				try {
					value = Short.parseShort(arg);
				} catch (NumberFormatException e) {
					break;
				}

				GameState.getGameState().getFightDisplay();
				long playerId = GameSession.getInstance().getMainRole().attachFollowers();
				Message2 msg = NetManager2.getInstance().newServerMessage(4012);
				msg.writeShort(value);
				msg.writeLong(playerId);
				msg.enqueue();
				break;
			}
			// The argument is "amount,a,b,c". With amount 1200, getSpeed5 500 and getGold 600,
			// 1200 exceeds 1100, so a notice is shown and nothing is sent. Fewer than four parts
			// throws ArrayIndexOutOfBoundsException, and a target that is neither ItemDef nor
			// MapArea ends the case first.
			case 10080: {
				int targetType = 0;
				long targetId;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetType = 1;
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
				} else {
					if (!(target instanceof MapArea)) {
						break;
					}

					targetId = ((MapArea) target).getIndex();
				}

				String[] parts = splitCommaList(arg);
				int amount = Integer.parseInt(parts[0]);
				short first = Short.parseShort(parts[1]);
				short second = Short.parseShort(parts[2]);
				short third = Short.parseShort(parts[3]);
				if ((long) amount > GameSession.getInstance().getMainRole().getSpeed5()
						+ GameSession.getInstance().getMainRole().getGold()) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.74"));
					break;
				}

				// Marked busy before sending, so the player is held until something else clears
				// the flag.
				GameState.getGameState().setBusy(true);
				Message2 msg = NetManager2.getInstance().newServerMessage(2602);
				msg.writeByte(targetType);
				msg.writeLong(targetId);
				msg.writeShort(first);
				msg.writeShort(second);
				msg.writeShort(third);
				msg.writeInt(amount);
				msg.enqueue();
				break;
			}
			// Same layout as 10080, with an item template id in first place. That item must be in
			// the bag by PropsManager.findById, or a notice is shown, a debug line is logged and
			// nothing is sent.
			case 10081: {
				int targetType = 0;
				long targetId;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetType = 1;
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
				} else {
					if (!(target instanceof MapArea)) {
						break;
					}

					targetId = ((MapArea) target).getIndex();
				}

				String[] parts = splitCommaList(arg);
				short itemId = Short.parseShort(parts[0]);
				short first = Short.parseShort(parts[1]);
				short second = Short.parseShort(parts[2]);
				short third = Short.parseShort(parts[3]);
				PropsManager.getInstance();
				if (PropsManager.findById(itemId, PropsManager.getInstance().bagItems) == null) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.75"));
					if (Logger.isDebugEnabled()) {
						Logger.debug("itemtemplate is " + itemId).newLine();
					}

					break;
				}

				Message2 msg = NetManager2.getInstance().newServerMessage(2603);
				msg.writeByte(targetType);
				msg.writeLong(targetId);
				msg.writeShort(first);
				msg.writeShort(second);
				msg.writeShort(third);
				msg.writeShort(itemId);
				msg.enqueue();
				break;
			}
			case 10083:
				GameClient.getInstance().openFunction10083();
				break;
			case 10084:
				System.out.println("FUNID_SHOWUI_JOIN_UNION");
				GameClient.getInstance().showUnionInfo();
				break;
			case 10085:
				if (target instanceof com.melbelix.entity.ItemDef) {
					long targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
					Message2 msg = NetManager2.getInstance().newServerMessage(1543);
					msg.writeLong(targetId);
					msg.enqueue();
				}
				break;
			case 10086:
				GameClient.getInstance().setWeight((byte) 3);
				break;
			case 10087:
				GameState.getGameState().getRelationModule();
				RelationModule.sendQueryAllRecent();
				break;
			case 10088:
				ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
						Messages.translate("FC.7"),
						Messages.translate("PM.Ok"), 50000,
						Messages.translate("PM.Cancle"), 100, this);
				break;
			case 10089:
				GameState.getGameState().getTaskManager();
				NetManager2.getInstance().newServerMessage(2418).enqueue();
				break;
			case 10090:
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						Messages.translate("FC.8"));
				break;
			// The target is recorded before any check, so it is kept even when the player is
			// occupied and no dialog opens. Both dialogs return 546680 and differ only in text,
			// chosen by whether the player's uid equals relations.startTime or relations.endTime.
			case 10092: {
				com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
				if (player != null) {
					if (target instanceof com.melbelix.entity.ItemDef) {
						this.relationTargetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
						this.relationTargetType = 1;
					} else if (target instanceof MapArea) {
						this.relationTargetId = ((MapArea) target).getIndex();
						this.relationTargetType = 0;
					}

					if (!player.isOccupied()) {
						RelationModule relations = GameState.getGameState().getRelationModule();
						if (relations != null) {
							GameSession.getInstance().getMainRole().stopMoving();
							if (relations.startTime != player.getUid()
									&& relations.endTime != player.getUid()) {
								ItemTooltipHelper.openWindow(
										Messages.translate("PM.Title"),
										Messages.translate("FC.20"),
										Messages.translate("PM.Ok"), 546680,
										Messages.translate("PM.Cancle"), 1, this,
										1, 30000);
								break;
							}

							ItemTooltipHelper.openWindow(
									Messages.translate("PM.Title"),
									Messages.translate("FC.19"),
									Messages.translate("PM.Ok"), 546680,
									Messages.translate("PM.Cancle"), 1, this,
									1, 30000);
						}
					}
				}
				break;
			}
			// Refused with a notice unless item template 610 is in the bag.
			case 10093:
				PropsManager.getInstance();
				if (PropsManager.findById((short) 610, PropsManager.getInstance().bagItems) == null) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.23"));
					break;
				}

				GameState.getGameState().getRelationModule();
				RelationModule.sendQueryFriends();
				break;
			case 10094:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 28);
				}
				break;
			case 10095:
				if (target instanceof com.melbelix.entity.ItemDef) {
					com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) target;
					GameClient.getInstance().sendTimed(npc.getCreatedAt(), (byte) 27);
				}
				break;
			// Runs a nested ':'-separated list through dispatchFunctionList with the same target,
			// so lists can chain other function ids.
			case 10096:
				this.dispatchFunctionList(target, arg);
				break;
			// A null team module does nothing. A leader with members is refused, and anyone else
			// requests title settings.
			case 10097: {
				GroupModule group = GameState.getGameState().getTeamManager();
				if (group != null) {
					if ((group.hasMembers() && group.getLeaderId() == GameSession.getInstance().getMainRole().getUid())) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.18"));
						break;
					}

					TitleManager.getInstance();
					TitleManager.requestTitleSettings();
				}
				break;
			}
			case 10099:
				GameClient.getInstance().syncClock();
				break;
			// A null or empty argument and a non-numeric one get different notices. Only a parsed
			// short is sent.
			case 10100:
				if (arg != null && !arg.equals("")) {
					long playerId = GameSession.getInstance().getMainRole().attachFollowers();
					try {
						short value = Short.parseShort(arg);
						ActivityNoticeManager.getInstance();
						Message2 msg = NetManager2.getInstance().newServerMessage(1343);
						msg.writeLong(playerId);
						msg.writeShort(value);
						msg.enqueue();
					} catch (NumberFormatException e) {
						ItemTooltipHelper.openOkDialog(
								Messages.translate("PM.Title"),
								Messages.translate("FC.17"));
					}
				} else {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.16"));
				}
				break;
			case 10101:
				ActivityPanel.getInstance().buildMainView();
				break;
			case 10102:
				GameClient.getInstance().openFunction10102();
				break;
			case 10103:
				GameClient.getInstance().openFunction10103();
				break;
			case 10104:
				GameClient.getInstance().setAlpha((byte) 1);
				break;
			// A target that is not an ItemDef, or whose id is 0, gets a notice. The message is
			// sent only while getTaskManager returns non-null, and a bad number gets a notice
			// showing the target id.
			case 10105: {
				long targetId = 0L;
				if (target instanceof com.melbelix.entity.ItemDef) {
					targetId = ((com.melbelix.entity.ItemDef) target).getCreatedAt();
				}

				if (targetId == 0L) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.14"));
				} else {
					try {
						int value = Integer.parseInt(arg);
						if (GameState.getGameState().getTaskManager() != null) {
							Message2 msg = NetManager2.getInstance().newServerMessage(2430);
							msg.writeLong(targetId);
							msg.writeInt(value);
							msg.enqueue();
						}
					} catch (NumberFormatException e) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								"id = " + targetId
										+ Messages.translate("FC.15"));
					}
				}
				break;
			}
			case 10106:
				if (GameState.getGameState().getRelationModule() != null) {
					RelationModule.sendQueryAll();
				}
				break;
			case 10107:
				ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
						Messages.translate("FC.11"),
						Messages.translate("PM.Ok"), 66510112,
						Messages.translate("PM.Cancle"), 1, this);
				break;
			case 10108:
				NetManager2.getInstance().newServerMessage(1554).enqueue();
				break;
			// Id 0 is ignored, and a non-numeric argument throws NumberFormatException out of the
			// switch.
			case 10109: {
				long objectId = Long.parseLong(arg.trim());
				if (objectId != 0L) {
					GameState.getGameState().finishTransition().setOwner(GameState.getGameState().finishTransition().findObject(objectId));
				}
				break;
			}
			case 10110:
				applyGroupRelation();
				break;
			case 10111:
				GameState.getGameState();
				GameClient.getInstance().openFunction10111();
				break;
			case 10112:
				GameClient.getInstance().openFunction10112();
				break;
			case 10113:
				GameClient.getInstance().openFunction10113();
				break;
			case 10114:
				GameClient.getInstance().openFunction10114();
				break;
			case 10115:
				GameClient.getInstance().openFunction10115();
				break;
			case 10116:
				GameClient.getInstance().openFunction10116();
				break;
			case 10117:
				GameClient.getInstance().openFunction10117();
				break;
			case 10118:
				GameClient.getInstance().openFunction10118();
				break;
			case 10119:
				GameClient.getInstance().openFunction10119();
				break;
			case 10120:
				GameClient.getInstance().openFunction10120();
				break;
			case 10121:
				GameClient.getInstance().openFunction10121();
				break;
			case 10122:
				GameClient.getInstance().openFunction10122();
				break;
			case 10123:
				GameClient.getInstance().openFunction10123();
				break;
			// Each of these three cases parses a mission id and looks it up with
			// findCachedMission. 20981 and 20982 pass the mission to removePacket, and 20983
			// passes it to findHandler.
			case 20981: {
				short missionId = Short.parseShort(arg);
				Mission mission = GameState.getGameState().getFightDisplay().findCachedMission(missionId);
				GameClient.getInstance().removePacket(mission);
				break;
			}
			case 20982: {
				short missionId = Short.parseShort(arg);
				Mission mission = GameState.getGameState().getFightDisplay().findCachedMission(missionId);
				GameClient.getInstance().removePacket(mission);
				break;
			}
			case 20983: {
				short missionId = Short.parseShort(arg);
				Mission mission = GameState.getGameState().getFightDisplay().findCachedMission(missionId);
				GameClient.getInstance().findHandler(mission);
				break;
			}
			default:
				if (Logger.isDebugEnabled()) {
					Logger.debug("FunctionCenter.java")
							.debug(":")
							.debug("FunctionCenter")
							.debug(".")
							.debug("processFuncion")
							.debug("():")
							.debug("未知的功能ID：" + funcId
									+ ",extInfo=" + arg).newLine();
				}
				break;
		}
	}

	/**
	 * Splits list on ':' into entries of the form "id&arg" or "id". "10010:10045&a.lua" dispatches
	 * 10010 with "" and then 10045 with "a.lua". A NumberFormatException, whether from an id or
	 * from inside a dispatched case, shows an error and skips the remaining entries, while entries
	 * already run stay done.
	 */
	private void dispatchFunctionList(Object target, String list) {
		int start = 0;
		// The appended ':' closes the last entry. A list that already ends in ':' yields an empty
		// entry, which fails to parse and shows the error.
		String text = list + ":";

		while (true) {
			int end = text.indexOf(":", start);
			if (end == -1) {
				return;
			}

			String entry = text.substring(start, end);
			int amp = entry.indexOf("&");

			try {
				if (amp != -1) {
					int funcId = Integer.parseInt(entry.substring(0, amp));
					String funcArg = "";
					// "10045&" gives an empty argument instead of failing.
					if (entry.length() > amp + 1) {
						funcArg = entry.substring(amp + 1, entry.length());
					}

					this.dispatchFunction(target, funcId, funcArg);
				} else {
					this.dispatchFunction(target, Integer.parseInt(entry), "");
				}

				start = end + 1;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						"菜单功能项出错！");
				return;
			}
		}
	}

	/**
	 * Scans the bag for a ConsumableProps of the given type. Other prop kinds are skipped, and a
	 * null bag gives false.
	 */
	public static boolean hasItemType(byte type) {
		boolean found = false;
		PropsBase[] props = PropsManager.getInstance().bagItems;
		if (props != null) {
			for (int i = 0; i < props.length; ++i) {
				PropsBase prop = props[i];
				if (prop instanceof ConsumableProps
						&& ((ConsumableProps) prop).getType() == type) {
					return true;
				}
			}

			return found;
		}

		return found;
	}

	/**
	 * True only when the component is showing and its ancestor directly under the root container
	 * is a modal PopupPanel. drawDisabled passes the result to setTopLevel on the link menus.
	 */
	private static boolean isTopLevelMenuActive(Component2 component) {
		if (component.isShowing()) {
			ComponentContainer root = ModeManager.getRootContainer();
			Component2 current;
			for (current = component; current.getParent() != root; current = current.getParent()) {
			}

			return current instanceof PopupPanel
					? ((PopupPanel) current).isModal()
					: false;
		} else {
			return false;
		}
	}

	/**
	 * The resource id is the hashCode of "scripts\\" plus name. findScriptById callers build the
	 * same string, so entries are matched by this id. Returns null when the resource is missing or
	 * LuaLoader throws IOException. A new entry starts not running and with no state.
	 */
	public static ScriptEntry loadScript(String name) {
		String path = "scripts\\" + name;
		int scriptId = path.hashCode();

		InputStream stream = ResourceManager.getInstance().getResourceStream(scriptId);
		if (stream != null) {
			try {
				ScriptEntry entry = new ScriptEntry();
				LuaFunction function = LuaLoader.load(stream,
						scriptCharset, "lua:" + name,
						null);
				entry.id = scriptId;
				entry.function = function;
				entry.running = false;
				if (Logger.isDebugEnabled()) {
					Logger.debug("加载脚本：" + path).newLine();
				}

				return entry;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (Logger.isDebugEnabled()) {
			Logger.debug("无法找到脚本文件：" + path).newLine();
		}

		return null;
	}

	public static void sendSimpleCommand(byte command) {
		Message2 msg = NetManager2.getInstance().newServerMessage(2605);
		msg.writeByte(command);
		msg.enqueue();
	}

	public static void sendPanelOpen(int panelId) {
		Message2 msg = NetManager2.getInstance().newServerMessage(2910);
		msg.writeInt(panelId);
		msg.enqueue();
	}

	/**
	 * Detaches the state from the first loaded entry that holds it, marking that entry idle, then
	 * removes this listener. The state is pooled only while fewer than maxCachedStates are pooled:
	 * with 3 already pooled, a fourth release keeps nothing.
	 */
	private void releaseState(Context2 state) {
		ScriptEntry owner = null;

		ListNode head = this.loadedScripts.getSentinel();
		for (ListNode node = head.getNext(); node != head; node = node.getNext()) {
			ScriptEntry entry = (ScriptEntry) node.getValue();
			if (entry.state == state) {
				owner = entry;
				break;
			}
		}

		if (owner != null) {
			owner.running = false;
			owner.state = null;
		}

		state.removeListener(this);
		if (this.statePool.size() < this.maxCachedStates) {
			this.statePool.push(state);
			if (Logger.isDebugEnabled()) {
				Logger.debug("将LuaState缓存").newLine();
			}
		}
	}

	public static void sendPanelClose(int panelId) {
		Message2 msg = NetManager2.getInstance().newServerMessage(2911);
		msg.writeInt(panelId);
		msg.enqueue();
	}

	/**
	 * Steps over conditionRoles two slots at a time, type then role list. For a matching type it
	 * calls reapplyMove on each GameRole whose getMapId still equals that type.
	 */
	private void refreshConditionRoles(short conditionType) {
		int count = this.conditionRoles.size();

		for (int i = 0; i < count; i += 2) {
			if (((Integer) this.conditionRoles.get(i)).shortValue() == conditionType) {
				ArrayBackedList roles = (ArrayBackedList) this.conditionRoles.get(i + 1);
				int roleCount = roles.size();

				for (int j = 0; j < roleCount; ++j) {
					MapObject object = (MapObject) roles.get(j);
					if (object instanceof com.melbelix.entity.GameRole) {
						com.melbelix.entity.GameRole role = (com.melbelix.entity.GameRole) object;
						if (role.hasMap() && role.getMapId() == conditionType) {
							role.reapplyMove();
						}
					}
				}
			}
		}
	}

	/**
	 * Finds the current map in route and walks toward either the link point to the next map or, on
	 * the last map, the stored x,y. With route 5, 8, 12 and current map 8, the player heads to map
	 * 8's link to 12. A missing link posts a message and stops without moving, and a map not on
	 * the route only logs a warning.
	 */
	private void moveAlongRoute(int currentMapId) {
		if (this.route != null) {
			for (int i = 0; i < this.route.length; ++i) {
				MapNode node = this.route[i];
				if (node.id == currentMapId) {
					int targetX;
					int targetY;
					if (i != this.route.length - 1) {
						MapNode next = this.route[i + 1];
						Point2 exit = node.getLink(next.id);
						if (exit == null) {
							EventEngine.getInstance()
									.postSecondaryMessage(
											Messages.translate("FC.62")
													+ currentMapId
													+ Messages.translate("FC.63")
													+ next.id
													+ Messages.translate("FC.64"),
											null);
							return;
						}

						targetX = exit.xCoord;
						targetY = exit.yCoord;
					} else {
						targetX = this.x;
						targetY = this.y;
					}

					// autoMoving keeps cancelPathing from dropping the route during this moveTo,
					// and finally resets it even if moveTo throws.
					try {
						this.autoMoving = true;
						GameSession.getInstance().getMainRole().moveTo(targetX, targetY);
						GameState.getGameState().getMessageBox()
								.showMessage((byte) -1, (String) null,
										Messages.translate("FC.65"),
										false);
					} finally {
						this.autoMoving = false;
					}

					return;
				}
			}

			if (Logger.isWarnEnabled()) {
				Logger.warn("当前地图["
						+ currentMapId
						+ "]不在世界寻路路径中。")
						.newLine();
			}
		} else if (Logger.isWarnEnabled()) {
			Logger.warn("没有世界地图路径").newLine();
		}
	}

	/**
	 * Parses up to two comma entries into a short and a byte. "5,1" sends 5 and 1, and "5" sends 5
	 * and 0. A third entry overflows values and throws ArrayIndexOutOfBoundsException before
	 * anything is sent. The byte cast wraps, so "5,300" sends 44.
	 */
	private static void sendPlayerCommand(String arg) {
		String list = arg.trim() + ",";
		short[] values = new short[2];
		int count = 0;
		int start = 0;

		while (true) {
			int end = list.indexOf(",", start);
			if (end == -1) {
				if (count <= 2) {
					GameState.getGameState().getFightDisplay();
					long playerId = GameSession.getInstance().getMainRole().attachFollowers();
					short first = values[0];
					byte second = (byte) values[1];
					Message2 msg = NetManager2.getInstance().newServerMessage(2611);
					msg.writeLong(playerId);
					msg.writeShort(first);
					msg.writeByte(second);
					msg.enqueue();
				}

				return;
			}

			values[count] = (short) Integer.parseInt(list.substring(start, end));
			count++;
			start = end + 1;
		}
	}

	/**
	 * Adds each loaded entry without checking for duplicates, so the same name preloaded twice is
	 * listed twice and findScriptById returns the earlier one.
	 */
	private ScriptEntry preloadScript(String name) {
		ScriptEntry entry = loadScript(name);
		if (entry != null) {
			this.loadedScripts.addLast(entry);
		}

		return entry;
	}

	/**
	 * Keeps empty fields: "a,,b" gives three parts with an empty middle, text without commas gives
	 * one part, and null gives null.
	 */
	private static String[] splitCommaList(String text) {
		if (text != null) {
			int start = 0;
			ArrayBackedList parts = new ArrayBackedList();

			while (true) {
				int end = text.indexOf(",", start);
				if (end == -1) {
					parts.addLast(text.substring(start));
					String[] result = new String[parts.size()];
					parts.toArray(result);
					return result;
				}

				parts.addLast(text.substring(start, end));
				start = end + 1;
			}
		} else {
			return null;
		}
	}

	private static void sendChatText(String keyword) {
		Message2 msg = NetManager2.getInstance().newServerMessage(1598);
		msg.writeString(keyword);
		msg.enqueue();
	}

	/**
	 * Travel is allowed while the union module has time left, or when a consumable of type 29 or
	 * 44 is in the bag.
	 */
	public static boolean hasTravelAbility() {
		return GameState.getGameState().getUnionManager().hasTimeLeft()
				|| hasItemType((byte) 29)
				|| hasItemType((byte) 44);
	}

	public static void sendOpenMainPanel() {
		NetManager2.getInstance().newServerMessage(2906).enqueue();
	}

	public static void sendCloseMainPanel() {
		NetManager2.getInstance().newServerMessage(2909).enqueue();
	}

	/**
	 * Checks in order that the team and relation modules exist, that the player leads a team with
	 * members and at most two in it, and that the other member is below the player's level, is a
	 * contact and the team is not busy. The first failed check shows its notice and returns.
	 */
	private static void applyGroupRelation() {
		GroupModule group = GameState.getGameState().getTeamManager();
		if (group == null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					Messages.translate("FC.30"));
		} else {
			RelationModule relations = GameState.getGameState().getRelationModule();
			if (relations == null) {
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						Messages.translate("FC.31"));
			} else if (!(group.hasMembers() && group.getLeaderId() == GameSession.getInstance().getMainRole().getUid())) {
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						Messages.translate("FC.32"));
			} else {
				ArrayBackedList members = group.members;
				if (members != null && !members.isEmpty()) {
					int count = members.size();
					if (count > 2) {
						ItemTooltipHelper.openOkDialog(
								Messages.translate("PM.Title"),
								Messages.translate("FC.33"));
					} else {
						for (int i = 0; i < count; ++i) {
							RecordData member = (RecordData) members.get(i);
							if (member.getId() != GameSession.getInstance().getMainRole().getUid()) {
								if (member.getLevel() == GameSession.getInstance().getMainRole().getLevel()) {
									ItemTooltipHelper.openOkDialog(
											Messages.translate("PM.Title"),
											Messages.translate("FC.34"));
									return;
								}

								if (member.getLevel() > GameSession.getInstance().getMainRole().getLevel()) {
									ItemTooltipHelper.openOkDialog(
											Messages.translate("PM.Title"),
											Messages.translate("FC.35"));
									return;
								}

								if (relations.findContactById(member.getId()) == null) {
									ItemTooltipHelper.openOkDialog(
											Messages.translate("PM.Title"),
											Messages.translate("FC.36"));
									return;
								}

								if (group.isBusy()) {
									ItemTooltipHelper.openOkDialog(
											Messages.translate("PM.Title"),
											Messages.translate("FC.37"));
									return;
								}


								RelationInfo relation = relations.findContactById(member.getId());
								if (relation == null) {
									ItemTooltipHelper.openOkDialog(
											Messages.translate("PM.Title"),
											member.getName() + Messages.translate("FC.39"));
									return;
								}

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Refuses when the current relation partner is in the team, when the player is below level 30,
	 * or when the team is empty or has more than two. Every other member must be found by
	 * GameSession, be at least level 10 and report isOccupied, or a notice is shown. Only then
	 * does clearRelationState run.
	 */
	private static void requestAsSenior() {
		RelationInfo current = GameState.getGameState().getRelationModule().getCurrentRelation();
		if (current != null && GameState.getGameState().getTeamManager().findMember(current.getUserId()) != null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					Messages.translate("FC.40"));
		} else if (GameSession.getInstance().getMainRole().getLevel() < 30) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.41"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else if (GameState.getGameState().getTeamManager().members.isEmpty()) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.42"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else if (GameState.getGameState().getTeamManager().members.size() > 2) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.43"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else {
			ArrayBackedList members = GameState.getGameState().getTeamManager().members;
			if (members != null) {
				int count = members.size();

				for (int i = 0; i < count; ++i) {
					RecordData member = (RecordData) members.get(i);
					if (member.getId() != GameSession.getInstance().getMainRole().getUid()) {
						com.melbelix.entity.Hero hero = GameSession.getInstance().findRoleById(member.getId());
						if (hero == null) {
							ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
									Messages.translate("FC.47"),
									Messages.translate("PM.Ok"), 0,
									(EngineListener) null, true);
							return;
						}

						if (hero.getLevel() < 10) {
							ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
									Messages.translate("FC.45"),
									Messages.translate("PM.Ok"), 0,
									(EngineListener) null, true);
							return;
						}

						if (!hero.isOccupied()) {
							ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
									Messages.translate("FC.46"));
							return;
						}
					}
				}

				GameState.getGameState().getRelationModule();
				RelationModule.clearRelationState();
				return;
			}

			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.44"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		}
	}

	/**
	 * Mirror of requestAsSenior with the levels reversed. The player needs level 10 and must lead
	 * a team with members, while the other member needs level 30.
	 */
	private static void requestAsJunior() {
		RelationInfo current = GameState.getGameState().getRelationModule().getCurrentRelation();
		if (current != null && GameState.getGameState().getTeamManager().findMember(current.getUserId()) != null) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					Messages.translate("FC.48"));
		} else if (GameSession.getInstance().getMainRole().getLevel() < 10) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.49"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else if (!(GameState.getGameState().getTeamManager().hasMembers() && GameState.getGameState().getTeamManager().getLeaderId() == GameSession.getInstance().getMainRole().getUid())) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.50"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else if (GameState.getGameState().getTeamManager().members.size() > 2) {
			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.51"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		} else {
			ArrayBackedList members = GameState.getGameState().getTeamManager().members;
			if (members != null) {
				int count = members.size();

				for (int i = 0; i < count; ++i) {
					RecordData member = (RecordData) members.get(i);
					if (member.getId() != GameSession.getInstance().getMainRole().getUid()) {
						com.melbelix.entity.Hero hero = GameSession.getInstance().findRoleById(member.getId());
						if (hero == null) {
							ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
									Messages.translate("FC.55"),
									Messages.translate("PM.Ok"), 0,
									(EngineListener) null, true);
							return;
						}

						if (hero.getLevel() < 30) {
							ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
									Messages.translate("FC.53"),
									Messages.translate("PM.Ok"), 0,
									(EngineListener) null, true);
							return;
						}

						if (!hero.isOccupied()) {
							ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
									Messages.translate("FC.54"));
							return;
						}
					}
				}

				GameState.getGameState().getRelationModule();
				RelationModule.clearRelationState();
				return;
			}

			ItemTooltipHelper.openWindow(Messages.translate("PM.Title"),
					Messages.translate("FC.52"),
					Messages.translate("PM.Ok"), 0, (EngineListener) null, true);
		}
	}

	private void resetPathGoal() {
		this.pathTargetId = 0L;
		this.pathMissionId = 0;
	}

	/**
	 * Runs the interaction goal, if one is pending, before clearing it, then restarts the action
	 * handler when resumeOnArrival asks for that.
	 */
	private void finishPathing() {
		if (this.pathMissionId != 0 || this.pathTargetId != 0L) {
			this.stepTowardsPathGoal();
			this.pathTargetId = 0L;
			this.pathMissionId = 0;
		}

		this.refreshAfterPath();
	}

	private void refreshAfterPath() {
		if (this.resumeOnArrival) {
			GameState.getGameState().getActionHandler().start();
			this.resumeOnArrival = false;
		}
	}

	/**
	 * Does nothing during battle. A path target of 0 or -1 means the first collidable com.melbelix.entity.ItemDef
	 * or EventInfo in the 3×3 tiles around the player. Interaction needs at most 3 whole tiles on
	 * each axis. With 16-pixel tiles, a 50-pixel gap gives 3 tiles and interacts, while 64 pixels
	 * gives 4 and does not.
	 */
	private void stepTowardsPathGoal() {
		if (!GameState.getGameState().getUiManager().isStarted()) {
			com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
			MapData map = GameState.getGameState().finishTransition().getMapData();
			if (map != null) {
				MapObject found;
				if (this.pathTargetId == -1L || this.pathTargetId == 0L) {
					int tileX = player.getX() / map.getCellWidth();
					int tileY = player.getY() / map.getCellHeight();
					ArrayBackedList nearby = new ArrayBackedList();
					GameState.getGameState().finishTransition().collectEntities(tileX - 1, tileY - 1, 3, 3, nearby);
					int count = nearby.size();
					int i = 0;

					while (true) {
						if (i >= count) {
							found = null;
							break;
						}

						found = (MapObject) nearby.get(i);
						if (found.isCollidable() && (found instanceof com.melbelix.entity.ItemDef
								|| found instanceof EventInfo)) {
							break;
						}

						i++;
					}
				} else {
					found = map.findObject(this.pathTargetId);
				}

				if (found != null && found.isCollidable()) {
					if (found instanceof com.melbelix.entity.ItemDef) {
						com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) found;
						// The NPC becomes the selected target even when it is too far away to
						// interact with.
						player.selectTarget(npc);
						int distanceX = StreamUtil.abs(player.getX() - npc.getX());
						int distanceY = StreamUtil.abs(player.getY() - npc.getY());
						int tilesX = distanceX / map.getCellWidth();
						int tilesY = distanceY / map.getCellHeight();
						if (tilesX <= 3 && tilesY <= 3) {
							Mission mission = GameState.getGameState().getFightDisplay().findAcceptedMission(this.pathMissionId);
							if (mission != null) {
								// A completed mission hands in only at the NPC whose id equals the
								// mission's endTime. Every other case opens the NPC menu through
								// addItemDef.
								if (mission.isCompleted() && mission.endTime == this.pathTargetId) {
									if (Logger.isDebugEnabled()) {
										Logger.debug("寻路完成，显示交任务菜单").newLine();
									}

									GameClient.getInstance().removePacket(mission);
								} else {
									GameClient.getInstance().addItemDef(npc);
								}
							} else {
								GameClient.getInstance().addItemDef(npc);
							}
						}
					} else if (found instanceof EventInfo) {
						EventInfo event = (EventInfo) found;
						GameClient.getInstance().addOverlay(event);
					}
				}
			}
		}
	}

	/**
	 * Linear search by the hash id loadScript assigns. Only entries in loadedScripts can be found.
	 */
	protected final ScriptEntry findScriptById(int scriptId) {
		ListNode head = this.loadedScripts.getSentinel();
		for (ListNode node = head.getNext(); node != head; node = node.getNext()) {
			ScriptEntry entry = (ScriptEntry) node.getValue();
			if (entry.id == scriptId) {
				return entry;
			}
		}

		return null;
	}

	@Override
	public final void onScroll(int dx, int dy) {
	}

	@Override
	public final void onRecordUpdated(Mission mission) {
		// Mission changes can flip conditions 10008 and 10009, so roles bound to them are
		// refreshed.
		this.onCodeTriggered((short) 10008);
		this.onCodeTriggered((short) 10009);
	}

	@Override
	public final void onStepUpdate(Mission mission, MissionStep step) {
	}

	@Override
	public final void onMissionMessage(Mission mission, String message) {
	}

	@Override
	public final void onRankListLoaded(PropsBase prop) {
		// Condition 10016 checks item counts, so it is refreshed when this callback fires.
		this.onCodeTriggered((short) 10016);
	}

	@Override
	public final void onPropUseResult(PropsBase prop, short code, int value) {
	}

	/**
	 * An NPC with id 0 is refused with a notice. Otherwise the function runs with the NPC as
	 * target.
	 */
	public final void runMenuAction(com.melbelix.entity.ItemDef npc, int funcId, String arg) {
		if (npc.getCreatedAt() == 0L) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					"/:11我居然沒有ID，求ID！");
		} else {
			this.dispatchFunction(npc, funcId, arg);
		}
	}

	/**
	 * Binds the function to the new state's globals and records that state on the entry, so
	 * releaseState and stopScriptByName can find it. The state comes back when it reports event 4
	 * or 5 to onEngineEvent.
	 */
	public final void runScript(ScriptEntry entry, Object[] args) {
		Context2 state = this.obtainState();
		entry.function.env = state.getGlobals();
		entry.running = true;
		entry.state = state;
		state.call(entry.function, args);
	}

	@Override
	public final void onAreaAdded(MapArea area) {
	}

	/**
	 * Area index 0 is refused. Otherwise the index is remembered in lastAreaId before the function
	 * runs with the area as target.
	 */
	public final void fireAreaEvent(MapArea area, int funcId, String arg) {
		if (area.getIndex() == 0) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"), "这个区域居然没有ID！");
		} else {
			if (area != null) {
				this.lastAreaId = area.getIndex();
			}

			this.dispatchFunction(area, funcId, arg);
		}
	}

	/**
	 * Runs the map's action functions from last to first with the map as target. actionFuncArgs is
	 * indexed in step with actionFuncIds.
	 */
	public final void onMapLeaving(MapData map) {
		if (map != null) {
			ActivityNoticePacket gameMap = (ActivityNoticePacket) map;
			short[] funcIds = gameMap.actionFuncIds;

			for (int i = funcIds.length - 1; i >= 0; --i) {
				this.dispatchFunction(gameMap, funcIds[i], gameMap.actionFuncArgs[i]);
			}
		}
	}

	@Override
	public final void onTileChanged(MapDriver driver, MapData map) {
	}

	@Override
	public final void drawNormal(FormatView view, int posX, int posY, String link) {
	}

	/**
	 * Queues the call on the game task queue, so it runs later rather than inside the current
	 * dispatch.
	 */
	public final void postScriptCall(String name) {
		CallFunctionTask task = new CallFunctionTask(this, name);
		TaskQueue.getGameQueue().submit(task);
	}

	@Override
	public final void onPropText(String text, byte type) {
	}

	@Override
	public final void onEquipmentBound(String text, EquipmentProps equipment, byte type) {
	}

	public final void postScriptWithArgs(String name, Object[] args) {
		ScriptRunTask task = new ScriptRunTask(this, name, args);
		TaskQueue.getGameQueue().submit(task);
	}

	@Override
	public final void onPropCode(short code) {
	}

	@Override
	public final void onPropNotice(boolean success, String message) {
	}

	/**
	 * Routes by source first: completion events from a Context2, then the two item menus, then
	 * every other dialog or menu id. Each id below pairs with a dialog opened elsewhere in this
	 * class, which stored its context in fields first.
	 */
	@Override
	public final boolean onEngineEvent(Object source, int eventId) {
		if (source instanceof Context2) {
			if (eventId == 4) {
				this.onScriptFinished((Context2) source);
			} else if (eventId == 5) {
				Context2 state = (Context2) source;
				if (Logger.isDebugEnabled()) {
					Logger.debug("脚本运行中止").newLine();
				}

				this.releaseState(state);
			}
		} else if (source == this.itemMenu) {
			// 101 toggles the slot of the item from the last item1 link, using the menu's current
			// selection.
			if (eventId == 101) {
				PropsManager.getInstance().setSlotToggle(this.linkedItemId, this.itemMenu.getSelection());
			}
		} else if (source == this.item2Menu) {
			if (eventId == 103) {
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						Messages.translate("FC.4"));
			}
		} else {
			// 546680 comes from either dialog of case 10092 and sends the target that case
			// recorded.
			if (eventId == 546680) {
				GameState.getGameState().getRelationModule();
				RelationModule.sendStatusUpdate(this.relationTargetType, this.relationTargetId);
				return true;
			}

			// 109 resumes movement only when the player's move speed is positive. An active route
			// continues on the current map, and otherwise a single-map walk re-issues moveTo
			// unless the target is 0,0.
			if (eventId == 109) {
				if (GameSession.getInstance().getMainRole().getMoveSpeed() > 0) {
					if (this.route != null) {
						this.moveAlongRoute(GameState.getGameState().finishTransition().getMapData().getMapId());
						return false;
					}

					if (this.walkingToTarget && (this.x != 0 || this.y != 0)) {
						try {
							this.autoMoving = true;
							GameSession.getInstance().getMainRole().moveTo(this.x, this.y);
						} finally {
							this.autoMoving = false;
						}
					}
				}

				return false;
			}

			if (eventId == 50000) {
				GameState.getGameState().getTaskManager();
				NetManager2.getInstance().newServerMessage(2411).enqueue();
				return true;
			}

			// 55510 confirms case 10046 and replays the transfer it stored.
			if (eventId == 55510) {
				GameState.getGameState().requestTransfer(this.pendingTransferType, this.pendingTransferTargetId,
						this.pendingTransferMapId, this.pendingTransferX, this.pendingTransferY);
			} else {
				// 56510 comes from case 10023 and needs getSpeed5 plus getGold to reach 50000. A
				// total of 49999 shows a notice instead of the query.
				if (eventId == 56510) {
					if ((long) GameSession.getInstance().getMainRole().getSpeed5()
							+ GameSession.getInstance().getMainRole().getGold() < 50000L) {
						ItemTooltipHelper.openOkDialog(
								Messages.translate("PM.Title"),
								Messages.translate("FC.5"));
						return true;
					}

					GameState.getGameState().getRelationModule();
					RelationModule.sendQueryGuests();
					return true;
				}

				if (eventId == 56511) {
					return true;
				}

				// 60001 and 60002 are the map point menu's two choices. Both use the coordinates
				// drawDisabled stored: the first goes through server travel, the second through
				// local pathing.
				if (eventId == 60001) {
					this.moveTowardsPosition(this.linkMapId, this.linkX, this.linkY);
					return true;
				}

				if (eventId == 60002) {
					this.tryMoveToPosition(this.linkMapId, this.linkX, this.linkY);
					return true;
				}

				if (eventId == 800560) {
					TitleManager.getInstance();
					TitleManager.requestTitleSettings();
				} else {
					// Walks up from the source to the enclosing OptionDialog and sends, as message
					// 1549, the text of the first child of its body, read as a MultiTapTextField.
					if (eventId == 60008) {
						Component2 component;
						for (component = (Component2) source; component != null
								&& !(component instanceof OptionDialog); component = component.getParent()) {
						}

						String text = ((MultiTapTextField) ((OptionDialog) component).getBody().getChild(0)).getText();
						Message2 msg = NetManager2.getInstance().newServerMessage(1549);
						msg.writeString(text);
						msg.enqueue();
						return true;
					}

					if (eventId == 60008) {
						return true;
					}

					// 66510112 confirms case 10107. It clears the recent list only when the
					// relation module exists.
					if (eventId == 66510112) {
						RelationModule relations = GameState.getGameState().getRelationModule();
						if (relations != null) {
							relations.sendClearRecent();
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Evaluates one condition type for the player. role is read only by the hire checks 10020 to
	 * 10023. Unknown types throw RuntimeException, and several cases parse arg without catching.
	 * The composite types 10031 and 10032 absorb those exceptions for their parts.
	 */
	public final boolean checkCondition(short type, String arg, com.melbelix.entity.GameRole role) {
		boolean result;
		check: switch (type) {
			case 0:
				result = true;
				break;
			// arg is a comma list of sides, so "0,2" passes for side 0 or side 2. 10001 below is
			// the exact inverse.
			case 10000: {
				String[] factions = StreamUtil.split(arg, ',');
				byte faction = GameSession.getInstance().getMainRole().getRoleSide();
				for (int i = 0; i < factions.length; ++i) {
					if (faction == Integer.parseInt(factions[i])) {
						result = true;
						break check;
					}
				}

				result = false;
				break;
			}
			case 10001: {
				String[] factions = StreamUtil.split(arg, ',');
				byte faction = GameSession.getInstance().getMainRole().getRoleSide();
				for (int i = 0; i < factions.length; ++i) {
					if (faction == Integer.parseInt(factions[i])) {
						result = false;
						break check;
					}
				}

				result = true;
				break;
			}
			// The level and HP bounds of 10002 to 10005 are inclusive. A non-numeric argument
			// gives false instead of throwing.
			case 10002:
				try {
					int level = Integer.parseInt(arg);
					if (GameSession.getInstance().getMainRole().getLevel() >= level) {
						result = true;
						break;
					}
				} catch (RuntimeException e) {
				}

				result = false;
				break;
			case 10003:
				try {
					int level = Integer.parseInt(arg);
					if (GameSession.getInstance().getMainRole().getLevel() <= level) {
						result = true;
						break;
					}
				} catch (RuntimeException e) {
				}

				result = false;
				break;
			case 10004:
				try {
					int hp = Integer.parseInt(arg);
					if (GameSession.getInstance().getMainRole().getCurrentHp() >= hp) {
						result = true;
						break;
					}
				} catch (RuntimeException e) {
				}

				result = false;
				break;
			case 10005:
				try {
					int hp = Integer.parseInt(arg);
					if (GameSession.getInstance().getMainRole().getCurrentHp() <= hp) {
						result = true;
						break;
					}
				} catch (RuntimeException e) {
				}

				result = false;
				break;
			// 10008 passes for an accepted mission that is not yet completed. 10009 passes only
			// when the mission is not among the accepted ones.
			case 10008: {
				short missionId = Short.parseShort(arg);
				Mission mission = GameState.getGameState().getFightDisplay().findAcceptedMission(missionId);
				result = mission != null && !mission.isCompleted();
				break;
			}
			case 10009: {
				short missionId = Short.parseShort(arg);
				result = GameState.getGameState().getFightDisplay().findAcceptedMission(missionId) == null;
				break;
			}
			case 10010:
				result = false;
				break;
			case 10011:
				result = false;
				break;
			case 10012:
				result = GameState.getGameState().getRelationModule().getRequests().isEmpty();
				break;
			case 10013:
				result = GameState.getGameState().getRelationModule().getFriends().isEmpty();
				break;
			case 10014:
				result = GameState.getGameState().getRelationModule().hasCurrentRelation();
				break;
			case 10015:
				result = !GameState.getGameState().getRelationModule().hasCurrentRelation();
				break;
			case 10016: {
				short itemId = Short.parseShort(arg);
				result = PropsManager.getInstance().countItemsById(itemId) > 0;
				break;
			}
			case 10017:
				result = GameSession.getInstance().getMainRole().hireEnabled;
				break;
			case 10018:
				result = !GameSession.getInstance().getMainRole().hireEnabled;
				break;
			case 10019:
				result = HireManager.getInstance().isActive();
				break;
			case 10020:
				result = HireManager.getInstance().isActive()
						&& HireManager.getInstance().isHired(role.getCreatedAt());
				break;
			case 10021:
				result = HireManager.getInstance().isActive()
						&& HireManager.getInstance().isPending(role.getCreatedAt());
				break;
			case 10022:
				result = HireManager.getInstance().isActive()
						&& !HireManager.getInstance().isHired(role.getCreatedAt())
						&& !HireManager.getInstance().isPending(role.getCreatedAt());
				break;
			case 10023:
				result = !HireManager.getInstance().isActive()
						&& !HireManager.getInstance().isHired(role.getCreatedAt());
				break;
			case 10024:
				result = GameSession.getInstance().getMainRole().hireEnabled
						&& !HireManager.getInstance().isActive();
				break;
			// Maps the argument to stored positions: 1 to 1, 2 to 3, 3 to 5, and 4 to either 1 or
			// 3. Any other argument throws.
			case 10025: {
				int position = Integer.parseInt(arg);
				UnionModule union = GameState.getGameState().getTaskManager();
				if (position == 1) {
					result = union.position == 1;
					break;
				}

				if (position == 2) {
					result = union.position == 3;
					break;
				}

				if (position == 3) {
					result = union.position == 5;
					break;
				}

				if (position == 3) {
					result = union.position == 5;
					break;
				}

				if (position != 4) {
					throw new RuntimeException("未知的职位:" + position);
				}

				result = union.position == 1 || union.position == 3;
				break;
			}
			// arg is "day#hour#minute~day#hour#minute", and a blank field takes the current value.
			// On day 40 at 9:30, "#8#0~#20#0" gives from 58080, to 58800 and now 58170, so it
			// passes. Fewer than two ranges or three fields throws ArrayIndexOutOfBoundsException,
			// and a non-numeric or negative field gives false.
			case 10027: {
				GameSession.getInstance().updateClock();
				String[] ranges = StreamUtil.split(arg, '~');
				int[][] times = new int[ranges.length][];

				for (int i = 0; i < ranges.length; ++i) {
					String[] parts = StreamUtil.split(ranges[i], '#');
					times[i] = new int[parts.length];

					for (int j = 0; j < parts.length; ++j) {
						String part = parts[j];
						if (part.trim().length() == 0) {
							if (j == 0) {
								times[i][j] = GameSession.getInstance().getDay(false);
								continue;
							}

							if (j == 1) {
								times[i][j] = GameSession.getInstance().getHour(false);
								continue;
							}

							if (j == 2) {
								times[i][j] = GameSession.getInstance().getMinute(false);
								continue;
							}
						}

						// result is preset to false so that the labelled break out of a failed
						// parse returns false.
						result = false;

						try {
							times[i][j] = Integer.parseInt(part);
						} catch (RuntimeException e) {
							break check;
						}

						if (times[i][j] < 0) {
							result = false;
							break check;
						}
					}
				}

				int now = GameSession.getInstance().getDay(false) * 24 * 60
						+ GameSession.getInstance().getHour(false) * 60
						+ GameSession.getInstance().getMinute(false);
				int from = times[0][0] * 24 * 60 + times[0][1] * 60 + times[0][2];
				int to = times[1][0] * 24 * 60 + times[1][1] * 60 + times[1][2];
				result = now >= from && now <= to;
				break;
			}
			case 10028:
				result = true;
				break;
			// Same format, but the first field is a weekday from GameSession.toWeekday, and
			// minutes count from the start of the week. "1#9#0~5#18#0" spans 1980 to 8280, so
			// weekday 3 at 12:00, which is 5040, passes. A range whose start comes after its end
			// never passes.
			case 10029: {
				GameSession.getInstance().updateClock();
				String[] ranges = StreamUtil.split(arg, '~');
				int[][] times = new int[ranges.length][];
				int dayCount = GameSession.getInstance().getDay(false);
				int hour = GameSession.getInstance().getHour(false);
				int minute = GameSession.getInstance().getMinute(false);
				int weekday = GameSession.toWeekday(dayCount);

				for (int i = 0; i < ranges.length; ++i) {
					String[] parts = StreamUtil.split(ranges[i], '#');
					times[i] = new int[parts.length];

					for (int j = 0; j < parts.length; ++j) {
						String part = parts[j];
						if (part.trim().length() == 0) {
							if (j == 0) {
								times[i][j] = weekday;
								continue;
							}

							if (j == 1) {
								times[i][j] = hour;
								continue;
							}

							if (j == 2) {
								times[i][j] = minute;
								continue;
							}
						}

						result = false;

						try {
							times[i][j] = Integer.parseInt(part);
						} catch (RuntimeException e) {
							break check;
						}

						if (times[i][j] < 0) {
							result = false;
							break check;
						}
					}
				}

				GameSession.getInstance().updateClock();
				int now = weekday * 24 * 60 + hour * 60 + minute;
				int from = times[0][0] * 24 * 60 + times[0][1] * 60 + times[0][2];
				int to = times[1][0] * 24 * 60 + times[1][1] * 60 + times[1][2];
				result = now >= from && now <= to;
				break;
			}
			// OR over ','-separated "type;arg" parts. "10002;10,10016;610" passes when the level
			// is at least 10 or item 610 is held. A part that throws, including an unknown type,
			// counts as not passing, and nested arguments cannot hold ',' because the list is
			// split on it first.
			case 10031: {
				String[] conditions = StreamUtil.split(arg, ',');

				for (int i = 0; i < conditions.length; ++i) {
					String[] parts = StreamUtil.split(conditions[i], ';');
					try {
						if (this.checkCondition(Short.parseShort(parts[0]), parts[1], role)) {
							result = true;
							break check;
						}
					} catch (RuntimeException e) {
					}
				}

				result = false;
				break;
			}
			// AND over the same format. A part that throws is skipped, so it does not fail the
			// whole check.
			case 10032: {
				String[] conditions = StreamUtil.split(arg, ',');

				for (int i = 0; i < conditions.length; ++i) {
					String[] parts = StreamUtil.split(conditions[i], ';');
					try {
						if (!this.checkCondition(Short.parseShort(parts[0]), parts[1], role)) {
							result = false;
							break check;
						}
					} catch (RuntimeException e) {
					}
				}

				result = true;
				break;
			}
			case 10033:
				try {
					int missionId = Integer.parseInt(arg);
					result = GameState.getGameState().getFightDisplay().hasMissionId(missionId);
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
				}
				break;
			// Passes only for a member whose expireTime is still ahead of getGameTimeMillis.
			case 10034: {
				UnionModule union = GameState.getGameState().getTaskManager();
				result = !union.isMember() ? false
						: union.expireTime - GameSession.getInstance().getGameTimeMillis() > 0L;
				break;
			}
			// Compared with HireManager.rank: 10035 needs at least the argument, 10036 at most,
			// and 10038 exactly.
			case 10035: {
				int count = Integer.parseInt(arg);
				result = HireManager.getInstance().rank >= count;
				break;
			}
			case 10036: {
				int count = Integer.parseInt(arg);
				result = HireManager.getInstance().rank <= count;
				break;
			}
			// Side 0 checks the secondary relation and any other side the primary. The condition
			// passes when that relation's user id equals HireManager.ownerId, and a missing
			// relation module or relation gives false.
			case 10037: {
				RelationModule relations = GameState.getGameState().getRelationModule();
				if (relations == null) {
					result = false;
					break;
				}

				RelationInfo relation;
				if (GameSession.getInstance().getMainRole().getRoleSide() == 0) {
					relation = relations.getSecondaryRelation();
				} else {
					relation = relations.getPrimaryRelation();
				}

				result = relation != null ? HireManager.getInstance().ownerId == relation.getUserId() : false;
				break;
			}
			case 10038: {
				int count = Integer.parseInt(arg);
				result = HireManager.getInstance().rank == count;
				break;
			}
			// arg lists player uids, and each entry is trimmed, so " 42" matches uid 42. A
			// non-numeric entry throws NumberFormatException.
			case 10039: {
				long roleId = GameSession.getInstance().getMainRole().getUid();
				String[] ids = StreamUtil.split(arg, ',');

				for (int i = 0; i < ids.length; ++i) {
					if (Long.parseLong(ids[i].trim()) == roleId) {
						result = true;
						break check;
					}
				}

				result = false;
				break;
			}
			// arg is "missionId,stepIndex". The condition passes while that step's progress is
			// below its target, and a mission not accepted or a missing step gives false.
			case 10040: {
				String[] parts = StreamUtil.split(arg + ",", ',');
				if (parts.length < 2) {
					result = false;
					break;
				}

				short missionId = Short.parseShort(parts[0]);
				byte stepIndex = Byte.parseByte(parts[1]);
				Mission mission = GameState.getGameState().getFightDisplay().findAcceptedMission(missionId);
				if (mission == null) {
					result = false;
					break;
				}

				MissionStep step = mission.getStep(stepIndex);
				result = step == null ? false : step.progress < step.target;
				break;
			}
			default:
				throw new RuntimeException("未知的检查类型:" + type);
		}

		return result;
	}

	public final boolean tryMoveToPosition(short mapId, short x, short y) {
		return this.tryMoveToPosition(mapId, x, y, false);
	}

	/**
	 * x and y are tile coordinates, compared with the player's pixel position divided by the cell
	 * size. On the current map the player walks directly. On another map a route comes from
	 * MapNode.findRoute and selection stays locked until updatePathProgress or cancelPathing
	 * unlocks it. Returns false when the player is occupied, the tile is unreachable or no route
	 * exists, and clears the interaction goal in the first and last cases.
	 */
	public final boolean tryMoveToPosition(short mapId, short x, short y, boolean resume) {
		com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
		if (player.isOccupied()) {
			this.pathTargetId = 0L;
			this.pathMissionId = 0;
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					Messages.translate("FC.57"));
			return false;
		}

		// A running auto-route or busy action is stopped first, so it cannot compete with this
		// path.
		if (GameState.getGameState().getActionHandler().isAutoRoute()) {
			GameState.getGameState().getActionHandler().stopWithMessage(Messages.translate("FC.58"));
		}

		if (GameState.getGameState().getActionHandler().isBusy()) {
			GameState.getGameState().getActionHandler().stop(null);
		}

		MapData map = GameState.getGameState().finishTransition().getMapData();
		int currentMapId = map.getMapId();
		// The target and flags are stored before any move, so finishPathing and later
		// updatePathProgress calls see them.
		if (currentMapId == mapId) {
			this.x = x;
			this.y = y;
			this.walkingToTarget = true;
			this.resumeOnArrival = resume;
			int tileX = player.getX() / map.getCellWidth();
			int tileY = player.getY() / map.getCellHeight();
			// Already on the target tile, so the path finishes at once, which runs any pending
			// interaction.
			if (tileX == x && tileY == y) {
				this.finishPathing();
				return true;
			} else {
				try {
					this.autoMoving = true;
					if (player.moveTo(x, y)
							|| tileX == x && tileY == y) {
						return true;
					}

					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.59")
									+ x + ","
									+ y
									+ Messages.translate("FC.60"));
					return false;
				} finally {
					this.autoMoving = false;
				}
			}
		} else {
			// findRoute returns null when no chain of maps links the two. The goal is then dropped
			// after a notice naming both maps.
			MapNode[] nodes = MapNode.findRoute((short) currentMapId, mapId);
			if (nodes == null) {
				ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
						"["
								+ MapNode.describe((short) currentMapId)
								+ Messages.translate("FC.61")
								+ MapNode.describe(mapId) + "]");
				this.pathTargetId = 0L;
				this.pathMissionId = 0;
				return false;
			} else {
				this.walkingToTarget = true;
				this.resumeOnArrival = resume;
				this.route = nodes;
				this.x = x;
				this.y = y;
				GameState.getGameState().setLockSelect(true);
				this.moveAlongRoute(currentMapId);
				return true;
			}
		}
	}

	/**
	 * A new state gets the base, string, table, script-binding and math libraries. A pooled one is
	 * reused without registering them again. Either way this instance is added as listener, so
	 * completion events reach onEngineEvent.
	 */
	public final Context2 obtainState() {
		Context2 state;
		if (this.statePool.isEmpty()) {
			state = new Context2();
			BaseLib.register(state);
			StringLib.register(state);
			TableLib.register(state);
			ScriptBindings.register(state);
			MathLib.register(state);
			if (Logger.isDebugEnabled()) {
				Logger.debug("生成新的LuaState").newLine();
			}
		} else {
			state = (Context2) this.statePool.poll();
		}

		state.addListener(this);
		return state;
	}

	@Override
	public final void onRecordAdded(Mission mission) {
	}

	@Override
	public final void onMissionDialog(Mission mission, String message) {
	}

	@Override
	public final void onAreaRemoved(MapArea area) {
	}

	/**
	 * Stops the previous map's scripts, preloads every script the new map references, then runs
	 * the map's load functions from last to first. Each 10045 load entry is preloaded just before
	 * it runs, so its script is in loadedScripts when the call is posted.
	 */
	public final void onMapLoaded(MapData map) {
		ActivityNoticePacket gameMap = (ActivityNoticePacket) map;
		this.clearScriptQueue();
		ArrayBackedList areas = gameMap.getRegions();
		if (areas != null) {
			int areaCount = areas.size();

			for (int i = 0; i < areaCount; ++i) {
				MapArea area = (MapArea) areas.get(i);
				if (area.enterIds != null) {
					for (int j = 0; j < area.enterIds.length; ++j) {
						if (area.enterIds[j] == 10045) {
							this.preloadScript(area.enterNames[j]);
						}
					}
				}

				if (area.exitIds != null) {
					for (int j = 0; j < area.exitIds.length; ++j) {
						if (area.exitIds[j] == 10045) {
							this.preloadScript(area.exitNames[j]);
						}
					}
				}
			}
		}

		ArrayBackedList npcs = gameMap.getEntriesType1();
		int npcCount = npcs.size();

		for (int i = 0; i < npcCount; ++i) {
			com.melbelix.entity.ItemDef npc = (com.melbelix.entity.ItemDef) npcs.get(i);
			if (npc.isCollidable()) {
				short[] funcIds = npc.getCosts();
				String[] funcArgs = npc.getAltNames();

				// For 10078 only the part after the comma is a script name. With no comma, comma+1
				// is 0 and the whole argument is preloaded.
				for (int j = funcIds.length - 1; j >= 0; --j) {
					if (funcIds[j] == 10078) {
						int comma = funcArgs[j].indexOf(",");
						String script = funcArgs[j].substring(comma + 1, funcArgs[j].length());
						if (!script.equals("")) {
							this.preloadScript(script);
						}
					}
				}
			}
		}

		short[] loadFuncIds = gameMap.loadFuncIds;
		for (int i = loadFuncIds.length - 1; i >= 0; --i) {
			if (loadFuncIds[i] == 10045) {
				this.preloadScript(gameMap.loadFuncArgs[i]);
			}

			this.dispatchFunction(gameMap, loadFuncIds[i], gameMap.loadFuncArgs[i]);
		}

		// Script names from units, type-1 entries and items are preloaded last, after the load
		// functions have run.
		this.scanTextItems(gameMap.getUnits());
		this.scanTextItems(gameMap.getEntriesType1());
		this.scanTextItems(gameMap.getItems());
	}

	@Override
	public final void drawHover(FormatView view, int posX, int posY, String link) {
	}

	/**
	 * Prefers a preloaded entry. Otherwise it loads a fresh one that is not added to
	 * loadedScripts, so clearScriptQueue and stopScriptByName cannot reach it.
	 */
	public final void runScriptByName(String name, Object[] args) {
		ScriptEntry entry = this.findScriptById(("scripts\\" + name).hashCode());
		if (entry == null) {
			entry = loadScript(name);
		}

		if (entry == null) {
			if (Logger.isDebugEnabled()) {
				Logger.debug("无法找到脚本:scripts\\" + name).newLine();
			}
		} else {
			this.runScript(entry, args);
		}
	}

	/**
	 * Refreshes the roles bound to the changed type, and always those bound to the composite types
	 * 10032 and 10031, whose parts can name any type.
	 */
	public final void onCodeTriggered(short conditionType) {
		this.refreshConditionRoles(conditionType);
		this.refreshConditionRoles((short) 10032);
		this.refreshConditionRoles((short) 10031);
	}

	public final void moveTowardsPosition(short mapId, short x, short y) {
		this.moveTowardsMapPosition(mapId, x, y, false);
	}

	/**
	 * Asks the server to move the player to a map, sending a tile only when both coordinates are
	 * non-negative. Refused while occupied, for map ids of 0 or below, without travel ability, or
	 * when the player already stands on that tile of the current map. On sending, it drops local
	 * pathing, marks the game busy and sets awaitingTransfer, so the next onMapSwitched applies
	 * flag through resumeOnArrival.
	 */
	public final void moveTowardsMapPosition(short mapId, short x, short y,
			boolean flag) {
		com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
		if (player.isOccupied()) {
			ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
					Messages.translate("FC.66"));
		} else {
			if (GameState.getGameState().getActionHandler().isAutoRoute()) {
				GameState.getGameState().getActionHandler()
						.stopWithMessage(Messages.translate("FC.67"));
			}

			if (GameState.getGameState().getActionHandler().isBusy()) {
				GameState.getGameState().getActionHandler()
						.stopWithMessage(Messages.translate("FC.68"));
			}

			if (mapId <= 0) {
				ItemTooltipHelper.openOkDialog(
						Messages.translate("PM.Title"),
						Messages.translate("FC.69"));
			} else if (!hasTravelAbility()) {
				ItemTooltipHelper.openOkDialog(
						Messages.translate("PM.Title"),
						Messages.translate("FC.70")
								+ TRAVEL_ITEM_NAME
								+ Messages.translate("FC.71"));
			} else {
				this.cancelPathing();
				if (GameState.getGameState().finishTransition() != null
						&& GameState.getGameState().finishTransition().getMapData() != null
						&& GameState.getGameState().finishTransition().getMapData().getMapId() == mapId) {
					int tileX = player.getX() / GameState.getGameState().finishTransition().getMapData().getCellWidth();
					int tileY = player.getY() / GameState.getGameState().finishTransition().getMapData().getCellHeight();
					if (tileX == x && tileY == y) {
						ItemTooltipHelper.openOkDialog(
								Messages.translate("PM.Title"),
								Messages.translate("FC.72"));
						return;
					}
				}

				Message2 msg = NetManager2.getInstance().newServerMessage(2607);
				msg.writeShort(mapId);
				if (x >= 0 && y >= 0) {
					msg.writeBoolean(true);
					msg.writeShort(x);
					msg.writeShort(y);
				} else {
					msg.writeBoolean(false);
				}

				GameState.getGameState().setBusy(true);
				msg.enqueue();
				this.resumeOnArrival = flag;
				this.awaitingTransfer = true;
			}
		}
	}

	@Override
	public final void onSpriteAdded(MapObject object) {
	}

	@Override
	public final void onTick() {
		// Mission conditions 10008 and 10009 are also re-checked on each tick.
		this.onCodeTriggered((short) 10008);
		this.onCodeTriggered((short) 10009);
	}

	@Override
	public final void onMissionReset(Mission mission) {
	}

	@Override
	public final void onMissionNotify(Mission mission, String message) {
	}

	/**
	 * Without a walk or route, a pending interaction goal runs on the new map and is then cleared.
	 * Otherwise updatePathProgress checks arrival. After that, a travel request from
	 * moveTowardsMapPosition gets its resume step, and a route still active continues on the new
	 * map.
	 */
	public final void onMapSwitched(MapData map) {
		if (!this.walkingToTarget && this.route == null) {
			if (this.pathTargetId != 0L || this.pathMissionId != 0) {
				this.stepTowardsPathGoal();
				this.pathTargetId = 0L;
				this.pathMissionId = 0;
			}
		} else {
			this.updatePathProgress();
		}

		if (this.awaitingTransfer) {
			this.refreshAfterPath();
		}

		this.awaitingTransfer = false;
		if (this.route != null) {
			this.moveAlongRoute(map.getMapId());
		}
	}

	@Override
	public final void drawPressed(FormatView view, int posX, int posY, String link) {
	}

	/**
	 * Reaches only preloaded entries. An entry without a state has no running script and is left
	 * alone.
	 */
	public final void stopScriptByName(String name) {
		String path = "scripts\\" + name;
		ScriptEntry entry = this.findScriptById(path.hashCode());
		if (entry == null) {
			Logger.debug("无法找到脚本文件：" + path).newLine();
		} else if (entry.state != null) {
			entry.state.stop();
		}
	}

	@Override
	public final void onSpriteRemoved(MapObject object) {
	}

	@Override
	public final void onAllMissionsDone() {
		// Condition 10033 checks mission ids, so it is refreshed when all missions are done.
		this.onCodeTriggered((short) 10033);
	}

	@Override
	public final void onMissionCancel(Mission mission) {
		// Cancelling a mission changes 10008 and 10009 the same way an update does.
		this.onCodeTriggered((short) 10008);
		this.onCodeTriggered((short) 10009);
	}

	/**
	 * Handles clicks on markup links. The prefix is matched in lower case, but the value is cut
	 * from the original link. Parse errors of item1 and item2 links are only printed, while a
	 * malformed mappnt link throws out of this method.
	 */
	@Override
	public final void drawDisabled(FormatView view, int posX, int posY, String link) {
		if (link != null) {
			String lower = link.toLowerCase();
			if (lower.startsWith("item1:")) {
				try {
					this.linkedItemId = (short) Integer.parseInt(link.substring("item1:".length()));
					this.itemMenu.reselect();
					this.itemMenu.setTopLevel(isTopLevelMenuActive(view));
					this.itemMenu.popupCentered();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (lower.startsWith("item2:")) {
				try {
					this.linkedItem2Id = Long.parseLong(link.substring("item2:".length()));
					this.item2Menu.reselect();
					this.item2Menu.setTopLevel(isTopLevelMenuActive(view));
					this.item2Menu.popupCentered();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (lower.startsWith("kw:")) {
				String keyword = link.substring("kw:".length());
				if (keyword.length() != 0) {
					sendChatText(keyword);
				}
			} else if (lower.startsWith("keyword:")) {
				String keyword = link.substring("keyword:".length());
				if (keyword.length() != 0) {
					sendChatText(keyword);
				}
			} else if (lower.startsWith("mappnt:")) {
				// "mappnt:12,30,40" stores map 12 and tile 30,40 for the menu's 60001 and 60002
				// choices.
				String[] parts = StreamUtil.split(link.substring("mappnt:".length()), ',');
				int mapId = Integer.parseInt(parts[0]);
				int pointX = Integer.parseInt(parts[1]);
				int pointY = Integer.parseInt(parts[2]);
				boolean topLevel = isTopLevelMenuActive(view);
				this.linkMapId = (short) mapId;
				this.linkX = (short) pointX;
				this.linkY = (short) pointY;
				if (this.mapPointMenu == null) {
					this.mapPointMenu = new MenuBar((byte) 0);
					this.mapPointMenu.addItem(Messages.translate("FC.77"), null, 60001);
					this.mapPointMenu.addItem(Messages.translate("FC.78"), null, 60002);
					this.mapPointMenu.addItem(Messages.translate("PM.Cancle"), null, 60003);
					this.mapPointMenu.setListener(this);
					this.mapPointMenu.reselect();
				}

				this.mapPointMenu.setTopLevel(topLevel);
				this.mapPointMenu.popupCentered();
				if (Logger.isDebugEnabled()) {
					Logger.debug("点击地图坐标链接:"
							+ mapId + ","
							+ pointX + ","
							+ pointY).newLine();
				}
			}
		}
	}

	/**
	 * Handles chat debug commands, matched in lower case. Returns false for unknown text and for
	 * an empty kw or keyword value, and true otherwise.
	 */
	public final boolean handleDebugCommand(String text) {
		short findX = -1;
		boolean handled = true;
		String cmd = text.toLowerCase();

		if ("实验室".equals(cmd)) {
			StringBuffer ib = new StringBuffer();
			ib.append("聊天输入以下内容可以体验暂未正式开放的功能\n");
			ib.append("@weathersys - 开启天气系统\n");
			ib.append("@ineedsun - 屏蔽天气系统的昼夜功能\n");
			ib.append("@rain - 下雨了\n");
			ib.append("@pi - 显示/隐藏调试信息\n");
			ib.append("@replay - 播放最后一次战斗的录像\n");
			ib.append("@find:场景id,坐标x,坐标y - 寻路到指定的地图指定的位置\n");
			ib.append("@uialpha:值 - 改变全局UI的透明度，值越小，越透明。。如果是0.。。就完成看不见了");
			ItemTooltipHelper.sendChatMessage(ib.toString());
		} else if ("ineedsun".equals(cmd)) {
			if (!GameState.getGameState().getWeather().isAvailable()) {
				if (Logger.isDebugEnabled()) {
					Logger.debug("天气系统不可用").newLine();
				}
			} else {
				GameState.getGameState().getWeather().setDayNight(false);
				GameState.getGameState().getWeather().setHour(12.0F);
				GameState.getGameState().getMessageBox()
						.sendChat((byte) 0, "有太阳真好.");
			}
		} else if ("rain".equals(cmd)) {
			WeatherModule weather = GameState.getGameState().getWeather();
			if (!weather.isAvailable()) {
				if (Logger.isDebugEnabled()) {
					Logger.debug("天气系统不可用").newLine();
				}
			} else if (weather.isRaining()) {
				weather.stopRain();
			} else {
				int width = GameEngine.getInstance().getWidth();
				int height = GameEngine.getInstance().getHeight();
				// On a 240 by 320 screen the three arguments are 34, 280 and 36.
				weather.start(width / 7, width + 40, height / 20 + 20);
			}
		} else if ("daynight".equals(cmd)) {
			WeatherModule weather = GameState.getGameState().getWeather();
			if (!weather.isAvailable()) {
				if (Logger.isDebugEnabled()) {
					Logger.debug("天气系统不可用").newLine();
				}
			} else if (weather.isDayNight()) {
				weather.setDayNight(false);
			} else {
				weather.setDayNight(true);
			}
		} else if ("weathersys".equals(cmd)) {
			WeatherModule weather = GameState.getGameState().getWeather();
			if (weather.isAvailable()) {
				GameState.getGameState();
				weather.release();
			} else {
				GameState.getGameState();
				weather.release();
				GameSession.enableWeatherSystem = true;
				weather.onSessionReady(GameState.getGameState());
			}
		} else if (!"paintinfo".equals(cmd) && !"pi".equals(cmd)) {
			// "go:12,5,7" travels to map 12 at 5,7. With "go:12" both coordinates are -1, and with
			// "go:12,5" the failing y parse resets x to -1 too. Without travel ability the call is
			// refused by the travel check inside moveTowardsMapPosition.
			if (cmd.startsWith("go:")) {
				String[] parts = StreamUtil.split(cmd.substring("go:".length()), ',');
				short mapId = Short.parseShort(parts[0]);
				short destY = -1;
				short destX;

				try {
					destX = Short.parseShort(parts[1]);
					destY = Short.parseShort(parts[2]);
				} catch (Throwable e) {
					destX = -1;
				}

				if (hasTravelAbility()) {
					GameState.getGameState().requestTransfer((byte) 0, 0L, mapId, destX, destY);
				} else {
					this.moveTowardsPosition(mapId, destX, destY);
				}
			} else if (cmd.equals("replay")) {
				byte[] stored = DataStore.getInstance().load("BattleReplay");
				byte[] data = ByteCodec.getInstance().transformWithKey(stored, 0);
				BattleReplay replay = new BattleReplay(GameState.getGameState().getUiManager());

				try {
					replay.startReplay(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else if (cmd.startsWith("find:")) {
				// findX is set only after both coordinates parse, so a missing y leaves both at
				// -1. On another map, updatePathProgress then treats any tile of the final map as
				// arrival.
				String[] parts = StreamUtil.split(cmd.substring("find:".length()), ',');
				short mapId = Short.parseShort(parts[0]);
				short destY;

				try {
					short parsedX = Short.parseShort(parts[1]);
					destY = Short.parseShort(parts[2]);
					findX = parsedX;
				} catch (Throwable e) {
					destY = -1;
				}

				this.tryMoveToPosition(mapId, findX, destY);
			} else if (cmd.startsWith("uialpha:")) {
				String value = cmd.substring("uialpha:".length());

				try {
					// The value is taken modulo 256 before the floor of 50 is checked: 300 becomes
					// 44 and is rejected, while 200 is saved. A negative value stays negative and
					// is rejected.
					int alpha = Integer.parseInt(value) % 256;
					if (alpha < 50) {
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.81"));
					} else {
						GameSession.uiAlpha = (short) alpha;
						GameSession.saveSettings();
						ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
								Messages.translate("FC.82"));
					}
				} catch (NumberFormatException e) {
					ItemTooltipHelper.openOkDialog(Messages.translate("PM.Title"),
							Messages.translate("FC.83"));
				}
			} else if (cmd.startsWith("kw:")) {
				String keyword = cmd.substring("kw:".length());
				if (keyword.length() == 0) {
					handled = false;
				} else {
					sendChatText(keyword);
				}
			} else if (cmd.startsWith("keyword:")) {
				String keyword = cmd.substring("keyword:".length());
				if (keyword.length() == 0) {
					handled = false;
				} else {
					sendChatText(keyword);
				}
			} else if (cmd.startsWith("gm")) {
				String content = cmd.startsWith("gm:") ? cmd.substring("gm:".length()) : "";
				OptionDialog dialog = new OptionDialog();
				dialog.setTitleText(Messages.translate("FC.84"));
				dialog.getBody().removeAllChildren();
				WrappedLabel label = new WrappedLabel();
				label.setDescription(Messages.translate("FC.85"));
				dialog.getBody().addChild(label);
				dialog.setTitle(content);
				dialog.addOption(Messages.translate("FC.86"), 60008);
				dialog.addOption(Messages.translate("PM.Cancle"), 60009);
				ComponentContainer root = ModeManager.getRootContainer();
				dialog.setSize(root.getWidth() * 2 / 3, root.getHeight() * 2 / 3);
				dialog.setListener(this);
				dialog.popupCentered();
			} else if (cmd.startsWith("npcid:")) {
				// Only the exact value "true" enables the flag. Any other value clears it.
				com.melbelix.entity.ItemDef.debugShowIds = cmd.substring("npcid:".length()).equals("true");
			} else {
				handled = false;
			}
		} else {
			GameState.getGameState().paintInfoVisible = !GameState.getGameState().paintInfoVisible;
		}

		return handled;
	}

	@Override
	public final void onStop() {
	}

	@Override
	public final void onPropTypeChanged(byte type) {
	}

	@Override
	public final void onMissionFail(Mission mission) {
		// A failed mission can change the mission conditions 10008, 10009 and 10033.
		this.onCodeTriggered((short) 10008);
		this.onCodeTriggered((short) 10009);
		this.onCodeTriggered((short) 10033);
	}

	@Override
	public final void onPropsCleared() {
	}

	@Override
	public final void onPropsRefresh() {
	}

	@Override
	public final void onPropsSaved() {
	}

	@Override
	public final void onPropsReset() {
		this.onCodeTriggered((short) 10016);
	}

	@Override
	public final void onPropsShown() {
	}

	@Override
	public final void onPropsHidden() {
	}

	/**
	 * The world is left: running scripts are stopped and the pooled states dropped.
	 */
	public final void release() {
		this.clearScriptQueue();
		this.statePool.clear();
	}

	/**
	 * The server refused the map switch a travel request asked for, so no switch will resume it.
	 */
	public final void onEnterFailed() {
		this.awaitingTransfer = false;
	}

	/**
	 * Stops the state of each preloaded entry that has one, then forgets all entries, so
	 * findScriptById finds nothing until the next preload.
	 */
	public final void clearScriptQueue() {
		int count = this.loadedScripts.size();

		for (int i = 0; i < count; ++i) {
			ScriptEntry entry = (ScriptEntry) this.loadedScripts.get(i);
			if (entry.state != null) {
				entry.state.stop();
			}
		}

		this.loadedScripts.clear();
	}

	/**
	 * Rebuilds conditionRoles from the current map's entities. Each GameRole with hasMap is
	 * grouped under its getMapId value, and reapplyMove runs on it once now so its state matches
	 * the conditions at load.
	 */
	public final void onMapReady() {
		this.conditionRoles.clear();
		MapData map = GameState.getGameState().finishTransition().getMapData();
		if (map != null) {
			ArrayBackedList objects = map.getEntities();
			int count = objects.size();

			for (int i = 0; i < count; ++i) {
				Object object = objects.get(i);
				if (object instanceof com.melbelix.entity.GameRole) {
					com.melbelix.entity.GameRole role = (com.melbelix.entity.GameRole) object;
					if (role.hasMap()) {
						int conditionType = role.getMapId();
						ArrayBackedList group = null;
						int pairCount = this.conditionRoles.size();

						for (int j = 0; j < pairCount; j += 2) {
							if (((Integer) this.conditionRoles.get(j)).intValue() == conditionType) {
								group = (ArrayBackedList) this.conditionRoles.get(j + 1);
								break;
							}
						}

						if (group == null) {
							group = new ArrayBackedList();
							// The key is boxed so that refreshConditionRoles and this loop can
							// read it back with a cast.
							this.conditionRoles.addLast(new Integer(conditionType));
							this.conditionRoles.addLast(group);
						}

						group.addLast(role);
						role.reapplyMove();
					}
				}
			}
		}
	}

	/**
	 * Runs two separate checks. A same-map walk ends when the player's tile equals x,y. A route of
	 * two or more maps ends on its last map when x or y is negative or the tile matches.
	 */
	public final void updatePathProgress() {
		if (this.walkingToTarget && this.route == null) {
			MapData map = GameState.getGameState().finishTransition().getMapData();
			com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
			int tileX = player.getX() / map.getCellWidth();
			int tileY = player.getY() / map.getCellHeight();
			if (tileX == this.x && tileY == this.y) {
				// walkingToTarget and the tile are cleared before finishPathing runs the
				// interaction.
				this.walkingToTarget = false;
				this.x = this.y = 0;
				this.finishPathing();
			}
		}

		if (this.route != null && this.route.length > 1) {
			MapData map = GameState.getGameState().finishTransition().getMapData();
			int currentMapId = map.getMapId();
			com.melbelix.entity.PlayerUnit player = GameSession.getInstance().getMainRole();
			int tileX = player.getX() / map.getCellWidth();
			int tileY = player.getY() / map.getCellHeight();
			if (currentMapId == this.route[this.route.length - 1].id
					&& (this.x < 0
					|| this.y < 0
					|| tileX == this.x && tileY == this.y)) {
				GameState.getGameState().getMessageBox()
						.showMessage((byte) -1,
								(String) null,
								Messages.translate("FC.79"),
								false);
				this.route = null;
				this.x = this.y = 0;
				this.finishPathing();
				// Unlocks the selection lock that tryMoveToPosition set when the route began.
				GameState.getGameState().setLockSelect(false);
			}
		}
	}

	/**
	 * Does nothing while input is blocked, while autoMoving is set, or when the player lacks
	 * travel ability and the UI manager is started. Otherwise it drops a same-map walk and a route
	 * separately, and only the route case unlocks selection and shows a notice.
	 */
	public final void cancelPathing() {
		if (!GameState.getGameState().isInputBlocked()
				&& (hasTravelAbility()
				|| !GameState.getGameState().getUiManager().isStarted())
				&& !this.autoMoving) {
			if (this.walkingToTarget) {
				this.walkingToTarget = false;
				this.x = this.y = 0;
				this.resetPathGoal();
			}

			if (this.route != null) {
				GameState.getGameState().setLockSelect(false);
				this.route = null;
				this.x = this.y = 0;
				GameState.getGameState().getMessageBox()
						.showMessage((byte) -1,
								(String) null,
								Messages.translate("FC.80"),
								false);
				this.resetPathGoal();
			}
		}
	}
}
