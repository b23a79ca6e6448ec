/*
 * Holds the client's session state: settings kept under "GameSetting", resource and channel
 * version data, background music, a buffer of nearby roles, the main role's cell path and a game
 * clock kept in step with the server. Static members carry settings and music state, while one
 * lazily built instance (getInstance) listens to the network manager, to map objects and to its
 * own timers. Roles enter the buffer through getOrCreateRoleById, which asks the server for their
 * info, and leave through releaseRole, which parks them in recycledRoles so the same uid can reuse
 * them. onMoved collects the main role's cells and updateMoveSync drains them into message 1510.
 * The execute method drives the cache sweep, time-sync heartbeat, volume fade and queued music
 * timers, and onClose, onStatus, onOpen and onError switch between the connection dialogs.
 */
package com.melbelix.core;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.ViewModule;
import com.melbelix.battle.BattleState;
import com.melbelix.cache.FollowChain;
import com.melbelix.client.GameClient;
import com.melbelix.command.CommandProvider;
import com.melbelix.command.CommandRegistry;
import com.melbelix.command.CommandSpec;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.Hero;
import com.melbelix.entity.PlayerUnit;
import com.melbelix.group.GroupModule;
import com.melbelix.props.EquipmentProps;
import com.melbelix.chat.ChatModule;
import com.melbelix.g.mission.MissionModule;
import com.melbelix.relation.RelationInfo;
import com.melbelix.relation.RelationModule;
import com.melbelix.notice.msg.ActivityNoticePacket;
import com.melbelix.map2.FunctionCenter;
import com.melbelix.shop2.PayTask;
import com.melbelix.update.ResourceUpdater;
import com.melbelix.update.UpdateState;
import com.alveza.CompositeListener;
import com.alveza.EngineListener;
import com.alveza.EventEngine;
import com.alveza.anim.AnimPlayer;
import com.alveza.factory.Player;
import com.alveza.factory.ResourceFactory;
import com.alveza.map.MapData;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.map.MapObjectListener;
import com.alveza.map.MoveManager;
import com.alveza.message.Message2;
import com.alveza.message.MessageListener;
import com.alveza.message.NetManager2;
import com.alveza.messages.Messages;
import com.alveza.resource.Releasable;
import com.alveza.resource.ResourceManager;
import com.alveza.storage.DataStore;
import com.alveza.o.widget.OptionDialog;
import com.alveza.o.widget.IconLabel;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.KeyValueConfig;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;
import com.alveza.util.StateHolder;
import com.alveza.util.StreamUtil;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;
import com.alveza.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class GameSession implements EngineListener, MapObjectListener, MessageListener, Releasable, TaskAction {
   /**
    * Set on the first loadSettings call so later calls return at once; nothing in this class
    * clears it.
    */
   public static boolean settingsLoaded;

   /** The GameSetting record as loadSettings read it: saveSettings writes back the keys no field holds (AutoPlayer.save's). */
   public static KeyValueConfig settingRecord = new KeyValueConfig();

   /**
    * Build number of the installed resources as fetchInfo reports it, or -1 when no "reslock"
    * resource exists.
    */
   public static int resBuildVersion;

   /**
    * Minor number of the installed resources from fetchInfo, or -1 when no "reslock" resource
    * exists.
    */
   public static int resMinorVersion;

   /**
    * Built fresh by loadChannelInfo from /channel_info.ini; loadHelpers and loadLoginDelegates
    * read "phelper" and "login_delegates" from it and need it non-null.
    */
   public static KeyValueConfig channelConfig;

   /**
    * The zero-delay task playMusic puts on the IO queue; execute recognises music work by
    * comparing against it.
    */
   private static StateHolder soundTimer;

   /**
    * Id last handed to startMusic; when the same id comes again with a live player, that player is
    * restarted instead of reloaded.
    */
   private static int currentMusicId;

   /**
    * Class whose getResourceAsStream loads channel_info.ini; loadChannelInfo falls back to
    * GameSession when it is null.
    */
   static Class resourceClass;

   /**
    * Current background player, or null when none plays; updateMusic uses null to mean music is
    * off.
    */
   private static Player musicPlayer;

   private static GameSession instance;

   /**
    * Latest requested music id, written under the GameSession.class lock; 0 means no request is
    * waiting.
    */
   private static int pendingMusicId;

   private static byte pendingMusicType;

   /**
    * True while a soundTimer is queued, so repeated playMusic calls only overwrite pendingMusicId
    * instead of queueing more tasks.
    */
   private static boolean musicScheduled;

   public static String serverHost = "game-platform.example";

   public static int serverPort = 11001;

   /**
    * Chooses the path pattern in getMusicId: 0 builds a .mid path, 1 an .mp3 path, any other value
    * hashes the bare name.
    */
   public static byte musicType = 1;

   public static final String[] hostNames = new String[] { Messages.translate("Common.2"),
         Messages.translate("Common.3"), Messages.translate("Common.4"), Messages.translate("Common.5") };

   public static final int[] versionDigits = new int[] { 3, 2, 1, 0 };

   /**
    * Applied to both calendars by the constructor through setTimeZone.
    */
   public static String timeZoneId = "GMT+8:00";

   /**
    * Major, minor and patch parts are packed as major*1000000 + minor*1000 + patch wherever
    * versions are compared; checkResVersion overwrites them from the update state.
    */
   public static int majorVersion = 1;

   public static int minorVersion = 3;

   public static int patchVersion = 0;

   public static int chatLevel = 0;

   /**
    * Packs channel_id into the high 16 bits and channel_id_secondary into the low 16;
    * buildVersionString prints them as "high-low".
    */
   public static int channelId = 0;

   public static String versionText = "";

   /**
    * Effect level 0 to 3 as interpreted by setMapEffectLevel; saved and loaded with the settings.
    */
   public static int mapEffectLevel = 3;

   /**
    * Recomputed by setMapEffectLevel once a view exists: 2 for level 0, 1 for level 1, 0 for
    * levels 2 and 3.
    */
   public static int mapSpriteVisibility = 0;

   public static boolean loadSceneSpriteSync = false;

   public static boolean enableWeatherSystem = false;

   public static boolean enableGhostShadow = true;

   public static boolean enableChatPopup = true;

   public static boolean enableSpriteAlpha = true;

   public static short uiAlpha = 255;

   public static boolean autoSelectMapLine = false;

   /**
    * Soft cap on buffered roles used by getOrCreateRoleById; the same number also caps
    * extraRoleCount before eviction changes strategy.
    */
   public static short bufferAreaRoleCount = 8;

   /**
    * Flipped by engine events 660011 and 660012; updateMusic starts or stops the player to match
    * it.
    */
   public static boolean musicEnabled = false;

   public static final String gameTitle = Messages.translate("Common.10");

   public static boolean soundEnabled = false;

   public static boolean moveSmoothing = true;

   public static boolean enableHud = true;

   public static boolean enableMinimap = true;

   public static boolean enableEffects = true;

   /**
    * When false, refreshRoles and toggleShowPeople release buffered roles that are in the map and
    * not in the team.
    */
   public static boolean showPeople = true;

   public static boolean enableMissionAutoFindWay = true;

   public static int missionAutoFindWayMaxLv = 20;

   // 1: 自动关闭音乐, 2: 自动开启音乐, 其他: 询问玩家
   public static byte musicPromptMode = 0;

   public static boolean netEnabled = true;

   public static ViewModule loginDelegate = null;

   /**
    * Picks the showMusicDialog branch that calls the client's showNotice instead of opening a
    * choice window.
    */
   private static boolean useDefaultDialog = false;

   public static final long startTime = System.currentTimeMillis();

   /**
    * Only when true does onEvent react to event 1 by opening the disconnect window and closing the
    * connection.
    */
   public static boolean promptOnDisconnect = true;

   /**
    * -1 until checkResVersion runs; then the last resource version, packed like the code version.
    */
   public static int resLastVersion = -1;

   /**
    * Each entry is run as a Runnable by runStopCallbacks.
    */
   public static final ObjectList stopCallbacks = new ArrayBackedList();

   /**
    * Each entry is run as a Runnable by runStartCallbacks.
    */
   public static final ObjectList startCallbacks = new ArrayBackedList();

   public static final ObjectList eventListeners = new ArrayBackedList();

   /**
    * Single dialog reused while reconnecting; onStatus creates it and onOpen dismisses and clears
    * it.
    */
   OptionDialog reconnectDialog;

   /**
    * Flat list of alternating key and value, created on the first putAttribute.
    */
   private ArrayBackedList attributes;

   /**
    * Engine time when message 1590 was queued; onTimeSync adds half the time since then to the
    * server time.
    */
   private long syncRequestTime;

   /**
    * Repeating task created by startTimeSync; each tick sends a time-sync request.
    */
   private StateHolder heartbeatTimer;

   /**
    * Each tick raises the music volume by 10; stopMusic stops and clears it.
    */
   private StateHolder soundFadeTimer;

   private MapDriver mapView;

   private EngineListener eventListener;

   /**
    * Receives the music choice (660011 or 660012) once, then onEngineEvent clears it.
    */
   private EngineListener pendingListener;

   private PlayerUnit mainRole;

   /**
    * Set by onClose and cleared by onOpen; onStatus shows the reconnect dialog only while it is
    * true.
    */
   private boolean reconnecting;

   private OptionDialog connectionLostDialog;

   /**
    * Engine time at the last setClock; updateClock adds the time elapsed since then to
    * baseGameTime.
    */
   private long baseTimeMillis;

   private long baseGameTime;

   /**
    * Last attempt count from onStatus; onError treats reaching the retry count as a final
    * disconnect.
    */
   private int reconnectAttempts;

   /**
    * Milliseconds summed over updateMoveSync calls that had no path to send; reset when a path is
    * sent or the position is reset.
    */
   int moveElapsed;

   /**
    * Cap on pointPool; releasePoint drops points once the pool holds this many.
    */
   private byte maxPoolSize = 30;

   /**
    * Keeps the stuck prompt in updateMoveSync to once until resetLocalRolePos clears it.
    */
   boolean stuckPrompted = false;

   // 缓冲区中有关系的角色数
   private short extraRoleCount = 0;

   private boolean disconnected = false;

   /**
    * Time of the last updateMoveSync send, used to measure idle time between calls.
    */
   long lastMoveTime = System.currentTimeMillis();

   /**
    * Role that readRoleDetail fills and shows; set by selectRole and handleRoleInfo.
    */
   Hero pendingRole = null;

   /**
    * Buffered roles in the order they were added; lookups are linear scans over it.
    */
   private ArrayBackedList roleList = new ArrayBackedList();

   /**
    * Reset Hero objects kept for reuse by obtainRole; execute caps it at 20 and both lock on it.
    */
   private ArrayBackedList rolePool = new ArrayBackedList();

   // 依次存放回收时间与回收的角色
   private ArrayBackedList recycledRoles = new ArrayBackedList();

   /**
    * Main role's path in map cells; the first entry is where the next batch sent by updateMoveSync
    * starts.
    */
   private LinkedObjectList pathPoints = new LinkedObjectList();

   /**
    * Reusable Point2 objects for obtainPoint, capped at maxPoolSize.
    */
   private LinkedObjectList pointPool = new LinkedObjectList();

   /**
    * Follow chains, each keyed by the id given to createGroup.
    */
   private ArrayBackedList followChains = new ArrayBackedList();

   /**
    * Game clock: extrapolated from the last server sync by updateClock.
    */
   Calendar gameCalendar = Calendar.getInstance();

   /**
    * Local clock: set only by setLocalTime and read by the getLocal methods.
    */
   Calendar localCalendar = Calendar.getInstance();

   /**
    * Periodic sweep that moves roles recycled more than 20 seconds ago into rolePool.
    */
   private StateHolder cacheTimer;

   public GameSession() {
      // The zone must be set before setClock so the first time is read in the game zone.
      setTimeZone(timeZoneId);
      setClock(System.currentTimeMillis());
      cacheTimer = new StateHolder(this, 10000);
      // Registration lets the resource manager call release(), which empties recycledRoles.
      ResourceManager.getInstance().registerReleasable(this);
      TaskQueue.getGameQueue().submit(cacheTimer);
   }

   /**
    * Reapplies display settings: syncs music to musicEnabled, refreshes or releases buffered roles
    * as showPeople says, resets the main role's map state, updates the HUD and chat filter when in
    * GameState, then saves all settings.
    */
   public static void refreshRoles() {
      updateMusic();
      if (instance != null) {
         ArrayBackedList rs = instance.roleList;
         if (rs != null && rs.size() != 0) {
            // keys matches roleList by index; entries left 0 (the main role, skipped or released
            // roles) are ignored by requestRoleInfo.
            long[] keys = new long[rs.size()];
            // Walking backwards means a release removing entry i shifts only entries already
            // visited.
            for (int i = rs.size() - 1; i >= 0; i--) {
               Hero role = (Hero) rs.get(i);
               if (role.getUid() != instance.mainRole.getUid()) {
                  keys[i] = role.getUid();
                  if (showPeople) {
                     role.refreshAll();
                     // 同步装备
                     role.syncAccessorySlot();
                  } else {
                     // Team members stay buffered even when people are hidden; so do roles not in
                     // the map.
                     if (!GameState.getGameState().getTeamManager().containsMember(role.getUid())) {
                        if (!role.isInMap()) {
                           continue;
                        }
                        if (GameState.getGameState().getTeamManager().findMember(role.getUid()) != null) {
                           continue;
                        }
                        GameState.getGameState().finishTransition().removeEntity(role);
                        instance.releaseRole(role.getUid());
                     }
                  }
               }
            }
            if (showPeople) {
               instance.requestRoleInfo(keys);
            }
         }
         instance.mainRole.clearMapState();
         if (EventEngine.getInstance().getCurrentState() instanceof GameState) {
            GameState.getGameState().updateHudPosition();
            // 同步频道设置
            ChatModule.sendFilterMask();
         }
      }
      saveSettings();
   }

   /**
    * Asks again for the basic info (1511) of the buffered roles whose uid is in uids; 0 entries
    * (the main role, roles left out) are skipped.
    */
   private void requestRoleInfo(long[] uids) {
      for (int i = 0; i < uids.length; i++) {
         if (uids[i] != 0L) {
            Message2 request = NetManager2.getInstance().newServerMessage(1511);
            request.writeByte(1);
            request.writeLong(uids[i]);
            request.enqueue();
         }
      }
   }

   /**
    * Flips showPeople and does the same per-role pass as refreshRoles, without touching music, the
    * HUD or the saved settings; with an empty buffer it only flips the flag.
    */
   public static void toggleShowPeople() {
      if (instance != null) {
         showPeople = !showPeople;
         ArrayBackedList rs = instance.roleList;
         if (rs == null || rs.size() == 0) {
            return;
         }
         long[] keys = new long[rs.size()];
         for (int i = rs.size() - 1; i >= 0; i--) {
            Hero role = (Hero) rs.get(i);
            if (role.getUid() != instance.mainRole.getUid()) {
               keys[i] = role.getUid();
               if (showPeople) {
                  role.refreshAll();
                  // 同步装备
                  role.syncAccessorySlot();
               } else {
                  if (!GameState.getGameState().getTeamManager().containsMember(role.getUid())) {
                     if (!role.isInMap()) {
                        continue;
                     }
                     if (GameState.getGameState().getTeamManager().findMember(role.getUid()) != null) {
                        continue;
                     }
                     GameState.getGameState().finishTransition().removeEntity(role);
                     instance.releaseRole(role.getUid());
                  }
               }
            }
         }
         if (showPeople) {
            instance.requestRoleInfo(keys);
         }
      }
   }

   /**
    * 检查版本
    */
   public static boolean checkResVersion() {
      try {
         boolean needRes = true;
         UpdateState state = ResourceUpdater.getInstance().getState();
         // A version of 0 means the updater has none, so the default 1.3.0 parts stay; otherwise
         // e.g. 1003002 splits into 1, 3 and 2.
         if (state.version != 0) {
            majorVersion = state.version / 1000000;
            minorVersion = state.version % 1000000 / 1000;
            patchVersion = state.version % 1000;
         }
         buildVersionString();

         int resLockId = "reslock".hashCode();
         ResourceUpdater.getInstance().setPinnedId(resLockId);
         InputStream resStream = ResourceManager.getInstance().getResourceStreamSafe(resLockId);
         // Packed code version, e.g. 1.3.0 gives 1003000.
         int resVersion = majorVersion * 1000000 + minorVersion * 1000 + patchVersion;
         // Without a "reslock" resource, the code version counts as the installed resource version
         // and resources are reported as needed.
         if (resStream == null) {
            resLastVersion = resVersion;
            resMinorVersion = -1;
            resBuildVersion = -1;
         } else {
            resStream.close();
            // Records the code version in the update state when it had none.
            if (state.version == 0) {
               state.version = resVersion;
            }
            /**
             * 依次为: resLastVersion, resMinorVersion, resBuildVersion
             */
            int[] resInfo = ResourceUpdater.getInstance().fetchInfo();
            resLastVersion = resInfo[0];
            resMinorVersion = resInfo[1];
            resBuildVersion = resInfo[2];

            // Equal versions mean nothing to download, so false is returned.
            if (resVersion == resLastVersion) {
               needRes = false;
            } else if (resVersion / 1000 > resLastVersion / 1000 || 1003 != resLastVersion / 1000) {
               System.out.println("********codeVersion:1003000, resLastVersion:" + resLastVersion
                     + ", resVersion:" + resVersion);
               throw new Exception("\u5ba2\u6237\u7aef\u7248\u672c\u8fc7\u65e7\uff0c\u8bf7\u4e0b\u8f7d\u6700\u65b0\u5ba2\u6237\u7aef\u3002");
            }
         }
         return needRes;
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves as thrown; rethrow never returns, and the throw
         // only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   public static void buildVersionString() {
      // E.g. with channel ids 5 and 3 this yields the title followed by "1.3.0(1.3.0) chid=5-3".
      versionText = gameTitle + majorVersion + "." + minorVersion + "." + patchVersion + "(1.3.0) chid="
            + (channelId >> 16) + "-" + (channelId & 0xffff);
   }

   /**
    * Loads channel settings, then registers the channel's command specs and login delegates; a
    * failed load is only logged and the two registration steps still run against the empty config.
    */
   public static void loadChannelInfo() {
      // 加载渠道信息
      channelConfig = new KeyValueConfig();
      try {
         KeyValueConfig config = channelConfig;
         Class cls = resourceClass;
         if (cls == null) {
               cls = GameSession.class;
            resourceClass = cls;
         }
         InputStream in = cls.getResourceAsStream("/channel_info.ini");
         try {
            config.load(in);
         } finally {
            if (in != null) {
               in.close();
            }
         }
         channelId = channelConfig.getInt("channel_id", 0);
         // E.g. channel_id 5 and channel_id_secondary 3 give (5 << 16) | 3 = 327683.
         channelId = channelConfig.getInt("channel_id_secondary", 0) | channelId << 16;
         buildVersionString();
      } catch (Exception e) {
         if (Logger.isDebugEnabled()) {
            Logger.debug("\u52a0\u8f7d\u6e20\u9053\u6587\u4ef6\u5931\u8d25:" + e).newLine();
         }
      }
      loadHelpers();
      loadLoginDelegates();
   }

   /**
    * 加载本地服务器
    */
   public static void initServerList() {
      // When specs are already registered, nothing more is added.
      try {
         CommandSpec[] helpers = CommandRegistry.getInstance().getSpecs();
         if (helpers != null && helpers.length > 0) {
            return;
         }
         // Each returned value becomes a PayTask only when it indexes GameConstants.tipLabels;
         // e.g. with five labels, [0, 2, 99] registers 0 and 2. A non-null answer returns even if
         // nothing was registered.
         int[] helperArray = NetManager2.getInstance().queryServerStatus(channelId);
         if (helperArray != null) {
            for (int i = 0; i < helperArray.length; i++) {
               if (helperArray[i] < GameConstants.tipLabels.length) {
                  PayTask helper = new PayTask(helperArray[i]);
                  CommandRegistry.getInstance().register(helper);
               }
            }
            return;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
      // 没有配置时使用默认项
      PayTask helper = new PayTask(1);
      CommandRegistry.getInstance().register(helper);
   }

   public static byte getSoundType() {
      return 1;
   }

   public static void runStartCallbacks() {
      // Runs a snapshot, so callbacks can change the list; an exception from one is printed and
      // the rest still run.
      Object[] callbacks = startCallbacks.toArray();
      for (int i = 0; i < callbacks.length; i++) {
         Runnable callback = (Runnable) callbacks[i];
         try {
            callback.run();
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }

   public static void runStopCallbacks() {
      // Same snapshot-and-continue rule as runStartCallbacks.
      Object[] callbacks = stopCallbacks.toArray();
      for (int i = 0; i < callbacks.length; i++) {
         Runnable callback = (Runnable) callbacks[i];
         try {
            callback.run();
         } catch (Throwable e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Does nothing until setScene supplies a view; both setScene and setMainRole call it, so either
    * order ends with the camera on the main role.
    */
   private void followMainRole() {
      if (mapView != null) {
         mapView.getController().setSprite(mainRole);
      }
   }

   private Hero obtainRole() {
      Hero role;
      // Takes from the tail of the pool under its lock; pooled heroes were already reset by the
      // cache sweep in execute.
      synchronized (rolePool) {
         if (rolePool.isEmpty()) {
            role = new Hero();
         } else {
            role = (Hero) rolePool.removeAt(rolePool.size() - 1);
         }
      }
      return role;
   }

   /**
    * Starts the current map's music only in GameState and only when no player exists; with music
    * off it stops any player.
    */
   private static void updateMusic() {
      if (musicEnabled) {
         if (musicPlayer == null && EventEngine.getInstance().getCurrentState() instanceof GameState) {
            playMusic(getMusicId(((ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData()).musicList));
         }
      } else if (musicPlayer != null) {
         stopMusic();
      }
   }

   private static void loadLoginDelegates() {
      // Comma-separated class names, each built with its no-argument constructor and registered;
      // one failure is printed and the others still load.
      String delegates = channelConfig.get("login_delegates");
      if (delegates != null) {
         String[] delegateArr = StreamUtil.split(delegates, ',');
         for (int i = 0; i < delegateArr.length; i++) {
            String cls = delegateArr[i];
            try {
               ViewModule.register((ViewModule) Class.forName(cls).newInstance());
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   private static void loadHelpers() {
      // 加载渠道提示信息
      String pHelpName = channelConfig.get("phelper");
      try {
         if (pHelpName != null) {
            CommandSpec[] helpers = ((CommandProvider) Class.forName(pHelpName).newInstance()).getSpecs();
            for (int i = 0; i < helpers.length; i++) {
               CommandSpec helper = helpers[i];
               CommandRegistry.getInstance().register(helper);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // 将 Calendar 的星期 (周日为 1) 转为周一为 1 的星期
   public static int toWeekday(int dayOfWeek) {
      // E.g. Sunday (1) maps to 7 and Monday (2) to 1; any value outside 1 to 7 throws.
      int weekday;
      switch (dayOfWeek) {
      case 1:
         weekday = 7;
         break;
      case 2:
         weekday = 1;
         break;
      case 3:
         weekday = 2;
         break;
      case 4:
         weekday = 3;
         break;
      case 5:
         weekday = 4;
         break;
      case 6:
         weekday = 5;
         break;
      case 7:
         weekday = 6;
         break;
      default:
         throw new RuntimeException(Messages.translate("Common.125") + dayOfWeek);
      }
      return weekday;
   }

   public static String getSoundName(short id) {
      return MapNode.describe(id);
   }

   public static void loadSettings() {
      if (!settingsLoaded) {
         settingsLoaded = true;
         // Bytes saved by saveSettings take precedence over the bundled resource keyed by the hash
         // of the same name.
         byte[] data = DataStore.getInstance().load("GameSetting");
         InputStream stream;
         if (data == null) {
            stream = ResourceManager.getInstance().getResourceStreamSafe("GameSetting".hashCode());
         } else {
            stream = new ByteArrayInputStream(data);
         }
         if (stream == null) {
            if (Logger.isDebugEnabled()) {
               Logger.debug("\u6ca1\u6709\u627e\u5230\u914d\u7f6e\u6587\u4ef6:GameSetting").newLine();
            }
         } else {
            KeyValueConfig config = new KeyValueConfig();
            try {
               config.load(stream);
               // Kept whole so saveSettings writes back keys no field owns; it is replaced only
               // after a successful load.
               settingRecord = config;
               enableWeatherSystem = config.getBoolean("cfg_enable_weather_system", false);
               autoSelectMapLine = config.getBoolean("cfg_auto_select_map_line", false);
               // Keys with a field default keep the current value when absent; the others fall
               // back to fixed constants, so e.g. loadSceneSpriteSync becomes true when its key is
               // missing.
               bufferAreaRoleCount = (short) config.getInt("cfg_bufferArea_role_count", bufferAreaRoleCount);
               enableChatPopup = config.getBoolean("cfg_enable_chat_popup", true);
               enableGhostShadow = config.getBoolean("cfg_enable_ghost_shadow", true);
               enableSpriteAlpha = config.getBoolean("cfg_enable_sprite_alpha", true);
               uiAlpha = (short) config.getInt("cfg_ui_alpha", 255);
               showPeople = config.getBoolean("cfg_enable_showPeople", true);
               enableMissionAutoFindWay = config.getBoolean("cfg_enable_mission_auto_findWay", true);
               ChatModule.filterMask = (short) config.getInt("cfg_enable_channel", 255);
               bufferAreaRoleCount = (short) config.getInt("cfg_bufferArea_role_count", bufferAreaRoleCount);
               loadSceneSpriteSync = config.getBoolean("cfg_load_scene_sprite_syn", true);
               mapSpriteVisibility = config.getInt("cfg_map_sprite_object_visibility", mapSpriteVisibility);
               mapEffectLevel = config.getInt("cfg_map_effect_level", mapEffectLevel);
               missionAutoFindWayMaxLv = config.getInt("cfg_mission_auto_findWay_max_lv", missionAutoFindWayMaxLv);
               IconLabel.soundEnabled = config.getBoolean("UEButton.vibratable", true);
            } catch (IOException e) {
               e.printStackTrace();
            } finally {
               try {
                  stream.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   public static void addListener(Scene listener) {
      eventListeners.addLast(listener);
   }

   public static void showMusicDialog(EngineListener listener) {
      // The listener gets the choice later from onEngineEvent and is cleared after one answer.
      getInstance().pendingListener = listener;
      // Modes 1 and 2 answer at once without asking; the window's buttons send 660011 (on) or
      // 660012 (off) back to this instance.
      if (musicPromptMode == 1) {
         getInstance().onEngineEvent(getInstance(), 660012);
      } else if (musicPromptMode == 2) {
         getInstance().onEngineEvent(getInstance(), 660011);
      } else if (useDefaultDialog) {
         GameClient client = GameClient.getInstance();
         Messages.translate("Common.63");
         Messages.translate("Common.64");
         Messages.translate("Common.65");
         getInstance();
         client.showNotice();
      } else {
         ItemTooltipHelper.openWindow(Messages.translate("Common.62"), Messages.translate("Common.63"),
               Messages.translate("Common.64"), 660011, Messages.translate("Common.65"), 660012, getInstance());
      }
   }

   private void releasePoint(Point2 point) {
      synchronized (pointPool) {
         // Points past the cap are dropped and left to garbage collection.
         if (pointPool.size() < maxPoolSize) {
            pointPool.push(point);
         }
      }
   }

   public static void saveSettings() {
      KeyValueConfig config = new KeyValueConfig();
      // Starting from a copy of the loaded record keeps keys that no field here owns.
      config.putAll(settingRecord);
      config.put("cfg_auto_select_map_line", String.valueOf(autoSelectMapLine));
      config.put("cfg_bufferArea_role_count", String.valueOf(bufferAreaRoleCount));
      config.put("cfg_enable_chat_popup", String.valueOf(enableChatPopup));
      config.put("cfg_enable_ghost_shadow", String.valueOf(enableGhostShadow));
      config.put("cfg_enable_sprite_alpha", String.valueOf(enableSpriteAlpha));
      config.put("cfg_ui_alpha", String.valueOf(uiAlpha));
      config.put("cfg_enable_weather_system", String.valueOf(enableWeatherSystem));
      config.put("cfg_enable_showPeople", String.valueOf(showPeople));
      config.put("cfg_enable_channel", String.valueOf(ChatModule.filterMask));
      config.put("cfg_bufferArea_role_count", String.valueOf(bufferAreaRoleCount));
      config.put("cfg_enable_mission_auto_findWay", String.valueOf(enableMissionAutoFindWay));
      config.put("cfg_load_scene_sprite_syn", String.valueOf(loadSceneSpriteSync));
      config.put("cfg_map_sprite_object_visibility", String.valueOf(mapSpriteVisibility));
      config.put("cfg_map_effect_level", String.valueOf(mapEffectLevel));
      config.put("cfg_mission_auto_findWay_max_lv", String.valueOf(missionAutoFindWayMaxLv));
      config.put("UEButton.vibratable", String.valueOf(IconLabel.soundEnabled));
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      try {
         config.save(stream);
         // Stored under the same name loadSettings reads first; a write failure is only printed.
         DataStore.getInstance().save("GameSetting", stream.toByteArray());
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * True only when the map allows following, the two are not in the same non-zero team, the main
    * role is not following in a team, both are level 20 or more, and the role is not the main
    * role's mate, a friend or an applicant.
    */
   public static boolean shouldFollowRole(Hero role) {
      if (role == null) {
         return false;
      }
      if (!((ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData()).allowsFollow()) {
         return false;
      }
      PlayerUnit host = getInstance().mainRole;
      if (host.getTeamId() == role.getTeamId() && host.getTeamId() != 0L) {
         return false;
      }
      if (host.getTeamId() != 0L && getInstance().mainRole.isFollowing()) {
         return false;
      }
      if (host.getLevel() < 20 || role.getLevel() < 20) {
         return false;
      }
      RelationModule rl = GameState.getGameState().getRelationModule();
      if (rl.hasCurrentRelation()) {
         RelationInfo mate;
         if (host.getGender() == 0) {
            // Which relation counts as the mate depends on the main role's gender: secondary for
            // 0, primary otherwise.
            mate = rl.getSecondaryRelation();
         } else {
            mate = rl.getPrimaryRelation();
         }
         if (mate != null && role.getUid() == mate.getUserId()) {
            return false;
         }
      }
      if (rl.hasFriend(role.getUid())) {
         return false;
      }
      return !rl.hasApplicant(role.getUid());
   }

   /**
    * Created lazily and registered with NetManager2 once, on first access.
    */
   public static GameSession getInstance() {
      if (instance == null) {
         instance = new GameSession();
         NetManager2.getInstance().setListener(instance);
      }
      return instance;
   }

   private Point2 obtainPoint(int x, int y) {
      Point2 p;
      synchronized (pointPool) {
         // A pooled point is reused when one exists; either way its coordinates are set under the
         // pool lock.
         p = (Point2) pointPool.poll();
         if (p == null) {
            p = new Point2();
         }
         p.moveTo(x, y);
      }
      return p;
   }

   public static void playSound(int id) {
      // The type is only logged; each call loads a fresh player for the id and starts it, printing
      // any start failure.
      byte type = musicType;
      if (soundEnabled) {
         if (Logger.isDebugEnabled()) {
            Logger.debug("\u97f3\u4e50\u7c7b\u578b\uff1a" + type).newLine();
         }
         Player player = ResourceFactory.getInstance().load(id);
         if (player != null) {
            try {
               player.start();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
   }

   /**
    * Shares the map and team checks with shouldFollowRole but instead rejects fighting or stalled
    * roles, with no level or relation test.
    */
   public static boolean canInteract(Hero role) {
      boolean result;
      if (!((ActivityNoticePacket) GameState.getGameState().finishTransition().getMapData()).allowsFollow()) {
         result = false;
      } else {
         PlayerUnit host = getInstance().mainRole;
         result = host.getTeamId() == role.getTeamId() && host.getTeamId() != 0L ? false
               : host.getTeamId() != 0L && getInstance().mainRole.isFollowing() ? false
                     : role.isFighting() ? false : !role.isStalled();
      }
      return result;
   }

   public static int getMusicId(String shortName) {
      String name = shortName;
      // E.g. type 1 with "town" hashes "musics\\mp3\\town.mp3"; this hash is the id startMusic
      // passes to ResourceFactory.load.
      switch (musicType) {
      case 0:
         name = "musics\\mid\\" + shortName + ".mid";
         break;
      case 1:
         name = "musics\\mp3\\" + shortName + ".mp3";
         break;
      }
      return name.hashCode();
   }

   private void recycleRole(Hero role) {
      // The list holds pairs, a timestamp at even index and the role after it; takeRecycledRole
      // and the cache sweep in execute rely on that layout.
      synchronized (recycledRoles) {
         if (Logger.isDebugEnabled()) {
            int count = recycledRoles.size();
            // Duplicates are only logged; the role is still appended.
            for (int i = 0; i < count; i++) {
               if (recycledRoles.get(i) == role) {
                  Logger.debug("\u89d2\u8272\u7f13\u5b58\u627e\u5230\u91cd\u590d\u7684\u89d2\u8272\u5bf9\u8c61:" + role)
                        .newLine();
               }
            }
         }
         recycledRoles.addLast(new Long(System.currentTimeMillis()));
         recycledRoles.addLast(role);
      }
   }

   /**
    * Records only the latest request; at most one soundTimer is queued, and execute plays whatever
    * id is pending when it runs.
    */
   public static void playMusic(int musicId) {
      byte type = musicType;
      if (musicEnabled) {
         synchronized (GameSession.class) {
            pendingMusicId = musicId;
            pendingMusicType = type;
            if (!musicScheduled) {
               musicScheduled = true;
               soundTimer = new StateHolder(getInstance(), 0);
               TaskQueue.getIoQueue().submit(soundTimer);
            }
         }
      }
   }

   private void handleRoleRemoval(MapObject mapObject) {
      // Only stalled heroes are released when a move ends or is interrupted.
      if (mapObject instanceof Hero) {
         Hero role = (Hero) mapObject;
         if (role.isStalled()) {
            releaseRole(role.getUid());
         }
      }
   }

   private void fireEvent(int eventType) {
      if (eventListener != null) {
         eventListener.onEngineEvent(this, eventType);
      }
   }

   private Hero takeRecycledRole(long uid) {
      synchronized (recycledRoles) {
         int count = recycledRoles.size();
         // Steps by 2 over the pairs; removing index i twice drops the timestamp and then the role
         // that shifted into its place.
         for (int i = 0; i < count; i += 2) {
            Hero role = (Hero) recycledRoles.get(i + 1);
            if (role.getUid() == uid) {
               recycledRoles.removeAt(i);
               recycledRoles.removeAt(i);
               return role;
            }
         }
         return null;
      }
   }

   private static boolean startMusic(int musicId) {
      boolean started = true;
      // Same id with a live player just restarts it; if that start throws, control falls through
      // to a full reload.
      if (musicId == currentMusicId && musicPlayer != null) {
         try {
            musicPlayer.start();
            return started;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      currentMusicId = musicId;
      // Stopping first also cancels the fade timer, whose tick reads the player.
      stopMusic();
      if ((musicPlayer = ResourceFactory.getInstance().load(musicId)) == null) {
         started = false;
      } else {
         try {
            musicPlayer.prepare();
            musicPlayer.start();
         } catch (Exception e) {
            // A failed prepare or start leaves no player and reports false, so updateMusic will
            // try again later.
            e.printStackTrace();
            musicPlayer = null;
            started = false;
         }
      }
      return started;
   }

   // 数值越小关系越近, -1 表示没有关系
   private byte getRelationPriority(long uid) {
      // Mapping: team member 1, secondary relation 2, primary relation 3, friend 4, applicant 5,
      // blocked 6; a negative uid or no main role gives -1. getOrCreateRoleById keeps ranks below
      // 6 and may evict ranks above 5.
      int priority = -1;
      if (uid >= 0L && mainRole != null) {
         GroupModule team = GameState.getGameState().getTeamManager();
         if (team.hasMembers() && team.findMember(uid) != null) {
            priority = 1;
         } else {
            RelationModule rl = GameState.getGameState().getRelationModule();
            if (rl.getSecondaryRelation() != null && rl.getSecondaryRelation().getUserId() == uid) {
               priority = 2;
            } else if (rl.getPrimaryRelation() != null && rl.getPrimaryRelation().getUserId() == uid) {
               priority = 3;
            } else if (rl.hasFriend(uid)) {
               priority = 4;
            } else if (rl.hasApplicant(uid)) {
               priority = 5;
            } else if (rl.hasBlocked(uid)) {
               priority = 6;
            } else if (rl.hasBlocked(uid)) {
               priority = 7;
            }
         }
      }
      return (byte) priority;
   }

   /**
    * Removes the first buffered role with this uid and returns it, or null. A follow leader's
    * chain is dissolved and its other members leave their maps; a follower just leaves its chain.
    * The role itself stays on its map.
    */
   private Hero removeRoleFromBuffer(long uid) {
      int memberIndex = 0;
      int count = roleList.size();
      int index = 0;
      Hero role;
      while (index < count) {
         role = (Hero) roleList.get(index);
         if (role.getUid() != uid) {
            index++;
            continue;
         }
         if (role.isFollowLeader()) {
            FollowChain chain = findGroup(role.getTeamId());
            if (chain != null) {
               ArrayBackedList members = chain.getChain();
               int memberCount = members.size();
               for (; memberIndex < memberCount; memberIndex++) {
                  Hero member = (Hero) members.get(memberIndex);
                  if (member.getUid() != uid && member.getMap() != null) {
                     member.getMap().removeEntity(member);
                  }
               }
               removeGroup(chain);
            }
         } else if (role.isFollowing()) {
            FollowChain chain = findGroup(role.getTeamId());
            if (chain != null) {
               chain.remove(role);
            }
         }
         roleList.removeAt(index);
         return role;
      }
      role = null;
      return role;
   }

   /**
    * Anchors the game clock: later reads add the engine time elapsed since this call to gameTime.
    */
   private void setClock(long gameTime) {
      gameCalendar.setTime(new Date(gameTime));
      this.baseGameTime = gameTime;
      baseTimeMillis = EventEngine.currentTime();
   }

   public static void logout() {
      // Message 2610 carries no body; event 654223 from the countdown and stuck dialogs also ends
      // here.
      NetManager2.getInstance().newServerMessage(2610).enqueue();
   }

   /**
    * Ends the application (the player confirmed leaving the game).
    */
   public static void exitGame() {
      EventEngine.getHost().reset();
   }

   public static void stopMusic() {
      if (musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
         } catch (Exception e) {
            e.printStackTrace();
         }
         if (getInstance().soundFadeTimer != null) {
            getInstance().soundFadeTimer.stopIfRunning();
            getInstance().soundFadeTimer = null;
         }
      }
   }

   /**
    * Appearance slot 1 (the head) of a role changed: the role panel redraws the portrait.
    */
   public final void refreshPortrait() {
      GameClient client = GameClient.getInstance();
      if (client != null) {
         client.refreshRoleInfo();
      }
   }

   public static void clearScreen() {
      GameClient.getInstance().clearScreen();
   }

   @Override
   public final void release() {
      synchronized (recycledRoles) {
         recycledRoles.clear();
      }
   }

   public final void cancelTimeSync() {
      if (heartbeatTimer != null) {
         // The field keeps the stopped task; startTimeSync replaces it because it is no longer
         // running.
         heartbeatTimer.stopIfRunning();
      }
   }

   public final Hero getRole(long uid) {
      // Never forces, so it can return null when the buffer has no room.
      return getOrCreateRoleById(uid, false);
   }

   /**
    * Returns a buffered role or builds one. With no room (see below) it returns null unless force
    * is set. A new role starts hidden with placeholder name "ID:<uid>", and message 1511 asks the
    * server for its basic info.
    */
   public final Hero getOrCreateRoleById(long uid, boolean force) {
      Hero role = findRoleById(uid);
      if (role == null) {
         boolean hasRoom;
         // Each branch sets hasRoom exactly once; break search leaves the block with it set.
         search: {
            // E.g. with a cap of 8, the ninth role still fits; from the tenth on an existing role
            // must be evicted.
            if (roleList.size() > bufferAreaRoleCount) {
               // Blocked uids (rank 6 or more) get no room once the buffer is over the cap;
               // unrelated uids (-1) pass this test.
               if (getRelationPriority(uid) < 6) {
                  // Once related extras reach the cap, the newest recyclable role of rank above 5
                  // is evicted.
                  if (extraRoleCount >= bufferAreaRoleCount) {
                     for (int i = roleList.size() - 1; i >= 0; i--) {
                        Hero candidate = (Hero) roleList.get(i);
                        if (candidate != null && candidate.recyclable && getRelationPriority(candidate.getUid()) > 5) {
                           candidate.clearProfile();
                           roleList.removeAt(i);
                           hasRoom = true;
                           break search;
                        }
                     }
                     hasRoom = false;
                  } else {
                     // Otherwise the newest recyclable role is evicted when the incoming uid is
                     // unrelated, and extraRoleCount grows. E.g. cap 8, nine roles, extraRoleCount
                     // 2: the last recyclable role is dropped and the count becomes 3.
                     for (int i = roleList.size() - 1; i >= 0; i--) {
                        Hero candidate = (Hero) roleList.get(i);
                        if (candidate != null && candidate.recyclable && getRelationPriority(uid) == -1) {
                           candidate.clearProfile();
                           extraRoleCount++;
                           roleList.removeAt(i);
                           hasRoom = true;
                           break search;
                        }
                     }
                     hasRoom = false;
                  }
               } else {
                  hasRoom = false;
               }
            } else {
               // Related roles count as extras; releaseRole decrements for the same test.
               if (getRelationPriority(uid) != -1) {
                  extraRoleCount++;
               }
               hasRoom = true;
            }
         }
         if (!hasRoom && !force) {
            role = null;
         } else {
            // An object recycled for this same uid is preferred over a pooled or new one.
            role = takeRecycledRole(uid);
            if (role == null) {
               role = obtainRole();
            }
            // Every field is set again because pooled and recycled heroes may carry earlier state.
            role.recyclable = true;
            role.persistent = force;
            role.setVisible(false);
            role.setStateType((byte) 6);
            role.setMapId(GameState.getGameState().getCurrentMapId());
            role.setLeaving(false);
            role.addListener((MapObjectListener) this);
            role.setUid(uid);
            roleList.addLast(role);
            // Each role gets its own copy of the shared animation so sequences play independently.
            AnimPlayer anim = GameState.getResources().copy();
            anim.playSequence(0, true, false);
            role.setAnimation(anim);
            role.setName2("ID:" + role.getUid());
            Message2 request = NetManager2.getInstance().newServerMessage(1511);
            request.writeByte(1);
            request.writeLong(role.getUid());
            request.enqueue();
            if (Logger.isDebugEnabled()) {
               Logger.debug("\u8bf7\u6c42\u89d2\u8272\u57fa\u672c\u4fe1\u606f\uff1a" + role.getUid()).newLine();
            }
            if (Logger.isDebugEnabled()) {
               Logger.debug("Common.java").debug(":").debug("Common").debug(".").debug("getOrCreateRoleById")
                     .debug("():").debug("\u65b0\u5efa\u89d2\u8272:").debug(uid).newLine();
            }
         }
      }
      return role;
   }

   public final Object getAttribute(Object key) {
      Object value = null;
      if (attributes != null) {
         // Linear scan over the key and value pairs; null when the key is absent.
         int count = attributes.size() / 2;
         for (int i = 0; i < count; i++) {
            if (attributes.get(i * 2).equals(key)) {
               return attributes.get(i * 2 + 1);
            }
         }
      }
      return value;
   }

   public final void resetLocalRolePos(int x, int y) {
      // Drops the whole pending path into the pool and leaves one point at cell (x, y) as the
      // start of the next batch, clearing the stuck state.
      if (mainRole.isMoving()) {
         mainRole.stopMoving();
      }
      if (Logger.isDebugEnabled()) {
         Logger.debug("resetLocalRoleSynPos:" + x + "/" + y).newLine();
      }
      int count = pathPoints.size();
      for (int i = 0; i < count; i++) {
         releasePoint((Point2) pathPoints.removeAt(0));
      }
      pathPoints.addLast(obtainPoint(x, y));
      moveElapsed = 0;
      stuckPrompted = false;
   }

   @Override
   public final void onEvent(int eventType, Object data) {
      // Event 1 is a final disconnect. The window's button sends 3111 back here, which returns to
      // the login screen. The connection is closed before the main role is removed.
      if (eventType == 1 && promptOnDisconnect) {
         disconnected = true;
         ItemTooltipHelper.openWindow(Messages.translate("Common.131"), "" + data + Messages.translate("Common.132"),
               Messages.translate("Common.133"), 3111, this, true);
         try {
            NetManager2.getInstance().close();
         } catch (IOException e2) {
            e2.printStackTrace();
         }
         // Only a main role outside any team is stopped.
         if (mainRole != null && mainRole.getTeamId() == 0L) {
            mainRole.stopMoving();
         }
      } else if (eventType == 3) {
         ItemTooltipHelper.sendChatMessage(Messages.translate("Common.134"), "" + data);
         if (mainRole.getTeamId() == 0L) {
            mainRole.stopMoving();
         }
      } else if (eventType == 2) {
         ItemTooltipHelper.sendChatMessage(Messages.translate("Common.136"), "" + data);
         if (mainRole.getTeamId() == 0L) {
            mainRole.stopMoving();
         }
      }
   }

   public final void removeGroup(FollowChain chain) {
      // Clears the chain's members before dropping it from followChains.
      chain.clear();
      followChains.remove(chain);
      if (Logger.isDebugEnabled()) {
         Logger.debug("\u89e3\u6563\u8ddf\u968f \uff1a + " + chain).newLine();
      }
   }

   public final void setMainRole(PlayerUnit role) {
      // The listener moves from the old role to the new one so map callbacks only follow the
      // current main role.
      if (this.mainRole != null) {
         this.mainRole.removeListener((MapObjectListener) this);
      }
      this.mainRole = role;
      if (this.mainRole != null) {
         this.mainRole.recyclable = true;
         this.mainRole.persistent = true;
         this.mainRole.addListener((MapObjectListener) this);
         pathPoints.clear();
         // Starting the path at the role's current cell needs mapView to be set already.
         if (this.mainRole.isInMap()) {
            MapData map = mapView.getMapData();
            resetLocalRolePos(this.mainRole.getX() / map.getCellWidth(), this.mainRole.getY() / map.getCellHeight());
         }
         followMainRole();
      }
   }

   public final void selectRole(Hero role) {
      if (role != null) {
         // Without loaded info, message 1507 is sent and the role is kept as pendingRole so the
         // reply can fill and show it.
         if (!role.infoLoaded) {
            Message2 request = NetManager2.getInstance().newServerMessage(1507);
            request.writeLong(role.getUid());
            request.enqueue();
            pendingRole = role;
         } else {
            GameClient.getInstance().showRoleInfo(role);
         }
      }
   }

   public final void setScene(MapDriver view) {
      this.mapView = view;
      followMainRole();
      // Reapplies the effect level to the new view.
      setMapEffectLevel(mapEffectLevel);
   }

   @Override
   public final void onMapEntered(MapDriver map, MapObject mapObject) {}

   @Override
   public final void onVisibilityChanged(MapObject mapObject) {}

   @Override
   public final void onLayerChanged(MapObject mapObject, byte from, byte to) {}

   @Override
   public final void onMoved(MapObject mapObject, int fromX, int fromY, int toX, int toY) {
      int cellWidth = 16;
      if (mapObject == mainRole) {
         GameClient.getInstance().getSoundSystem().centerOn(toX, toY);
         if (!GameState.getGameState().isSwitchingMap()) {
            MapData map = mapView.getMapData();
            int cellHeight;
            if (map == null) {
               cellHeight = 16;
            } else {
               cellWidth = map.getCellWidth();
               cellHeight = map.getCellHeight();
            }
            int cellX = toX / cellWidth;
            int cellY = toY / cellHeight;
            GameClient.getInstance().setMiniMapPos(cellX, cellY);
            synchronized (pathPoints) {
               // An empty path first gets the starting cell so the batch sent has an origin.
               if (pathPoints.isEmpty()) {
                  pathPoints.addLast(obtainPoint(fromX / cellWidth, fromY / cellHeight));
               }
               Point2 last = (Point2) pathPoints.getLast();
               if (last.xCoord != cellX || last.yCoord != cellY) {
                  pathPoints.addLast(new Point2(cellX, cellY));
               }
            }
         }
      }
   }

   @Override
   public final void onBoundsChanged(MapObject mapObject, int i1, int i2, int i3, int i4, int i5, int i6, int i7,
         int i8) {}

   @Override
   public final void onChildAdded(MapObject mapObject, MapObject other) {}

   @Override
   public final void onMessage(Message2 message) {}

   public final void putAttribute(Object key, Object value) {
      int i = 0;
      // Null keys are rejected; a null value removes the key's pair, a known key gets its value
      // replaced in place, and a new key is appended as a pair.
      if (key == null) {
         throw new NullPointerException("key cann't be null.");
      }
      if (attributes == null) {
         attributes = new ArrayBackedList();
      }
      if (value == null) {
         int count = attributes.size() / 2;
         for (; i < count; i++) {
            if (attributes.get(i * 2).equals(key)) {
               attributes.removeAt(i * 2);
               attributes.removeAt(i * 2);
               return;
            }
         }
         return;
      }
      int count = attributes.size() / 2;
      while (true) {
         if (i >= count) {
            attributes.addLast(key);
            attributes.addLast(value);
            break;
         }
         if (attributes.get(i * 2).equals(key)) {
            attributes.set(i * 2 + 1, value);
            break;
         }
         i++;
      }
   }

   public final void setTimeZone(String id) {
      gameCalendar.setTimeZone(TimeZone.getTimeZone(id));
      localCalendar.setTimeZone(TimeZone.getTimeZone(id));
   }

   public final void setOthersMasked(boolean masked) {
      int count = roleList.size();
      for (int i = 0; i < count; i++) {
         Hero role = (Hero) roleList.get(i);
         // Every buffered role except the main role is masked or unmasked.
         if (role.getUid() != mainRole.getUid()) {
            role.setHidden3(masked);
         }
      }
   }

   @Override
   public final boolean execute(StateHolder timer) {
      boolean keepRunning = false;
      // The cache sweep removes pairs older than 20000 ms and steps back by 2 so the pair shifted
      // into the slot is checked. E.g. pairs at 0 and 2 with the first expired: after removal i
      // becomes 0 again and count drops from 4 to 2.
      if (timer == cacheTimer) {
         synchronized (recycledRoles) {
            int count = recycledRoles.size();
            long now = System.currentTimeMillis();
            for (int i = 0; i < count; i += 2) {
               Long recycledAt = (Long) recycledRoles.get(i);
               Hero role = (Hero) recycledRoles.get(i + 1);
               if (now - recycledAt >= 20000L) {
                  recycledRoles.removeAt(i);
                  recycledRoles.removeAt(i);
                  i -= 2;
                  count -= 2;
                  synchronized (rolePool) {
                     // Only 20 reset heroes are kept; expired ones beyond that are dropped.
                     if (rolePool.size() < 20) {
                        role.reset();
                        rolePool.addLast(role);
                     }
                  }
               }
            }
            // Returning here keeps the cache timer alive and skips the checks below.
            return true;
         }
      }
      if (timer == heartbeatTimer) {
         requestTimeSync();
         keepRunning = true;
      } else if (timer == soundFadeTimer) {
         // Fades in by steps of 10 and stops once 100 is reached, e.g. 70, 80, 90, 100.
         int volume = musicPlayer.getVolume() + 10;
         musicPlayer.setVolume(volume);
         if (volume < 100) {
            keepRunning = true;
         }
      } else if (timer == soundTimer) {
         int musicId;
         byte type;
         // The pending id is taken and zeroed under the lock, while loading runs outside it.
         synchronized (GameSession.class) {
            musicId = pendingMusicId;
            type = pendingMusicType;
            pendingMusicId = 0;
         }
         startMusic(musicId);
         synchronized (GameSession.class) {
            // A request that came in while music was starting keeps this task running to play it;
            // otherwise musicScheduled is cleared so the next playMusic queues a new task.
            if (pendingMusicId != 0) {
               keepRunning = true;
            } else {
               musicScheduled = false;
            }
         }
      }
      return keepRunning;
   }

   @Override
   public final boolean onEngineEvent(Object source, int eventType) {
      // Only 110 and 111 from the engine, and 3111 and 1010, return true; 654223, 660011 and
      // 660012 are acted on but fall through to false.
      boolean handled = true;
      if (source instanceof EventEngine) {
         EventEngine engine = (EventEngine) source;
         if (eventType == 110) {
            GameClient client = GameClient.getInstance();
            engine.getMessageName();
            engine.getMessageArg();
            client.dispose();
            return handled;
         }
         if (eventType == 111) {
            if (Logger.isDebugEnabled()) {
               GameClient.getInstance().setViewText(engine.getPendingName(), engine.getPendingArg());
            }
            return handled;
         }
      } else {
         if (eventType == 3111) {
            // 网络连接断开，重回登录界面
            if (EventEngine.getInstance().getCurrentState() instanceof BattleState) {
               GameState.getGameState().leaveBattle();
            }
            stopMusic();
            GameClient.getInstance().returnToLogin();
            return handled;
         }
         if (eventType == 654223) {
            logout();
         } else if (eventType == 660011) {
            // 开启音乐
            musicEnabled = true;
            updateMusic();
            if (pendingListener != null) {
               pendingListener.onEngineEvent(this, eventType);
               pendingListener = null;
            }
         } else if (eventType == 660012) {
            // 关闭音乐
            musicEnabled = false;
            updateMusic();
            if (pendingListener != null) {
               pendingListener.onEngineEvent(this, eventType);
               pendingListener = null;
            }
         } else if (eventType == 1010) {
            NetManager2.getInstance().newServerMessage(1547).enqueue();
            return handled;
         }
      }
      return false;
   }

   /**
    * With refresh the clock is first extrapolated to now; otherwise the value from the last update
    * is returned. The other game-time getters with a refresh flag work the same way.
    */
   public final int getDay(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.DAY_OF_MONTH);
   }

   public final Hero findRoleById(long uid) {
      Hero role;
      // The main role is checked first because it is matched by uid without searching the buffer.
      if (mainRole.getUid() != uid) {
         int count = roleList.size();
         for (int i = 0; i < count; i++) {
            role = (Hero) roleList.get(i);
            if (role.getUid() == uid) {
               return role;
            }
         }
         return null;
      }
      role = mainRole;
      return role;
   }

   @Override
   public final void onStatus(int attempts) {
      this.reconnectAttempts = attempts;
      // This acts only after onClose set reconnecting. The connection-lost dialog is
      // replaced by one reconnect dialog that is reused, and its text shows the attempt count.
      if (reconnecting) {
         if (connectionLostDialog != null) {
            connectionLostDialog.dismiss();
            connectionLostDialog = null;
         }
         if (reconnectDialog == null) {
            reconnectDialog = new OptionDialog();
            reconnectDialog.setModal(true);
            reconnectDialog.setComponentId(300010);
            reconnectDialog.setTitleText(Messages.translate("Common.143"));
         }
         reconnectDialog.setTitle(Messages.translate("Common.144") + attempts + Messages.translate("Common.145"));
         reconnectDialog.reselect();
         if (!reconnectDialog.isShowing()) {
            reconnectDialog.popupCentered();
         }
      }
   }

   public final void onMapChanged(int major, int minor) {
      // Fires 654221 to the result listeners when the pair matches the code's major and minor
      // version, 654222 otherwise.
      if (major == majorVersion && minor == minorVersion) {
         fireEvent(654221);
      } else {
         fireEvent(654222);
      }
   }

   public final void addResultListener(EngineListener listener) {
      // Listeners are combined into one composite, so each fireEvent reaches all of them.
      eventListener = CompositeListener.combine(eventListener, listener);
   }

   @Override
   public final void onMapLeft(MapDriver map, MapObject mapObject) {}

   @Override
   public final void onExited(MapObject mapObject) {
      // Stalled roles are released when a move completes; for the main role the path progress is
      // updated.
      handleRoleRemoval(mapObject);
      if (Logger.isDebugEnabled()) {
         Logger.debug("Common.java").debug(":").debug("Common").debug(".").debug("moveCompleted").debug("():")
               .debug(mapObject).newLine();
      }
      if (mapObject == mainRole) {
         FunctionCenter.getInstance().updatePathProgress();
      }
   }

   @Override
   public final void onDirtyBoundsChanged(MapObject mapObject, int i1, int i2, int i3, int i4, int i5, int i6, int i7,
         int i8) {}

   @Override
   public final void onChildRemoved(MapObject mapObject, MapObject other) {}

   /**
    * Reads role details in the fixed order the server writes them; any field added or skipped
    * shifts everything after it. Does nothing, and reads nothing, without a pendingRole.
    */
   public final void readRoleDetail(Message2 message) {
      if (pendingRole != null) {
         byte count = message.readByte();
         for (int n = 0; n < count; n++) {
            short templateId = message.readShort();
            long itemId = message.readLong();
            byte slot = message.readByte();
            byte quality = message.readByte();
            byte starLevel = message.readByte();
            short durability = message.readShort();
            String name = message.readString();
            boolean bound = message.readBoolean();
            EquipmentProps item = new EquipmentProps();
            item.setOwnerId(templateId);
            item.setCreateTime(itemId);
            item.setQuality(quality);
            item.setLevel(starLevel);
            item.setPosition(durability);
            item.setName(name);
            item.setSubType((byte) 3);
            item.setFlag((byte) 15, bound);
            // Slot 10 replaces subtype 3 with 19, and slot 9 also gets category 9.
            if (slot == 10) {
               item.setSubType((byte) 19);
            }
            if (slot == 9) {
               item.setCategory((byte) 9);
            }
            // The slot byte indexes equipment directly.
            pendingRole.equipment[slot] = item;
         }
         pendingRole.setHp(message.readInt());
         pendingRole.setMaxHp((short) message.readInt());
         pendingRole.setMp(message.readInt());
         pendingRole.setMaxMp(message.readInt());
         // These four shorts are read only to keep the stream aligned.
         message.readShort();
         message.readShort();
         message.readShort();
         message.readShort();
         pendingRole.setAttack(message.readShort());
         pendingRole.setDefense(message.readShort());
         pendingRole.setMagic(message.readShort());
         pendingRole.setMagicDefense(message.readShort());
         pendingRole.setHitRate(message.readShort());
         pendingRole.setDodgeRate(message.readShort());
         pendingRole.setCritRate(message.readShort());
         pendingRole.setSpeed(message.readShort());
         pendingRole.setLuck(message.readShort());
         pendingRole.setGuildName(message.readString());
         pendingRole.setExperience(message.readInt());
         pendingRole.setTitle(message.readString());
         pendingRole.setSpouseName(message.readString());
         GameClient.getInstance().showRoleInfo(pendingRole);
      }
   }

   public final void selectRoleByName(String name) {
      // A buffered match is selected locally; otherwise message 1548 asks the server by name.
      if (name != null) {
         Hero role = findRoleByName(name);
         if (role != null) {
            selectRole(role);
         } else {
            Message2 request = NetManager2.getInstance().newServerMessage(1548);
            request.writeString(name);
            request.enqueue();
         }
      }
   }

   public final int getDayOfWeek(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.DAY_OF_WEEK);
   }

   public final Hero findRoleByName(String name) {
      Hero role;
      // Names are compared with equals, the main role first.
      if (!mainRole.getName3().equals(name)) {
         int count = roleList.size();
         for (int i = 0; i < count; i++) {
            role = (Hero) roleList.get(i);
            if (role.getName3().equals(name)) {
               return role;
            }
         }
         return null;
      }
      role = mainRole;
      return role;
   }

   public final void releaseRole(long uid) {
      Hero role = findRoleById(uid);
      if (role == null) {
         if (Logger.isDebugEnabled()) {
            String text = "\u9000\u51fa\u7f13\u51b2\u533a\u7684\u89d2\u8272\u4e0d\u5b58\u5728:" + uid;
            Logger.debug(text).newLine();
         }
      } else {
         // Related roles (rank other than -1) give back the extra slot counted when added; the
         // rank is recomputed now.
         if (getRelationPriority(role.getUid()) != -1) {
            extraRoleCount--;
         }
         // A role that is still moving only keeps the leaving flag and stays buffered.
         role.setLeaving(true);
         if (!role.isMoving()) {
            Hero removed = removeRoleFromBuffer(uid);
            if (removed == null) {
               if (Logger.isWarnEnabled()) {
                  Logger.warn("\u5220\u9664\u89d2\u8272\u4e0d\u5b58\u5728!").newLine();
               }
            } else {
               if (removed.getMap() != null) {
                  removed.getMap().removeEntity(removed);
               }
               if (Logger.isDebugEnabled()) {
                  Logger.debug("\u4ece\u5730\u56fe\u4e2d\u5220\u9664\u89d2\u8272:" + removed).newLine();
               }
               // The removed role is parked with a timestamp so getOrCreateRoleById can reuse it
               // for the same uid within the sweep period.
               recycleRole(removed);
               removed.setLeaving(false);
            }
         }
      }
   }

   public final void removeResultListener(EngineListener listener) {
      eventListener = CompositeListener.subtract(eventListener, listener);
   }

   @Override
   public final void onEntered(MapObject mapObject) {
      if (Logger.isDebugEnabled()) {
         Logger.debug("Common.java").debug(":").debug("Common").debug(".").debug("moveInterrupted").debug("():")
               .debug(mapObject).newLine();
      }
      // A stalled role is released when its move is interrupted; the main role's auto-pathing is
      // cancelled.
      handleRoleRemoval(mapObject);
      if (mapObject == mainRole) {
         FunctionCenter.getInstance().cancelPathing();
      }
   }

   public final void handleRoleInfo(Message2 message) {
      short noMount = -1;
      // A false flag means failure and is followed by a text shown in chat.
      if (message.readBoolean()) {
         // The role is built outside the buffer and marked persistent, then shown by
         // readRoleDetail.
         Hero role = Hero.create((byte) 6);
         role.setUid(message.readLong());
         role.setClassId(message.readByte());
         role.setName2(message.readString());
         role.setGender(message.readByte());
         role.setSubClassId(message.readByte());
         role.persistent = true;
         role.recyclable = true;
         role.setVisible(true);
         role.refreshSprite();
         role.getTitleBar().setEnabled(true);
         role.equipLooks = new int[13];
         int mask = message.readInt();
         byte mountLevel;
         byte mountColor;
         // A positive mask puts mount level and colour bytes before the looks; a zero or negative
         // mask reads neither, leaving colour at -1.
         if (mask > 0) {
            mountLevel = message.readByte();
            mountColor = message.readByte();
            role.setBoneIndex(mountLevel);
         } else {
            mountColor = -1;
            mountLevel = 0;
         }
         // mask 的每一位表示对应外观槽是否有数据
         for (int bit = 0; bit < 13; bit++) {
            if ((mask >> bit & 1) != 0) {
               role.equipLooks[bit] = message.readInt();
            } else {
               role.equipLooks[bit] = 0;
            }
         }
         // Slot 11 is overwritten with the effect icon of the mount level and colour whenever a
         // colour was sent.
         if (mountColor != -1) {
            role.equipLooks[11] = ItemTooltipHelper.getEffectIconHash(mountLevel, mountColor);
         }
         role.refreshLook();
         if (message.readBoolean()) {
            int mountId = message.readInt();
            short first = message.readShort();
            short second = message.readShort();
            short third = message.readShort();
            byte kind = message.readByte();
            byte style = message.readByte();
            // A style byte of -1 becomes noMount (-1); other values are passed on as unsigned.
            role.setMountLook(mountId, first, second, third, kind, style != -1 ? StreamUtil.toUnsigned(style) : noMount,
                  message.readByte(), (short) 0);
         }
         pendingRole = role;
         readRoleDetail(message);
         return;
      }
      ItemTooltipHelper.sendChatMessage(Messages.translate("Common.138"), message.readString());
   }

   public final int getMonth(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.MONTH) + 1;
   }

   public final FollowChain createGroup(long id) {
      FollowChain chain = new FollowChain();
      // The id stored here is what findGroup matches; removeRoleFromBuffer looks chains up by team
      // id.
      chain.setOffset(id);
      followChains.addLast(chain);
      return chain;
   }

   public final void startTimeSync() {
      // A new heartbeat is created only when none runs, so repeated calls do not stack timers;
      // each tick sends message 1590.
      if (heartbeatTimer == null || !heartbeatTimer.isRunning()) {
         heartbeatTimer = new StateHolder(this, 20000);
         TaskQueue.getGameQueue().submit(heartbeatTimer);
      }
   }

   @Override
   public final void onError(int code) {
      // Only once attempts reach the retry count does the error end the session through the
      // event-1 path in onEvent.
      if (reconnectAttempts >= NetManager2.getInstance().getRetryCount()) {
         if (connectionLostDialog != null) {
            connectionLostDialog.dismiss();
            connectionLostDialog = null;
         }
         onEvent(1, Messages.translate("Common.149"));
      }
   }

   @Override
   public final void onActivated(MapObject mapObject) {
      if (mapObject == mainRole) {
         FunctionCenter.getInstance().cancelPathing();
      }
   }

   public final void handleLogoutCountdown(Message2 message) {
      // A false flag is followed by the countdown seconds; a true flag ends the handling with
      // nothing more read.
      if (!message.readBoolean()) {
         int seconds = message.readInt();
         OptionDialog dialog = GameClient.getInstance().createProxiedConnection(Messages.translate("Common.139"),
               Messages.translate("Common.140"), Messages.translate("Common.141"), 654223,
               Messages.translate("Common.142"), 0, this, 0, seconds * 1000);
         // The first button starts disabled, and the dialog closes on its own after seconds * 1000
         // ms.
         dialog.getButtonBar().getChild(0).setEnabled(false);
         dialog.getButtonBar().getChild(1).isFocusedVisible();
      }
   }

   public final int getYear(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.YEAR);
   }

   public final FollowChain findGroup(long id) {
      int count = followChains.size();
      FollowChain chain;
      for (int i = 0; i < count; i++) {
         chain = (FollowChain) followChains.get(i);
         if (chain.getOffset() == id) {
            return chain;
         }
      }
      chain = null;
      return chain;
   }

   public final PlayerUnit getMainRole() {
      return mainRole;
   }

   @Override
   public final void onCollidableChanged(MapObject mapObject) {}

   public final void onTimeSync(Message2 message) {
      long serverTime = message.readLong();
      if (Logger.isDebugEnabled()) {
         // Runs only with debug logging on; it reports how far the local clock ran ahead of the
         // server.
         for (int i = 0; i < 1000; i++) {
            getGameTimeMillis();
         }
         long localTime = getGameTimeMillis();
         if (localTime > serverTime) {
            Logger.debug(Messages.translate("Common.152") + (localTime - serverTime) + " ms").newLine();
         }
      }
      if (Logger.isDebugEnabled()) {
         Logger.debug((serverTime - baseGameTime) + "ms").newLine();
      }
      // 加上请求往返时间的一半
      long time = serverTime + ((int) (EventEngine.currentTime() - syncRequestTime) >> 1);
      int day = getDay(false);
      setClock(time);
      // The day is compared before and after resetting the clock; a change triggers a mission list
      // refresh.
      if (day != getDay(false)) {
         if (Logger.isDebugEnabled()) {
            Logger.debug("\u6574\u70b9\u8bf7\u6c42\u53ef\u63a5\u5217\u8868").newLine();
         }
         MissionModule.sendRefreshRequest();
      }
      if (Logger.isDebugEnabled()) {
         Logger.debug("\u540c\u6b65\u65f6\u95f4\u6210\u529f").newLine();
      }
   }

   public final int getHour(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.HOUR_OF_DAY);
   }

   public final ArrayBackedList getRoleList() {
      return roleList;
   }

   /**
    * The level is always stored, but visibility and the view change only when a view exists;
    * levels outside 0 to 3 just tick the view.
    */
   public final void setMapEffectLevel(int level) {
      mapEffectLevel = level;
      if (mapView != null) {
         switch (level) {
         case 0:
            mapSpriteVisibility = 2;
            mapView.setEffectLevel(0);
            mapView.setVisible(true);
            break;
         case 1:
            mapView.setEffectLevel(0);
            mapSpriteVisibility = 1;
            mapView.setVisible(false);
            break;
         case 2:
            mapSpriteVisibility = 0;
            mapView.setEffectLevel(0);
            mapView.setVisible(false);
            break;
         case 3:
            mapSpriteVisibility = 0;
            mapView.setEffectLevel(1);
            mapView.setVisible(false);
            break;
         }
         mapView.tick();
      }
   }

   public final void selectRoleById(long uid) {
      // Selecting oneself only shows a tip; an unbuffered uid is asked for with message 1546.
      if (mainRole.getUid() == uid) {
         ItemTooltipHelper.showTip(Messages.translate("Common.110"));
      } else {
         Hero role = findRoleById(uid);
         if (role != null) {
            selectRole(role);
         } else {
            Message2 request = NetManager2.getInstance().newServerMessage(1546);
            request.writeLong(uid);
            request.enqueue();
         }
      }
   }

   public final int getMinute(boolean refresh) {
      if (refresh) {
         updateClock();
      }
      return gameCalendar.get(Calendar.MINUTE);
   }

   public final void updateMoveSync() {
      // Message 1510 holds the map id, the point count, the first point, then per point a
      // direction byte and its x and y, closed by a -1 byte. Paths with fewer than two points send
      // a count of 0.
      int index = 1;
      // Without a loaded map the path is discarded and nothing is sent; with the socket not ready
      // it is kept for a later call.
      if (!GameState.getGameState().isMapLoaded()) {
         pathPoints.clear();
      } else if (NetManager2.getInstance().isSocketReady()) {
         long now = System.currentTimeMillis();
         int elapsed = (int) (now - lastMoveTime);
         lastMoveTime = now;
         Message2 request = NetManager2.getInstance().newServerMessage(1510);
         request.writeShort(GameState.getGameState().getCurrentMapId());
         synchronized (pathPoints) {
            int count = pathPoints.size();
            // Merging drops the middle point of two same-direction steps and keeps turns; e.g.
            // (5,5),(6,5),(7,5),(7,6) becomes (5,5),(7,5),(7,6).
            if (count > 1) {
               // 合并同方向的连续路径点
               Point2 previous = (Point2) pathPoints.get(0);
               int lastDirection = -1;
               while (index < count) {
                  Point2 current = (Point2) pathPoints.get(index);
                  mapView.getController();
                  int direction = MoveManager.getDirection(previous, current);
                  if (lastDirection != -1 && lastDirection == direction) {
                     index--;
                     count--;
                     releasePoint((Point2) pathPoints.removeAt(index));
                     direction = lastDirection;
                  }
                  index++;
                  lastDirection = direction;
                  previous = current;
               }
               request.writeShort(pathPoints.size());
               Point2 from = (Point2) pathPoints.poll();
               request.writeShort(from.xCoord);
               request.writeShort(from.yCoord);
               if (Logger.isDebugEnabled()) {
                  Logger.debug(from).debug(":");
               }
               StringBuffer path = new StringBuffer();
               path.append("[" + from.xCoord + "," + from.yCoord + "]");
               while (true) {
                  Point2 to = (Point2) pathPoints.poll();
                  if (to == null) {
                     request.writeByte(-1);
                     // The last point goes back in as the start of the next batch, so consecutive
                     // batches join up.
                     pathPoints.addLast(from);
                     if (Logger.isDebugEnabled()) {
                        Logger.debug("\u79fb\u52a8\u8def\u5f84:" + path).newLine();
                     }
                     moveElapsed = 0;
                     break;
                  }
                  mapView.getController();
                  int direction = MoveManager.getDirection(from, to);
                  request.writeByte(direction);
                  if (Logger.isDebugEnabled()) {
                     Logger.debug(direction).newLine();
                  }
                  StringBuffer step = new StringBuffer("(");
                  String directionName;
                  switch (direction) {
                  case 0:
                     directionName = "TOWORD_UP";
                     break;
                  case 1:
                     directionName = "TOWORD_LEFT";
                     break;
                  case 2:
                     directionName = "TOWORD_DOWN";
                     break;
                  case 3:
                     directionName = "TOWORD_RIGHT";
                     break;
                  default:
                     directionName = "UNKNOW";
                     break;
                  }
                  path.append(step.append(directionName).append(")").toString());
                  request.writeShort(to.xCoord);
                  request.writeShort(to.yCoord);
                  path.append("[" + to.xCoord + "," + to.yCoord + "]");
                  // Each sent origin returns to the pool once its step is written.
                  releasePoint(from);
                  from = to;
               }
            } else {
               request.writeShort(0);
               // An empty path is seeded with the main role's current cell as the next origin.
               if (count == 0) {
                  MapData map = mapView.getMapData();
                  pathPoints.addLast(obtainPoint(mainRole.getX() / map.getCellWidth(), mainRole.getY() / map.getCellHeight()));
               }
               moveElapsed = elapsed + moveElapsed;
               // After more than 15 seconds of sending no path, the stuck check runs once until
               // resetLocalRolePos.
               if (moveElapsed > 15000 && !stuckPrompted) {
                  short walkMask = mainRole.getWalkMask();
                  if (walkMask != 0) {
                     int x = mainRole.getX();
                     int y = mainRole.getY();
                     MapDriver map = mainRole.getMap();
                     if (map != null) {
                        MapData data = map.getMapData();
                        if (data == null) {
                           ItemTooltipHelper.sendChatMessage(Messages.translate("Common.89"),
                                 Messages.translate("Common.90"));
                        } else {
                           int cellX = x / data.getCellWidth();
                           int cellY = y / data.getCellHeight();
                           short[][] masks = data.getTileFlags();
                           // 此分支中 index 表示角色是否被困住
                           try {
                              // index starts at 1 here and stays 1 when the role's own cell has
                              // walkMask bits. Otherwise the neighbours are tested up, left, down,
                              // right, with map edges passing, and the first neighbour without the
                              // bits clears index to 0; e.g. an unwalkable left neighbour gives 0
                              // and no prompt.
                              if ((masks[cellX][cellY] & walkMask) == 0) {
                                 int blocked;
                                 if (cellY > 0) {
                                    if ((masks[cellX][cellY - 1] & walkMask) != 0) {
                                       blocked = 1;
                                    } else {
                                       blocked = 0;
                                    }
                                 } else {
                                    blocked = 1;
                                 }
                                 if (blocked != 0 && cellX > 0) {
                                    if ((masks[cellX - 1][cellY] & walkMask) != 0) {
                                       blocked = 1;
                                    } else {
                                       blocked = 0;
                                    }
                                 }
                                 if (blocked != 0 && cellY < data.getHeight() - 1) {
                                    if ((masks[cellX][cellY + 1] & walkMask) != 0) {
                                       blocked = 1;
                                    } else {
                                       blocked = 0;
                                    }
                                 }
                                 if (blocked != 0 && cellX < data.getWidth() - 1) {
                                    if ((masks[cellX + 1][cellY] & walkMask) == 0) {
                                       index = 0;
                                    }
                                 } else {
                                    index = blocked;
                                 }
                              }
                           } catch (ArrayIndexOutOfBoundsException e) {
                           }
                           if (index != 0) {
                              stuckPrompted = true;
                              GameClient.getInstance().createProxiedConnection(Messages.translate("Common.91"),
                                    Messages.translate("Common.92"), Messages.translate("Common.93"), 654223,
                                    Messages.translate("Common.94"), 654224, this, -1, 0);
                           }
                        }
                     }
                  }
               }
            }
         }
         // The message is sent on every call while the socket is ready, even with an empty path.
         request.enqueue();
      }
   }

   public final void setLocalTime(long time) {
      // Not extrapolated: the local getters return this time until the next call.
      localCalendar.setTime(new Date(time));
   }

   public final void promptLevelAction() {
      // Below level 20 a chat message is shown; with full energy a window offers 1010 and 1011;
      // otherwise another message.
      if (mainRole != null && mainRole.getLevel() < 20) {
         ItemTooltipHelper.sendChatMessage(Messages.translate("Common.111"), Messages.translate("Common.112"));
      } else if (mainRole != null && mainRole.getEnergy() >= mainRole.getMaxEnergy()) {
         ItemTooltipHelper.openWindow(Messages.translate("Common.113"), Messages.translate("Common.114"),
               Messages.translate("Common.115"), 1010, Messages.translate("Common.116"), 1011, this);
      } else {
         ItemTooltipHelper.sendChatMessage(Messages.translate("Common.117"), Messages.translate("Common.118"));
      }
   }

   public final int getLocalDay() {
      return localCalendar.get(Calendar.DAY_OF_MONTH);
   }

   public final int getLocalMonth() {
      return localCalendar.get(Calendar.MONTH) + 1;
   }

   public final int getLocalYear() {
      return localCalendar.get(Calendar.YEAR);
   }

   public final int getLocalHour() {
      return localCalendar.get(Calendar.HOUR_OF_DAY);
   }

   public final int getLocalMinute() {
      return localCalendar.get(Calendar.MINUTE);
   }

   public final int getDayOfYear() {
      // Reads without refreshing, so the value is as of the last clock update; getSecond is the
      // same.
      return gameCalendar.get(Calendar.DAY_OF_YEAR);
   }

   @Override
   public final void onOpen() {
      if (connectionLostDialog != null) {
         connectionLostDialog.dismiss();
         connectionLostDialog = null;
      }
      // The reconnect success window shows only when a reconnect dialog existed, i.e. after
      // onStatus ran.
      if (reconnectDialog != null) {
         reconnecting = false;
         reconnectDialog.dismiss();
         reconnectDialog = null;
         ItemTooltipHelper.openWindow(Messages.translate("Common.126"), Messages.translate("Common.127"),
               Messages.translate("Common.128"), 0, null, true);
      }
   }

   @Override
   public final void onClose() {
      // Nothing happens after a final disconnect or when the manager is closing on purpose.
      if (!disconnected && !NetManager2.getInstance().isClosing()) {
         reconnecting = true;
         // Built in a local: a reply on the network thread may clear the field meanwhile.
         OptionDialog dialog = new OptionDialog();
         connectionLostDialog = dialog;
         dialog.setComponentId(300010);
         dialog.setTitleText(Messages.translate("Common.129"));
         dialog.setTitle(Messages.translate("Common.130"));
         dialog.reselect();
         dialog.popupCentered();
      }
   }

   public final int getSecond() {
      return gameCalendar.get(Calendar.SECOND);
   }

   public final void updateClock() {
      // E.g. base game time 1000000, base engine time 5000 and engine time now 8000 give 1003000.
      int elapsed = (int) (EventEngine.currentTime() - baseTimeMillis);
      Date time = gameCalendar.getTime();
      time.setTime(baseGameTime + elapsed);
      gameCalendar.setTime(time);
   }

   public final long getGameTimeMillis() {
      updateClock();
      // Always extrapolates first, so it reflects the current engine time.
      return gameCalendar.getTime().getTime();
   }

   public final boolean isDisconnected() {
      return disconnected;
   }

   public final void clearDisconnected() {
      // Lets onClose raise the connection-lost dialog again after a final disconnect.
      disconnected = false;
   }

   public final void resetRoleBuffer() {
      int index = 0;
      // A snapshot lets roles be removed during the loop; only team members stay, and removed
      // roles are neither recycled nor taken off their maps.
      Object[] roles = roleList.toArray();
      for (int i = 0; i < roles.length; i++) {
         Hero role = (Hero) roles[i];
         if (GameState.getGameState().getTeamManager().findMember(role.getUid()) == null) {
            roleList.remove(role);
         }
      }
      if (Logger.isDebugEnabled()) {
         Logger.debug("\u91cd\u7f6e\u7f13\u51b2\u533a\u89d2\u8272\u5217\u8868:" + roleList.size()).newLine();
         Object[] remaining = roleList.toArray();
         for (; index < remaining.length; index++) {
            Logger.debug(remaining[index]).newLine();
         }
         Logger.debug("=============================").newLine();
      }
   }

   public final void requestTimeSync() {
      if (Logger.isDebugEnabled()) {
         Logger.debug("\u8bf7\u6c42\u540c\u6b65\u65f6\u95f4").newLine();
      }
      Message2 request = NetManager2.getInstance().newServerMessage(1590);
      // The send time is recorded just before queueing so onTimeSync can halve the round trip.
      syncRequestTime = EventEngine.currentTime();
      request.enqueue();
   }

   // 不声明受检异常地抛出任意异常
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler sees an unchecked
      // throw while the original Throwable passes through unchanged.
      throw (T) thrown;
   }
}
