/*
 * Exposes engine objects to Lua scripts as named functions. register fills static LuaTables with
 * BridgeFunction instances, each tagged by a (group, index) pair. It publishes the util and res
 * tables as globals and binds the animation, point, rect and list tables to their Java types
 * through registerType. When a script calls one, invoke switches on group and then index, reads
 * its inputs from Arguments and pushes results. It returns either the value of push or a fixed
 * count. Script numbers arrive as Double and are cut to int with intValue, which truncates toward
 * zero.
 */
package com.alveza.i.script;

import com.alveza.EventEngine;
import com.alveza.GameState;
import com.alveza.anim.AnimPlayer;
import com.alveza.engine.GameImage;
import com.alveza.lua.LuaTable;
import com.alveza.lua.util.Preconditions;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.runtime.Function;
import com.alveza.util.ArrayBackedList;
import com.alveza.util.ShortPoint;
import com.alveza.util.LinkedObjectList;
import com.alveza.util.ObjectList;
import com.alveza.util.Point2;
import com.alveza.util.Rect2;
import com.alveza.resource.ResourceManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * One class serves every bridged function; the two bytes stored per instance decide which branch
 * of invoke runs, so no per-function subclasses exist.
 */
public final class BridgeFunction implements Function {
  /**
   * Array position is the index stored in each group 5 instance, so reordering these names changes
   * which invoke case a script name reaches.
   */
  public static final String[] resNames  = { "getStream", "getBytes", "newImage", "toResId" };
  /**
   * Positions 0 to 8 here map to the cases of group 0 in invoke; the names and the cases must stay
   * in the same order.
   */
  public static final String[] utilNames = {
      "newPoint", "newRect", "newDimension", "newArrayList", "newLinkList", "fadein", "fadeout",
      "vibrate", "newAni" };
  public static final String[] pointNames = { "get", "set" };
  public static final String[] rectAccessNames = { "get", "set" };
  public static final String[] rectOpNames    = { "get", "set", "intersect", "intersection", "union" };
  public static final String[] listNames      = { "add", "remove", "get", "clear", "size" };
  /**
   * Ten names map to cases 0 to 9 of group 6, and the table built from them is bound to the
   * animation player type.
   */
  public static final String[] aniNames = {
      "playAction", "playActionM", "load", "release", "setXMirror", "isXMirror", "setYMirror",
      "isYMirror", "getCurAction", "stop" };

  /**
   * Resolved by name the first time register runs and then reused, so later calls skip the lookup.
   */
  static Class imageClass;
  static Class pointClass;
  static Class rectClass;

  /**
   * Each flag makes its table get filled only once per class load, although register may run for
   * many contexts.
   */
  private static boolean utilRegistered      = false;
  private static boolean resRegistered       = false;
  private static boolean pointRegistered     = false;
  private static boolean rectOpRegistered    = false;
  private static boolean rectAccessRegistered    = false;
  private static boolean listRegistered      = false;
  private static boolean aniRegistered = false;

  /**
   * These tables are static, so every context passed to register receives the same table objects
   * and shares any change made to them.
   */
  public static final LuaTable utilFunctions = new LuaTable(null);
  public static final LuaTable pointFunctions = new LuaTable(null);
  public static final LuaTable rectOpFunctions = new LuaTable(null);
  public static final LuaTable rectAccessFunctions = new LuaTable(null);
  public static final LuaTable listFunctions  = new LuaTable(null);
  public static final LuaTable imageFunctions = new LuaTable(null);
  public static final LuaTable resFunctions   = new LuaTable(null);

  /**
   * Group picks the family (0 util, 1 point, 2 rect access, 3 rect ops, 4 list, 5 res, 6
   * animation); index is the position in that family's names array.
   */
  private byte group;
  private byte index;


