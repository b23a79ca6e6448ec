/*
 * Exposes game operations to Lua scripts as callable function objects, each identified by a
 * (group, index) pair. register fills three static tables once per class load: text functions
 * (group 0), game functions (group 1) and progress functions (group 2). It sets the game and
 * progress tables as script globals and binds the text table to the MapSprite class. invoke then
 * dispatches on group and index into session, game state, client, mission and map calls, pushing
 * any return values onto args. bindScene must supply the shared map driver before functions that
 * look up map objects run. A paused sayText suspends the script, and onEngineEvent resumes it when
 * the matching event arrives.
 */
package com.melbelix.map2;

import com.melbelix.ItemTooltipHelper;
import com.melbelix.client.GameClient;
import com.melbelix.core.GameSession;
import com.melbelix.core.guard.GameState;
import com.melbelix.entity.GameRole;
import com.melbelix.entity.ItemDef;
import com.melbelix.g.mission.Mission;
import com.melbelix.g.mission.MissionStep;
import com.melbelix.props.PropsManager;
import com.alveza.EngineListener;
import com.alveza.StringTranslator;
import com.alveza.engine.GameEngine;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.lua.LuaTable;
import com.alveza.lua.util.Preconditions;
import com.alveza.i.script.MapScriptBinder;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.runtime.Function;
import com.alveza.o.widget.PopupPanel;
import com.alveza.util.StreamUtil;

/**
 * Each instance is one script-callable function. The same object also listens for engine events so
 * it can close the popup and resume a call that sayText paused.
 */
public final class GameFunctionBridge
  implements EngineListener, Function
{
  /**
   * A name's array position becomes the index given to the constructor and matched by invoke's
   * group 1 switch, so reordering entries changes which case runs for a name. For example,
   * position 33 (doFireNpc) reaches fireNpc and position 32 (doNpcMenu) reaches talkToNpc.
   */
  public static final String[] gameFunctionNames = { "getPlayer", "getMap", "getMsn", "getMsnCounterInfo", "setMsnCounterValue", "setCtrlable", "isCtrlable", "toRoleActionName", "getBattleResult", "addBattleListener", "removeBattleListener", "setVar", "getVar", "bindSpritePos", "setSystemMenuKey", "hideUI", "getCurrentNpcId", "getCurrentAreaId", "showDialog", "setOtherRoleVisble", "getScreenWidth", "getScreenHeight", "killLuaVm", "startHelp", "sayText", "showHelpText", "putOnEquip", "getPlayerJob", "changeMap", "findWay", "findWayMission", "setMovieUI", "doNpcMenu", "doFireNpc" };

  /**
   * Group 2: setProgress is index 0 and getProgress is index 1.
   */
  public static final String[] progressFunctionNames = { "setProgress", "getProgress" };

  /**
   * Group 0: say is index 0 and setAlpha is index 1. These are reached through the type binding
   * made at the end of register, not through a global.
   */
  public static final String[] textFunctionNames = { "say", "setAlpha" };

  /**
   * The guard flags make repeated register calls reuse the same tables. Because the tables are
   * static, every script context shares the same function objects.
   */
  public static boolean gameFunctionsRegistered = false;
  public static LuaTable gameLibrary = new LuaTable(null);

  public static boolean progressRegistered = false;
  public static LuaTable progressLibrary = new LuaTable(null);

  public static boolean textRegistered = false;
  public static LuaTable textLibrary = new LuaTable(MapScriptBinder.dataRegistry);
  /**
   * Holds the arguments of a sayText call that suspended its scheduler, until onEngineEvent
   * resumes it. It is null while no script is waiting on this instance.
   */
  Arguments pendingCall;
  /**
   * The popup created by the latest sayText on this instance; onEngineEvent dismisses it and
   * clears the field.
   */
  PopupPanel pendingTask;
  /**
   * group selects the outer switch in invoke and index selects the inner one. The -1 defaults are
   * always overwritten by the constructor.
   */
  private byte index = -1; private byte group = -1;
  /**
   * Shared by all instances and null until bindScene runs. fireNpc, talkToNpc, getMap and the text
   * say function all read it.
   */
  private static MapDriver gameContext;
  /**
   * Event code passed to createPacket along with this listener. onEngineEvent ignores every other
   * code.
   */
  short eventId = 1012;
  /**
   * One static value shared by all scripts: setProgress overwrites it and getProgress reads it
   * back as a Double.
   */
  private static int progress;
  static Class bridgeClass;

  /**
   * Private, so register is the only place that creates function objects.
   */
  private GameFunctionBridge(byte group, byte index)
  {
    this.group = group;
    this.index = index;
  }

  /**
   * Can be called for each script context. The tables are filled only on the first call, but the
   * two globals and the type binding are installed on every call.
   */
  public static void register(Context2 script)
  {
    int i;
    if (!textRegistered)
    {
      textRegistered = true;
      for (i = 0; i < textFunctionNames.length; ++ i)
      {
        GameFunctionBridge bridge = new GameFunctionBridge((byte)0, (byte)i);
        textLibrary.rawSet(textFunctionNames[i], bridge);
      }
    }

    if (!gameFunctionsRegistered)
    {
      gameFunctionsRegistered = true;
      for (i = 0; i < gameFunctionNames.length; ++ i)
      {
        GameFunctionBridge bridge = new GameFunctionBridge((byte)1, (byte)i);
        gameLibrary.rawSet(gameFunctionNames[i], bridge);
      }
    }
    
    if(!progressRegistered)
    {
       progressRegistered = true;
       for(i = 0;i < progressFunctionNames.length;++i)
       {
          GameFunctionBridge bridge = new GameFunctionBridge((byte)2, (byte)i);
          progressLibrary.rawSet(progressFunctionNames[i], bridge);
       }
    }

    // The progress table is published under the global name gameTest, and the game table under
    // game.
    script.getGlobals().rawSet("gameTest", progressLibrary);
    script.getGlobals().rawSet("game", gameLibrary);

    // The class is looked up by name once and cached. A failed lookup is rethrown as
    // NoClassDefFoundError, an unchecked error, so register declares no checked exception.
    if (bridgeClass == null)
    {
      try
      {
        bridgeClass = Class.forName("com.alveza.map.MapSprite");
      }
      catch (ClassNotFoundException ex)
      {
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }

    script.registerType(bridgeClass, textLibrary);
  }

  /**
   * Replaces any previously bound driver. Call it before scripts use functions that look up map
   * objects.
   */
  public static void bindScene(MapDriver driver)
  {
    gameContext = driver;
  }

  /**
   * Backs doFireNpc. With a second argument, the text is variable-expanded and translated, then
   * matched against the target's getNames entries in order. The first entry whose condition passes
   * and whose name equals the text adds the target to the main role and runs the menu action with
   * the same-index id and alt name. With one argument and a GameRole target, that role is removed
   * from the main role and its info is marked unloaded. When a second argument is present, a
   * GameRole target is left untouched. Returns 0 values.
   */
  private static int fireNpc(Arguments args, int count)
  {
    Double targetId = (Double)args.get(0);
    // The Lua number arrives as a Double and is truncated to long for the lookup, so 42.9 finds
    // object 42.
    MapObject target = gameContext.getMapData().findObject(targetId.longValue());
    if (count > 1)
    {
      String saying = (String)args.get(1);
      StringBuffer buffer = new StringBuffer(saying);
      StreamUtil.expandVariables(buffer);
      String text = StringTranslator.translate(buffer.toString());
      if (target instanceof ItemDef) {
        ItemDef robot = (ItemDef)target;
        short[] followerIds = robot.getCosts();
        String[] followerNames = robot.getAltNames();
        String[] saying2s = robot.getNames();
        String[] msgIds = robot.getLabels();
        short[] conditionRanges = robot.getRanges();
        // The loop is bounded by the alt-name array, and the other four arrays are indexed in
        // parallel. For example, a match at index 2 uses getCosts()[2] and getAltNames()[2], so
        // those arrays must be at least as long.
        for (int index = 0; index < followerNames.length; ++ index)
        {
          if (!FunctionCenter.getInstance().checkCondition(conditionRanges[index], msgIds[index], robot))
          {
            continue;
          }
          if (!saying2s[index].equals(text))
          {
            continue;
          }
          
          GameSession.getInstance().getMainRole().addEntity(robot);
          FunctionCenter.getInstance().runMenuAction(robot, followerIds[index], followerNames[index]);
          
          break;
        }
      }
    }
    else if (target instanceof GameRole)
    {
      GameSession.getInstance().getMainRole().removeEntity((GameRole)target);
      GameSession.getInstance().getMainRole().setInfoLoaded(false);
    }
    return 0;
  }
  
  /**
   * Backs doNpcMenu. It scans the same parallel arrays as fireNpc, but picks the first entry whose
   * condition passes and whose id is 10046, ignoring text. Targets that are not ItemDef do
   * nothing.
   */
  private static int talkToNpc(Arguments args, int count)
  {
     Preconditions.check(count > 0, "需要一个参数");
     Double targetId = (Double) args.get(0);
     MapObject target = gameContext.getMapData().findObject(targetId.longValue());
     if (target instanceof ItemDef)
     {
        ItemDef robot = (ItemDef) target;
        short[] followerIds = robot.getCosts();
        String[] followerNames = robot.getAltNames();
        String[] msgIds = robot.getLabels();
        short[] conditionRanges = robot.getRanges();
        for (int index = 0; index < followerNames.length; ++index)
        {
           if (!FunctionCenter.getInstance().checkCondition(conditionRanges[index], msgIds[index], robot))
           {
              continue;
           }
           if (followerIds[index] != 10046)
           {
              continue;
           }
           GameSession.getInstance().getMainRole().addEntity(robot);
           FunctionCenter.getInstance().runMenuAction(robot, followerIds[index], followerNames[index]);
           break;
        }
     }
     return 0;
  }

  /**
   * result is the number of values handed back to Lua. It starts at 1 for getters that push one
   * value; cases that push nothing set it to 0, and getMsn and getMsnCounterInfo set 2 or 3 to
   * match their pushes.
   */
  @Override
  public final int invoke(Arguments args, int count)
  {
    int result = 1;
    // group 0: text functions, 1: game functions, 2: progress functions
    switch (this.group)
    {
    case 1:
      switch (this.index)
      {
      case 7:
        Preconditions.check(count >= 2, "需要1个参数");

        Object targetRole = args.get(0);
        // Lua numbers are Doubles; byteValue wraps out-of-range values, so 300.0 becomes 44.
        Double actionType = (Double)args.get(1);
        if (targetRole instanceof GameRole) {
          GameRole role = (GameRole)targetRole;
          args.push(GameRole.actionNameOf(role, actionType.byteValue()));
        }
        break;
      case 8:
        args.push(new Double(GameState.getGameState().getUiManager().getBattleResult()));
        break;
      case 6:
        boolean controllable = GameState.getGameState().isControllable();
        args.push(new Boolean(controllable));
        break;
      case 5:
        Preconditions.check(count > 0, "需要1个参数");
        Boolean enabled = (Boolean)args.get(0);
        boolean enableCtrl = enabled.booleanValue();
        GameState.getGameState().setControllable(enableCtrl);
        result = 0;
        break;
      case 33:
        result = fireNpc(args, count);
        break;
      case 32:
        result = talkToNpc(args, count);
        break;
      // Labels 00 to 04 are octal literals. They equal 0 to 4 only because each digit is below 8.
      case 00:
        args.push(GameSession.getInstance().getMainRole());
        break;
      case 01:
         args.push(gameContext);
         break;
      // Mission ids are truncated to short. An unknown or unaccepted mission returns nothing, not
      // nil values.
      case 02:
         Preconditions.check(count > 0, "需要1个参数");
         Double missionId = (Double)args.get(0);
         Mission mission = GameState.getGameState().getFightDisplay().findAcceptedMission(missionId.shortValue());
         if (mission != null)
         {
            String missionName = mission.name;
            Double state = new Double(mission.state);
            args.push(missionName);
            args.push(state);
            result = 2;
         }
         else
         {
            result = 0;
         }
         break;
      // Finds the accepted mission, then its step by type byte, and pushes the step text, current
      // progress and target. A missing mission or step yields zero return values.
      case 03:
         Preconditions.check(count >= 2, "需要2个参数");
         Double oprt = (Double)args.get(0);
         Double mtype = (Double)args.get(1);
         mission = GameState.getGameState().getFightDisplay().findAcceptedMission(oprt.shortValue());
         MissionStep step = mission == null ? null : mission.findStepByType(mtype.byteValue());
         if(step != null)
         {
            String missionIntro = step.text;
            Double counter = new Double(step.progress);
            Double target = new Double(step.target);
            args.push(missionIntro);
            args.push(counter);
            args.push(target);
            result = 3;
         }
         else
         {
            result = 0;
         }
         break;
      // Writes the counter and then calls refreshState so the mission's state follows the new
      // progress. A missing mission or step is skipped without error.
      case 04:
         Preconditions.check(count >= 3, "需要3个参数");
         Double operator = (Double)args.get(0);
         Double mTypeId = (Double)args.get(1);
         Double counterValue = (Double)args.get(2);
         mission = GameState.getGameState().getFightDisplay().findAcceptedMission(operator.shortValue());
         step = mission == null ? null : mission.findStepByType(mTypeId.byteValue());
         if (step != null)
         {
            step.progress = counterValue.shortValue();
            mission.refreshState();
         }
         result = 0;
         break;
      // Wraps the raw Lua value in a ScriptCallback, registers it with the UI manager and returns
      // the wrapper. removeBattleListener casts its argument to EngineListener, so scripts must
      // pass back this returned wrapper.
      case 9:
        Preconditions.check(count == 1, "需要1个参数");
        Object listener = args.get(0);
        ScriptCallback callback = new ScriptCallback(listener);
        args.push(callback);
        GameState.getGameState().getUiManager().addListener(callback);
        break;
      case 10:
        Preconditions.check(count == 1, "需要1个参数");
        EngineListener oldListener = (EngineListener)args.get(0);
        GameState.getGameState().getUiManager().removeListener(oldListener);
        result = 0;
        break;
      case 20:
        int width = GameEngine.getInstance().getWidth();
        args.push(new Double(width));
        break;
      case 21:
        int height = GameEngine.getInstance().getHeight();
        args.push(new Double(height));
        break;
      // Session attributes are keyed by the raw Lua value, so a script must use the same key
      // object it passed to setVar.
      case 12:
        Preconditions.check(count == 1, "需要1个参数");
        Object key = args.get(0);
        Object value = GameSession.getInstance().getAttribute(key);
        args.push(value);
        break;
      case 17:
        args.push(new Double(FunctionCenter.getInstance().lastAreaId));
        break;
      case 11:
        Preconditions.check(count == 2, "需要2个参数");
        Object varName = args.get(0);
        Object varValue = args.get(1);

        GameSession.getInstance().putAttribute(varName, varValue); result = 0; break;
      case 13:
        Preconditions.check(count >= 3, "需要1个参数");
        MapObject core = (MapObject)args.get(0);
        MapObject element = (MapObject)args.get(1);
        FollowLink.create(core, element).attach(((Boolean)args.get(2)).booleanValue());
        result = 0;
        break;
      // true opens the bag and false refreshes the client.
      case 15:
        Preconditions.check(count > 0, "需要1个参数");
        if ((Boolean)args.get(0)) {
           GameState.getGameState();
           GameClient.getInstance().openBag();
        } else {
           GameClient.getInstance().refresh();
        }
        result = 0;
        break;
      case 14:
         Preconditions.check(count >= 2, "需要2个参数");
         Double sx = (Double)args.get(0);
         Double sy = (Double)args.get(1);
         GameClient c = GameClient.getInstance();
         int sxv = sx.byteValue();
         int syv = sy.byteValue();
         c.scrollUp();
         result = 0;
         break;
      // Pushes the value returned by attachFollowers as a Lua number.
      case 16:
        long npcId = GameSession.getInstance().getMainRole().attachFollowers();
        args.push(new Double(npcId));
        break;
      case 18:
        Preconditions.check(count >= 2, "需要1个参数");
        String title = (String)args.get(0);
        StringBuffer sbuffer = new StringBuffer(title);
        StreamUtil.expandVariables(sbuffer);
        title = StringTranslator.translate(sbuffer.toString());
        String text = (String)args.get(1);
        sbuffer = new StringBuffer(text);
        StreamUtil.expandVariables(sbuffer);
        text = StringTranslator.translate(sbuffer.toString());
        ItemTooltipHelper.openOkDialog(title, text);
        result = 0;
        break;
      case 19:
         Preconditions.check(count > 0, "需要1个参数");
         Boolean vDomainRole = (Boolean)args.get(0);
         GameSession.getInstance().setOthersMasked(vDomainRole.booleanValue());
         result = 0;
         break;
      // Stops a running script, chosen by the string name passed in, through the function center.
      case 22:
         Preconditions.check(count > 0, "需要1个参数");
         String key3 = (String)args.get(0);
         GameState.getGameState().getFunctionCenter().stopScriptByName(key3);
         result = 0;
         break;
      case 27:
        int job = GameSession.getInstance().getMainRole().getClassId();
        args.push(new Double(job));
        break;
      // x, y and map id are all truncated to short before the move request; findWay below does the
      // same with tryMoveToPosition.
      case 28:
         Preconditions.check(count >= 3, "需要3个参数");
         Double ox = (Double) args.get(0);
         Double oy = (Double) args.get(1);
         Double omapId = (Double) args.get(2);
         FunctionCenter.getInstance().moveTowardsPosition(ox.shortValue(), oy.shortValue(), omapId.shortValue());
         result = 0;
         break;
      case 29:
        Preconditions.check(count >= 3, "需要3个参数");
        Double nodeX = (Double)args.get(0);
        Double nodeY = (Double)args.get(1);
        Double tmapId = (Double)args.get(2);
        FunctionCenter.getInstance().tryMoveToPosition(nodeX.shortValue(), nodeY.shortValue(), tmapId.shortValue());
        result = 0;
        break;
      case 23:
         Preconditions.check(count > 0, "需要1个参数");
         Double skillOp = (Double)args.get(0);
         GameClient.getInstance().setLimit(skillOp.byteValue());
         result = 0;
         break;
      case 25:
         Preconditions.check(count > 0, "需要1个参数");
         String keyx = (String)args.get(0);
         sbuffer = new StringBuffer(keyx);
         StreamUtil.expandVariables(sbuffer);
         keyx = StringTranslator.translate(sbuffer.toString());
         GameClient.getInstance().setLabel(keyx);
         result = 0;
         break;
      case 30:
        Preconditions.check(count > 0, "需要1个参数");
        Double missionIdx = (Double)args.get(0);
        GameState.getGameState().getFightDisplay().abandonMission(missionIdx.shortValue());
        result = 0;
        break;
      case 31:
        Preconditions.check(count > 0, "需要一个参数");
        Boolean fade = (Boolean)args.get(0);
        boolean state = fade.booleanValue();
        if (state)
          GameState.getGameState().startFade();
        else
          GameState.getGameState().stopFade();
        result = 0;
        break;
      // With two arguments the second is the count. With one, 0 is passed as the count, and its
      // meaning is left to PropsManager.
      case 26:
        Double itemId;
        Double count2;
        PropsManager manager;
        if (count > 1) {
          itemId = (Double)args.get(0);
          count2 = (Double)args.get(1);
          manager = PropsManager.getInstance();
          manager.discardItemById(itemId.shortValue(), count2.shortValue());
        } else {
          itemId = (Double)args.get(0);
          manager = PropsManager.getInstance();
          manager.discardItemById(itemId.shortValue(), (short)0);
        }
        result = 0;
        break;
      // Expands and translates the text, then shows a popup that reports back to this object under
      // eventId. If pause is true, the scheduler is suspended and these args are kept, and the
      // case ends before the second createPacket. Otherwise the script keeps running and the popup
      // is created once below.
      case 24:
        String content = (String)args.get(0);

        StringBuffer buffer = new StringBuffer(content);
        StreamUtil.expandVariables(buffer);
        content = StringTranslator.translate(buffer.toString());
        if (count > 1)
        {
          Boolean pause = (Boolean)args.get(1);
          this.pendingTask = GameClient.getInstance().createPacket(content, this, this.eventId);
          if (pause.booleanValue())
          {
            // Suspending and then storing the args lets onEngineEvent resume exactly this context
            // once the popup event arrives.
            args.context.scheduler.suspend();
            this.pendingCall = args;
            result = 0;
            break;
          }
        }
        this.pendingTask = GameClient.getInstance().createPacket(content, this, this.eventId);
        result = 0;
        break;
      default:
        result = 0;
      }
      break;
    // Text functions operate on a map sprite given as the first argument, and every case here
    // returns zero values.
    case 0:
      switch (this.index)
      {
      case 00:
         Preconditions.check(count >= 2, "需要2个参数");
         MapObject sa = (MapObject)args.get(0);
         String msg = (String)args.get(1);
         StringBuffer flock = new StringBuffer(msg);
         StreamUtil.expandVariables(flock);
         msg = StringTranslator.translate(flock.toString());
         // A null third argument selects the TaskMarker overload without a position; otherwise the
         // position is truncated to int.
         Double pos = (Double)args.get(2);
         if (pos != null)
         {
            TaskMarker.show(gameContext, sa, msg, pos.intValue());
         }
         else
         {
            TaskMarker.show(gameContext, sa, msg);
         }
         break;
      case 01:
         Preconditions.check(count >= 2, "需要2个参数");
         GameRole subject = (GameRole)args.get(0);
         Double value = (Double)args.get(1);
         // The alpha value is truncated to short, so 127.6 sets 127.
         subject.setBaseAlpha(value.shortValue());
         break;
      default:
      }

      result = 0; break;
    case 2:
       switch(this.index)
       {
       case 0:
          // setProgress truncates toward zero, so 2.7 stores 2 and getProgress later returns 2.0.
          progress = ((Double)args.get(0)).intValue();
          result = 0;
          break;
       case 1:
          Double num = new Double(progress);
          args.push(num);
          break;
        default:
          result = 0;
       }
       break;
    default:
      result = 0;
    }

    return result;
  }

  /**
   * Reacts only to eventId, returning true to mark the event handled and false for any other code.
   * The popup is dismissed first; pendingCall is then cleared before resume. If the resumed script
   * pauses in another sayText, that new pending call is not wiped.
   */
  @Override
  public final boolean onEngineEvent(Object source, int notifyCode)
  {
    boolean processed = false;
    if (notifyCode == this.eventId)
    {
      if (this.pendingTask != null)
      {
        this.pendingTask.dismiss();
        this.pendingTask = null;
      }

      if (this.pendingCall != null)
      {
        Arguments tmp = this.pendingCall;
        this.pendingCall = null;
        tmp.context.scheduler.resume();
      }

      processed = true;
    }

    return processed;
  }
}