  /**
   * Builds an animation player from the InputStream in argument 0. On IOException it prints the
   * trace and pushes null, so the script gets nil instead of an error; a non-stream argument fails
   * on the cast.
   */
  static private int loadImage(Arguments args, int nArgs) {
    Preconditions.check(nArgs > 0, "需要1个参数");
    InputStream in = (InputStream) args.get(0);
    AnimPlayer ani = new AnimPlayer();
    try {
      ani.readFrom(in);
    } catch (IOException ioError) {
      ioError.printStackTrace();
      return args.push(null);
    }
    return args.push(ani);
  }

  /**
   * Private, so instances come only from register, and every instance carries a group and index
   * that invoke knows.
   */
  private BridgeFunction(byte group, byte index) {
    super();

    this.group = group;
    this.index = index;
  }

  /**
   * Safe to call once per context: table filling is guarded by the flags, but setting the globals
   * and calling registerType run on every call.
   */
  public static void register(Context2 context) {
    if (!utilRegistered) {
      utilRegistered = true;

      for (int i = 0; i < utilNames.length; i++)
        utilFunctions.rawSet(utilNames[i], new BridgeFunction((byte)0, (byte)i));
    }

    context.getGlobals().rawSet("util", utilFunctions);


    if (!resRegistered) {
      resRegistered = true;

      for (int i = 0; i < resNames.length; i++)
        resFunctions.rawSet(resNames[i], new BridgeFunction((byte)5, (byte)i));
    }

    context.getGlobals().rawSet("res", resFunctions);


    if (!aniRegistered) {
      aniRegistered = true;

      for (int i = 0; i < aniNames.length; i++)
        imageFunctions.rawSet(aniNames[i], new BridgeFunction((byte)6, (byte)i));
    }
    // A failed lookup is rethrown as NoClassDefFoundError, an Error, so register aborts instead of
    // leaving the type unbound.
    if (imageClass == null) {
      try {
        imageClass = Class.forName("com.alveza.anim.AnimPlayer");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    context.registerType(imageClass, imageFunctions);


    if (!pointRegistered) {
      pointRegistered = true;

      for (int i = 0; i < pointNames.length; i++)
        pointFunctions.rawSet(pointNames[i], new BridgeFunction((byte)1, (byte)i));
    }

    if (pointClass == null) {
      try {
        pointClass = Class.forName("com.alveza.util.Point2");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    context.registerType(pointClass, pointFunctions);


    if (!rectOpRegistered) {
      rectOpRegistered = true;

      for (int i = 0; i < rectOpNames.length; i++)
        rectOpFunctions.rawSet(rectOpNames[i], new BridgeFunction((byte)3, (byte)i));
    }

    if (rectClass == null) {
      try {
        rectClass = Class.forName("com.alveza.util.Rect2");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    // The rect type is bound to rectOpFunctions, whose first two entries, get and set, match
    // rectAccessNames at the same indices.
    context.registerType(rectClass, rectOpFunctions);


    if (!rectAccessRegistered) {
      rectAccessRegistered = true;

      for (int i = 0; i < rectAccessNames.length; i++)
        rectAccessFunctions.rawSet(rectAccessNames[i], new BridgeFunction((byte)2, (byte)i));
    }

    if (rectClass == null) {
      try {
        rectClass = Class.forName("com.alveza.util.Rect2");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }



    if (!listRegistered) {
      listRegistered = true;

      for (int i = 0; i < listNames.length; i++)
        listFunctions.rawSet(listNames[i], new BridgeFunction((byte)4, (byte)i));
    }

    if (rectClass == null) {
      try {
        rectClass = Class.forName("com.alveza.util.Rect2");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    // The list table is bound through the ObjectList class literal, so no name lookup or caching
    // is needed here.
    context.registerType(ObjectList.class, listFunctions);
  }

  @Override
  public final int invoke(Arguments args, int nArgs) {
    // Stays 0 for cases that push nothing, so the script receives no return values from them.
    int result = 0;

    switch (group) {
      case 0: //全局
        switch (index) {
          case 0: //newPoint
            result = args.push(new Point2());

            break;
          case 1: //newRect
            result = args.push(new Rect2());

            break;
          case 2: //newDimension
            result = args.push(new ShortPoint());

            break;
          case 3: //newArrayList
            result = args.push(new ArrayBackedList());

            break;
          case 4: //newLinkList
            result = args.push(new LinkedObjectList());

            break;
          case 5: //fadein
            // fadein and fadeout hand the whole Arguments object to the current state and do
            // nothing when no state is active.
            GameState state = EventEngine.getInstance().getCurrentState();
            if (state != null) {
              state.enterTransition(args);
            }

            break;
          case 6: //fadeout
            state = EventEngine.getInstance().getCurrentState();
            if (state != null) {
              state.exitTransition(args);
            }

            break;
          case 7: //vibrate
            Preconditions.check(nArgs > 0, "需要1个参数");
            // The duration must be a script number; 250.7 becomes vibrate(250) after truncation.
            Double time = (Double) args.get(0);
            EventEngine.getHost().vibrate(time.intValue());
            break;
          case 8: //newAni
            result = loadImage(args, nArgs);
            break;
        }
        break;

      case 1: //m
        switch (index) {
          case 0: //get
            Preconditions.check(nArgs > 0, "需要1个参数");
            Point2 pointGet = (Point2) args.get(0);
            // Two values are pushed in one call, so the count is set to 2 by hand rather than
            // taken from push.
            args.push(new Double(pointGet.xCoord), new Double(pointGet.yCoord));
            result = 2;

            break;
          case 1: //set
            Preconditions.check(nArgs >= 3, "需要3个参数");
            Point2 point = (Point2) args.get(0);
            Double xCoord = (Double) args.get(1);
            Double yCoord = (Double) args.get(2);
            // Coordinates are truncated, so set(p, 3.9, -2.5) moves the point to (3, -2).
            point.moveTo(xCoord.intValue(), yCoord.intValue());
            break;
        }
        break;

      case 3: //p
        switch (index) {
          case 0: //get
            Preconditions.check(nArgs > 0, "需要1个参数");
            Rect2 rectGet = (Rect2) args.get(0);
            // Four pushes in x, y, width, height order, and the count is fixed at 4 to match them.
            args.push(new Double(rectGet.x));
            args.push(new Double(rectGet.y));
            args.push(new Double(rectGet.width));
            args.push(new Double(rectGet.height));

            result = 4;
            break;
          case 1: //set
            // Two arguments copy another rect and five set x, y, width and height. Three or four
            // arguments pass the check but change nothing.
            Preconditions.check(nArgs >= 2, "需要2个参数");
            if (nArgs == 2) {
             Rect2 rect = (Rect2) args.get(0);
             Rect2 other = (Rect2) args.get(1);
             rect.set(other);
            } else if (nArgs == 5) {
             Rect2 rect = (Rect2) args.get(0);
              Double x = (Double) args.get(1);
              Double y = (Double) args.get(2);
              Double width = (Double) args.get(3);
              Double height = (Double) args.get(4);
              rect.set(x.intValue(), y.intValue(), width.intValue(), height.intValue());
            }
            break;
          case 2: //intersect
            Preconditions.check(nArgs >= 2, "需要2个参数");
            // With three or four arguments neither branch runs and result stays 0, so the script
            // gets no boolean back.
            if (nArgs == 2) {
             Rect2 rect1 = (Rect2) args.get(0);
             Rect2 rect2 = (Rect2) args.get(1);
              result = args.push(new Boolean(rect1.intersects(rect2)));
            } else if (nArgs == 5) {
             Rect2 rect1 = (Rect2) args.get(0);
              Double x1 = (Double) args.get(1);
              Double y1 = (Double) args.get(2);
              Double width1 = (Double) args.get(3);
              Double height1 = (Double) args.get(4);
              result = args.push(new Boolean(rect1.intersects(x1.intValue(),
                                                           y1.intValue(),
                                                           width1.intValue(),
                                                           height1.intValue())
              ));
            }
            break;
          case 3: //intersection
            Preconditions.check(nArgs >= 2, "需要2个参数");
            if (nArgs == 2) {
             Rect2 rect1 = (Rect2) args.get(0);
             Rect2 rect2 = (Rect2) args.get(1);
             result = args.push(rect1.intersection(rect2));
            } else if (nArgs == 5) {
             Rect2 rect1 = (Rect2) args.get(0);
              Double x1 = (Double) args.get(1);
              Double y1 = (Double) args.get(2);
              Double width1 = (Double) args.get(3);
              Double height1 = (Double) args.get(4);
              // The five-argument form calls intersect with a null last argument and pushes
              // whatever it returns.
              result = args.push(rect1.intersect(x1.intValue(),
                                              y1.intValue(),
                                              width1.intValue(),
                                              height1.intValue(), null));
            }
            break;
          case 4: //union
            Preconditions.check(nArgs >= 2, "需要2个参数");
            // Both forms push the return value of union.
            if (nArgs == 2) {
            Rect2 rect1 = (Rect2) args.get(0);
            Rect2 rect2 = (Rect2) args.get(1);
            result = args.push(rect1.union(rect2));
            } else if (nArgs == 5) {
             Rect2 rect1 = (Rect2) args.get(0);
              Double x1 = (Double) args.get(1);
              Double y1 = (Double) args.get(2);
              Double width1 = (Double) args.get(3);
              Double height1 = (Double) args.get(4);
              result = args.push(rect1.union(x1.intValue(),
                                          y1.intValue(),
                                          width1.intValue(),
                                          height1.intValue()));
            }
            break;
        }

        break;
      case 4://p集合类
        switch (index) {
          case 0://add
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ObjectList addObjList = (ObjectList) args.get(0);
            Object addObj = args.get(1);
            // Two arguments append. A third argument inserts at its truncated value, so add(list,
            // x, 0) passes index 0 unchanged to insert.
            if (nArgs == 2) {
              addObjList.addLast(addObj);
            } else {
              Double idx = (Double) args.get(2);
              addObjList.insert(idx.intValue(), addObj);
            }
            break;
          case 1://remove
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ObjectList removeObjList = (ObjectList) args.get(0);
            Object removeObj = args.get(1);
            // A number as the second argument is always taken as an index, so removing by value
            // works only for non-number elements. By index it pushes the removed element; by value
            // it pushes a Boolean.
            if(removeObj instanceof Double){
              result = args.push(removeObjList.removeAt(((Double) removeObj).intValue()));
            } else {
              result = args.push(new Boolean(removeObjList.remove(removeObj)));
            }
            break;
          case 2://get
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ObjectList getObjList = (ObjectList) args.get(0);
            Double getObjIdx = (Double) args.get(1);
            result = args.push(getObjList.get(getObjIdx.intValue()));
            break;
          case 3://clear
            Preconditions.check(nArgs > 0, "参数必须1个");
            ObjectList clearObjList = (ObjectList) args.get(0);
            clearObjList.clear();
            break;
          case 4://size
            Preconditions.check(nArgs > 0, "参数必须1个");
            ObjectList sizeObjList = (ObjectList) args.get(0);
            // The size is pushed as a Double because script numbers are Doubles.
            result = args.push(new Double(sizeObjList.size()));
            break;
        }
        break;
      case 5://res资源管理
        switch (index) {
          case 0: // getStream
            Preconditions.check(nArgs > 0, "参数必须1个");
            Double resID = (Double) args.get(0);
            // getStream and getBytes set the count to 1 by hand rather than using the return of
            // push.
            args.push(ResourceManager.getInstance().getResourceStream(resID.intValue()));
            result = 1;
            break;
          case 1: // getBytes
            Preconditions.check(nArgs > 0, "参数必须1个");
            resID = (Double) args.get(0);
            args.push(ResourceManager.getInstance().readBytes(resID.intValue()));
            result = 1;
            break;
          case 2: // newImage
            Preconditions.check(nArgs > 0, "参数必须1个");
            Object param = args.get(0);
            // Chooses the loader by the runtime type of argument 0: InputStream, byte[] or int[]
            // pixels. Any other type pushes nothing and returns 0.
            if (param instanceof InputStream) {
              InputStream in = (InputStream) param;
              result = args.push(GameImage.loadFromStream(in));
            } else if (param instanceof byte[]) {
              byte[] bytes = (byte[]) param;
              int offset = 0;
              int len = bytes.length;
              // Offset and length are read only when there are three or more arguments. For a
              // 100-byte array with one argument, the image is read from offset 0 with length 100,
              // and a lone second argument is ignored.
              if (nArgs >= 3) {
                Double offsetDouble = (Double) args.get(1);
                Double lenDouble = (Double) args.get(2);
                offset = offsetDouble.intValue();
                len = lenDouble.intValue();
              }
              result = args.push(GameImage.loadFromBytes(bytes, offset, len));
            } else if (param instanceof int[]) {
              // result is used as a flag for the argument count check here
              if (nArgs >= 3) {
                result = 1;
              }
              Preconditions.check(result != 0, "参数必须3个");
              int[] rgb = (int[]) param;
              Double width = (Double) args.get(1);
              Double height = (Double) args.get(2);
              // Here result is overwritten with the real push result once the argument check has
              // passed.
              result = args.push(GameImage.loadFromPixels(rgb, width.intValue(), height.intValue()));
            }
            break;
          case 3: // toResId
            Preconditions.check(nArgs > 0, "参数必须1个");
            String resName = (String) args.get(0);
            // The id is the Java String hashCode of the name as a Double; for example, "a" gives
            // 97.0.
            args.push(new Double(resName.hashCode()));
            result = 1;
            break;
        }
        break;
      case 6: // Ani
        switch (index) {
          case 0: // playAction
            Preconditions.check(nArgs >= 2, "参数必须2个");
            AnimPlayer ani = (AnimPlayer) args.get(0);
            Object value = args.get(1);
            int seqIdx = 0;
            // The sequence can be given as a number index or as a name resolved with findSequence;
            // repeat defaults to true when no third argument is passed.
            if (value instanceof Double) {
              seqIdx = ((Double) value).intValue();
            } else {
              String seqName = (String) value;
              seqIdx = ani.findSequence(seqName);
            }
            boolean repeat = nArgs >= 3 ? ((Boolean) args.get(2)).booleanValue() : true;
            ani.playSequence(seqIdx, repeat, true);
            break;
          case 1: // playActionM
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ani = (AnimPlayer) args.get(0);
            String seqName = (String) args.get(1);
            // The scheduler is suspended first, then the sequence plays once without repeat, and a
            // CompletionListener holding the scheduler is added so it can resume the script later.
            args.context.scheduler.suspend();
            ani.playSequence(ani.findSequence(seqName), false, true);
            ani.addListener(new CompletionListener(args.context.scheduler));
            break;
          case 2: // load
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            ani.scheduleLoad();
            break;
          case 3: //release
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            ani.unloadImages();
            break;
          case 4: // setXMirror
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ((AnimPlayer) args.get(0)).setMirrorX(((Boolean) args.get(1)).booleanValue());
            break;
          case 5: // isXMirror
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            args.push(new Boolean(ani.isMirrorX()));
            result = 1;
            break;
          case 6: // setYMirror
            Preconditions.check(nArgs >= 2, "参数必须2个");
            ((AnimPlayer) args.get(0)).setMirrorY(((Boolean) args.get(1)).booleanValue());
            break;
          case 7: // isYMirror
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            args.push(new Boolean(ani.isMirrorY()));
            result = 1;
            break;
          case 8: // getCurAction
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            // Pushes the name of the current sequence index instead of the index itself.
            args.push(ani.getSequenceName(ani.getCurrentSequence()));
            result = 1;
            break;
          case 9: // stop
            Preconditions.check(nArgs > 0, "参数必须1个");
            ani = (AnimPlayer) args.get(0);
            // load, release and stop act only on the player and push nothing, so result stays 0.
            ani.stop();
            break;
        }
        break;
    }

    return result;
  }

}
