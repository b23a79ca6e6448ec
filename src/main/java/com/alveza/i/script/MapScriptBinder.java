/*
 * Exposes map operations to Lua scripts. register fills five LuaTables with one MapScriptBinder
 * per function name, installs one table as the global "map" and passes the other four to the
 * context with a Java class each. When a script calls one of these functions, invoke chooses the
 * branch from the binder's kind and ordinal, casts the arguments from args.get to the expected
 * Java types, calls the map object, and pushes any results back through args. Each table is filled
 * only on the first register call, so every context shares the same binder instances. The global
 * and type registrations are repeated for each context.
 */
package com.alveza.i.script;

import com.alveza.map.MapData;
import com.alveza.map.MoveStep;
import com.alveza.map.MapSprite;
import com.alveza.map.MapArea;
import com.alveza.map.MapDriver;
import com.alveza.map.MapObject;
import com.alveza.lua.LuaTable;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.util.Preconditions;
import com.alveza.util.Logger;
import com.alveza.util.Point2;

/**
 * Script bindings for the map objects; each instance handles one function,
 * selected by its kind (which table) and ordinal (index in that table).
 */
public final class MapScriptBinder implements Function {
	/**
	 * Class objects are resolved in register and cached here, so later calls skip Class.forName.
	 * By the code, clsArea holds MapDriver, clsSprite holds MapObject, clsData holds MapSprite and
	 * clsTrigger holds MapArea, and each is registered with the table of the same pairing.
	 */
	static Class clsArea;
	static Class clsSprite;
	static Class clsData;
	static Class clsTrigger;
	/**
	 * Each name's index is the ordinal its binder gets in register and the case number it hits in
	 * invoke. Reordering or inserting a name remaps every later script function, so the arrays and
	 * the switches must change together. Ordinals are stored as bytes, so one table can hold at
	 * most 128 names.
	 */
	public static final String[] mapFuncs = {
		"newArea",
		"newSprite"
	};
	/**
	 * Names dispatched under kind 0. Every one of them casts its first script argument to
	 * MapDriver.
	 */
	public static final String[] areaFuncs = {
		"setHasSpriteCollidedEvent",
		"setData",
		"setCameraPos",
		"getCameraPos",
		"setAutoUpdateCamera",
		"isAutoUpdateCamera",
		"getSize",
		"setOwner",
		"getOwner",
		"addSprite",
		"removeSprite",
		"addArea",
		"removeArea",
		"hasSpriteCollidedEvent",
		"setController",
		"getController",
		"getSpriteByID",
		"getAreaByID",
	};
	/**
	 * Names dispatched under kind 1. Every one of them casts its first script argument to
	 * MapObject.
	 */
	public static final String[] spriteFuncs = {
		"moveTo",
		"moveToword",
		"movePath",
		"setCollidable",
		"isCollidable",
		"setZOrder",
		"getZOrder",
		"setBounds",
		"getBounds",
		"setPos",
		"getPos",
		"setCollideBounds",
		"getCollideBounds",
		"setToword",
		"getToword",
		"isMoving",
		"isShowing",
		"isDynamic",
		"setDynamic",
		"setVisible",
		"isVisible",
		"setCannotMoveMasks",
		"getCannotMoveMasks",
		"setTypeMask",
		"getTypeMask",
		"waitMoving",
		"stopMoving",
		"getName",
		"setSpeed",
		"getSpeed",
		"isInMap",
		"moveToPix",

	};
	/**
	 * Names dispatched under kind 3. Both cast their first script argument to MapSprite.
	 */
	public static final String[] dataFuncs = {
		"setData",
		"getData"
	};
	/**
	 * Names dispatched under kind 2. Every one of them casts its first script argument to MapArea.
	 */
	public static final String[] triggerFuncs = {
		"setBounds",
		"getBounds",
		"setEnterEvent",
		"setExitEvent",
		"getEnterEvent",
		"getExitEvent",
		"setID",
		"getID",
		"setOnEnter",
		"setOnExit",
		"setEnable"
	};
	/**
	 * Each registry maps a function name to its binder. Only mapRegistry becomes a global, named
	 * "map".
	 */
	public static final LuaTable mapRegistry = new LuaTable(null);
	private static boolean mapRegistered = false;
	public static final LuaTable areaRegistry = new LuaTable(null);
	private static boolean areaRegistered = false;
	public static final LuaTable spriteRegistry = new LuaTable(null);
	private static boolean spriteRegistered = false;
	public static final LuaTable dataRegistry = new LuaTable(spriteRegistry);
	private static boolean dataRegistered = false;
	public static final LuaTable triggerRegistry = new LuaTable(null);
	private static boolean triggerRegistered = false;
	/**
	 * Can run once per Context2. The tables and binders are built only on the first call, while
	 * the global and the four registerType calls are made again on every call.
	 */
	public static void register(Context2 context) {
		if (!mapRegistered) {
			mapRegistered = true;
			// The loop index becomes the ordinal, so for example "newSprite" at index 1 gets the
			// binder (4, 1) and reaches case 1 of the kind 4 branch.
			for (int i = 0; i < mapFuncs.length; i++)
				mapRegistry.rawSet(mapFuncs[i], new MapScriptBinder((byte)4, (byte)i));
		}
		context.getGlobals().rawSet("map", mapRegistry);
		{
			if (!areaRegistered) {
				areaRegistered = true;
				for (int i = 0; i < areaFuncs.length; i++)
					areaRegistry.rawSet(areaFuncs[i], new MapScriptBinder((byte)0, (byte)i));
			}
			Class clz = clsArea;
			if (null == clz) {
				try {
					clz = Class.forName("com.alveza.map.MapDriver");
				} catch (ClassNotFoundException e) {
					// The checked ClassNotFoundException is rethrown as an Error, so callers of
					// register have no exception to declare. A missing class aborts the rest of
					// the registration.
					throw new NoClassDefFoundError(e.getMessage());
				}
				clsArea = clz;
			}
			// This runs even when areaRegistry was already filled, so each new context still
			// receives the pairing.
			context.registerType(clz, areaRegistry);
		}
		{
			if (!spriteRegistered) {
				spriteRegistered = true;
				for (int i = 0; i < spriteFuncs.length; i++)
					spriteRegistry.rawSet(spriteFuncs[i], new MapScriptBinder((byte)1, (byte)i));
			}
			Class clz = clsSprite;
			if (null == clz) {
				try {
					clz = Class.forName("com.alveza.map.MapObject");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				clsSprite = clz;
			}
			context.registerType(clz, spriteRegistry);
		}
		{
			if (!dataRegistered) {
				dataRegistered = true;
				for (int i = 0; i < dataFuncs.length; i++)
					dataRegistry.rawSet(dataFuncs[i], new MapScriptBinder((byte)3, (byte)i));
			}
			Class clz = clsData;
			if (null == clz) {
				try {
					clz = Class.forName("com.alveza.map.MapSprite");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				clsData = clz;
			}
			context.registerType(clz, dataRegistry);
		}
		{
			if (!triggerRegistered) {
				triggerRegistered = true;
				for (int i = 0; i < triggerFuncs.length; i++)
					triggerRegistry.rawSet(triggerFuncs[i], new MapScriptBinder((byte)2, (byte)i));
			}
			Class clz = clsTrigger;
			if (null == clz) {
				try {
					clz = Class.forName("com.alveza.map.MapArea");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				clsTrigger = clz;
			}
			context.registerType(clz, triggerRegistry);
		}
	}
	/**
	 * kind picks the table (0 to 4) and ordinal is the index within it. Both are fixed at
	 * construction, and the private constructor means only register creates binders.
	 */
	private byte kind;
	private byte ordinal;
	private MapScriptBinder(byte kind, byte ordinal) {
		this.kind = kind;
		this.ordinal = ordinal;
	}
	/**
	 * args.get(0) is the receiver object and later indexes are the script arguments; argc counts
	 * all of them. The return value is the number of results pushed onto args.
	 */
	@Override
	public final int invoke(Arguments args, int argc) {
		// The default of 1 is what every single-result case returns through "return nret".
		int nret = 1;
		// Kind 4 selects mapFuncs, 0 areaFuncs, 2 triggerFuncs, 1 spriteFuncs and 3 dataFuncs,
		// matching the values passed in register.
		if (kind == 4) {
			switch (ordinal) {
			case 0: //newArea
				// Kind 4 is the only branch that does not zero nret after its switch, so newArea
				// and newSprite return whatever args.push reports.
				nret = args.push(new MapArea());
				break;
			case 1: //newSprite
				nret = args.push(new MapSprite());
				break;
			default:
				nret = 0;
				break;
			}
		} else if (kind == 0) {
			switch (ordinal) {
			case 0: //setHasSpriteCollidedEvent
				// Two arguments are needed: the receiver and a boolean. An argument that is not a
				// Boolean makes the cast throw ClassCastException.
				Preconditions.check(argc >= 2, "参数需要1个");
				((MapDriver) args.get(0)).setHasSpriteCollidedEvent(((Boolean) args.get(1)).booleanValue());
				break;
			case 1: { //setData
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapData data = (MapData) args.get(1);
				obj.setMap(data);
				}
				break;
			case 2: { //setCameraPos
				Preconditions.check(argc >= 3, "参数需要3个");
				MapDriver obj = (MapDriver) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				// Script numbers arrive as Double, and intValue truncates toward zero, so 10.7
				// becomes 10 and -3.2 becomes -3.
				obj.setCameraPos(a1.intValue(), a2.intValue());
				}
				break;
			case 3: { //getCameraPos
				Preconditions.check(argc > 0, "参数需要1个");
				MapDriver obj = (MapDriver) args.get(0);
				// Returns two results, the x offset first and then the y offset.
				int r1 = obj.getOffsetX();
				args.push(new Double(r1));
				int r2 = obj.getOffsetY();
				args.push(new Double(r2));
				}
				return 2;
			case 4: //setAutoUpdateCamera
				Preconditions.check(argc >= 2, "参数需要2个");
				((MapDriver) args.get(0)).setAutoUpdateCamera(((Boolean) args.get(1)).booleanValue());
				break;
			case 5: { //isAutoUpdateCamera
				Preconditions.check(argc > 0, "参数需要1个");
				MapDriver obj = (MapDriver) args.get(0);
				boolean r1 = obj.isAutoUpdateCamera();
				args.push(new Boolean(r1));
				}
				return nret;
			case 6: { //getSize
				Preconditions.check(argc > 0, "参数需要1个");
				MapDriver obj = (MapDriver) args.get(0);
				int r1 = obj.getWidth();
				int r2 = obj.getHeight();
				// Width and height are pushed in one call, and the case returns 2 to match.
				args.push(new Double(r1), new Double(r2));
				}
				return 2;
			case 7: { //setOwner
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapObject data = (MapObject) args.get(1);
				obj.setOwner(data);
				}
				break;
			case 8: { //getOwner
				Preconditions.check(argc > 0, "参数需要1个");
				MapDriver obj = (MapDriver) args.get(0);
				Object r1 = obj.getOwner();
				args.push((r1));
				}
				return nret;
			case 9: { //addSprite
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapObject a1 = (MapObject) args.get(1);
				obj.addEntity(a1);
				}
				// addSprite returns no result.
				return 0;
			case 10: { //removeSprite
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapObject a1 = (MapObject) args.get(1);
				boolean r1 = obj.removeEntity(a1);
				args.push(new Boolean(r1));
				}
				return nret;
			case 11: { //addArea
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapArea a1 = (MapArea) args.get(1);
				obj.addArea(a1);
				}
				break;
			case 12: { //removeArea
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapArea a1 = (MapArea) args.get(1);
				boolean r1 = obj.removeArea(a1);
				args.push(new Boolean(r1));
				}
				return nret;
			case 13: { //hasSpriteCollidedEvent
				Preconditions.check(argc > 0, "参数需要1个");
				MapDriver obj = (MapDriver) args.get(0);
				boolean r1 = obj.hasSpriteCollidedEvent();
				args.push(new Boolean(r1));
				}
				return nret;
			case 14: { //setController
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				MapObject a1 = (MapObject) args.get(1);
				obj.getController().setSprite(a1);
				}
				break;
			case 15: { //getController
				Preconditions.check(argc > 0, "参数需要1个");
				// Both paths push exactly one value and return 1. A missing sprite is pushed as
				// null.
				MapObject r1 = ((MapDriver) args.get(0)).getController().getSprite();
				if (r1 == null) {
					args.push(null);
					return nret;
				}
				args.push(r1);
				}
				return nret;
			case 16: { //getSpriteByID
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				Double a1 = (Double) args.get(1);
				// The ID is truncated to a long, so 42.9 looks up 42.
				args.push(obj.findObject(a1.longValue()));
				}
				return nret;
			case 17: { //getAreaByID
				Preconditions.check(argc >= 2, "参数需要2个");
				MapDriver obj = (MapDriver) args.get(0);
				Double a1 = (Double) args.get(1);
				args.push(obj.getAreaByID(a1.longValue()));
				}
				return nret;
			default:
				nret = 0;
				break;
			}
			// Every case that ends with break lands here and returns no results. A new case that
			// pushes results has to return its count directly instead of breaking.
			nret = 0;
		} else if (kind == 2) {
			switch (ordinal) {
			case 0: { //setBounds
				Preconditions.check(argc >= 5, "参数需要5个");
				MapArea obj = (MapArea) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				Double a3 = (Double) args.get(3);
				Double a4 = (Double) args.get(4);
				// The four numbers are passed on in order as x, y, width and height. getBounds
				// reads them back in the same order.
				obj.setBounds(a1.intValue(), a2.intValue(), a3.intValue(), a4.intValue());
				}
				break;
			case 1: { //getBounds
				Preconditions.check(argc > 0, "参数需要1个");
				MapArea obj = (MapArea) args.get(0);
				int r1 = obj.getX();
				args.push(new Double(r1));
				int r2 = obj.getY();
				args.push(new Double(r2));
				int r3 = obj.getWidth();
				args.push(new Double(r3));
				int r4 = obj.getHeight();
				args.push(new Double(r4));
				}
				return 4;
			case 2: { //setEnterEvent
				Preconditions.check(argc >= 3, "参数需要3个");
				MapArea obj = (MapArea) args.get(0);
				Double a1 = (Double) args.get(1);
				String a2 = (String) args.get(2);
				// Replaces any earlier enter ids and names with one-element arrays. shortValue
				// narrows the number, so 70000 is stored as 4464.
				obj.enterIds = new short[]{a1.shortValue()};
				obj.enterNames = new String[]{a2};
				}
				break;
			case 3: { //setExitEvent
				Preconditions.check(argc >= 3, "参数需要3个");
				MapArea obj = (MapArea) args.get(0);
				Double a1 = (Double) args.get(1);
				String a2 = (String) args.get(2);
				obj.exitIds = new short[]{a1.shortValue()};
				obj.exitNames = new String[]{a2};
				}
				break;
			case 4: { //getEnterEvent
				Preconditions.check(argc > 0, "参数需要1个");
				MapArea obj = (MapArea) args.get(0);
				// Pushes the two arrays themselves as two results, ids first and names second.
				// Their elements are not spread into separate results.
				args.push(obj.enterIds);
				args.push(obj.enterNames);
				}
				return 2;
			case 5: { //getExitEvent
				Preconditions.check(argc > 0, "参数需要1个");
				MapArea obj = (MapArea) args.get(0);
				args.push(obj.exitIds);
				args.push(obj.exitNames);
				}
				return 2;
			case 6: { //setID
				Preconditions.check(argc >= 2, "参数需要2个");
				MapArea obj = (MapArea) args.get(0);
				Double a1 = (Double) args.get(1);
				obj.setIndex(a1.intValue());
				}
				break;
			case 7: { //getID
				Preconditions.check(argc > 0, "参数需要1个");
				MapArea obj = (MapArea) args.get(0);
				int r1 = obj.getIndex();
				args.push(new Double(r1));
				}
				return nret;
			case 8: { //setOnEnter
				Preconditions.check(argc >= 2, "参数需要2个");
				MapArea obj = (MapArea) args.get(0);
				Object a0 = args.get(1);
				
		        // The script's second argument becomes the payload of a MoveHandler in modeIdle,
		        // tied to this context's scheduler. Each call adds another listener, and earlier
		        // ones are not removed.
		        MoveHandler cb = new MoveHandler(args.context.scheduler, MoveHandler.modeIdle);
		        cb.payload = a0;
		        obj.addListener(cb);
				}
				break;
			case 9: { //setOnExit
				Preconditions.check(argc >= 2, "参数需要2个");
				MapArea obj = (MapArea) args.get(0);
				Object a0 = args.get(1);
				
		        // Built the same way as setOnEnter, but in modeMoveStart.
		        MoveHandler cb = new MoveHandler(args.context.scheduler, MoveHandler.modeMoveStart);
		        cb.payload = a0;
		        obj.addListener(cb);
				}
				break;
			case 10: //setEnable
				Preconditions.check(argc >= 2, "参数需要2个");
				((MapArea) args.get(0)).setEnabled(((Boolean) args.get(1)).booleanValue());
				break;
			default:
				nret = 0;
				break;
			}
			// Same reset as in the kind 0 branch: a case that breaks returns no results.
			nret = 0;
		} else if (kind == 1) {
			switch (ordinal) {
			case 0: { //moveTo
				Preconditions.check(argc >= 3, "参数不足3个");
				MapObject obj = (MapObject) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				obj.moveTo(a1.intValue(), a2.intValue());
				}
				break;
			case 1: { //moveToword
				Preconditions.check(argc >= 3, "参数不足3个");
				MapObject obj = (MapObject) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				// The direction is narrowed with byteValue, so 2.9 becomes 2. The step count is
				// truncated with intValue.
				obj.moveByDirection(a1.byteValue(), a2.intValue());
				}
				break;
			case 2: { //movePath
				Preconditions.check(argc >= 2, "参数不足2个");
				MapObject obj = (MapObject) args.get(0);
				// The second argument must already be a MoveStep object.
				obj.movePath((MoveStep) args.get(1));
				}
				break;
			case 3: //setCollidable
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setVisible((Boolean) args.get(1));
				break;
			case 4: { //isCollidable
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isVisible();
				args.push(new Boolean(r1));
				}
				return nret;
			case 5: //setZOrder
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setTileId(((Double) args.get(1)).byteValue());
				break;
			case 6: { //getZOrder
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				byte r1 = obj.getTileId();
				args.push(new Double(r1));
				}
				return nret;
			case 7: { //setBounds
				Preconditions.check(argc >= 5, "参数不足5个");
				MapObject obj = (MapObject) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				Double a3 = (Double) args.get(3);
				Double a4 = (Double) args.get(4);
				obj.setBounds(a1.intValue(), a2.intValue(), a3.intValue(), a4.intValue());
				}
				break;
			case 8: { //getBounds
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				int r1 = obj.getLeft();
				args.push(new Double(r1));
				int r2 = obj.getTop();
				args.push(new Double(r2));
				int r3 = obj.getWidth();
				args.push(new Double(r3));
				int r4 = obj.getHeight();
				args.push(new Double(r4));
				}
				// Four results, in the order left, top, width, height.
				return 4;
			case 9: { //setPos
				Preconditions.check(argc >= 2, "参数不足2个");
				MapObject obj = (MapObject) args.get(0);
				// argc of exactly 2 (receiver plus one argument) takes a Point2. Anything larger
				// reads two numbers, so setPos(s, p) uses the point and setPos(s, 3, 4) uses 3 and
				// 4.
				if (1 == argc - 1) {
					Point2 a1 = (Point2) args.get(1);
					obj.setPosition(a1.xCoord, a1.yCoord);
				} else {
					Double a1 = (Double) args.get(1);
					Double a2 = (Double) args.get(2);
					obj.setPosition(a1.intValue(), a2.intValue());
				}
				}
				return 0;
			case 10: { //getPos
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				int r1 = obj.getX();
				args.push(new Double(r1));
				int r2 = obj.getY();
				args.push(new Double(r2));
				}
				return 2;
			case 11: { //setCollideBounds
				Preconditions.check(argc >= 5, "参数不足5个");
				MapObject obj = (MapObject) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				Double a3 = (Double) args.get(3);
				Double a4 = (Double) args.get(4);
				// The four numbers go to setDirtyBounds in the order the script gave them.
				obj.setDirtyBounds(a1.intValue(), a2.intValue(), a3.intValue(), a4.intValue());
				}
				break;
			case 12: { //getCollideBounds
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				// Returns four results, in the order getBoundsLeft, getDirtyTop, getBoundsRight,
				// getBoundsBottom. These are edges, unlike getBounds, which returns width and
				// height.
				int r1 = obj.getBoundsLeft();
				args.push(new Double(r1));
				int r2 = obj.getDirtyTop();
				args.push(new Double(r2));
				int r3 = obj.getBoundsRight();
				args.push(new Double(r3));
				int r4 = obj.getBoundsBottom();
				args.push(new Double(r4));
				}
				return 4;
			case 13: //setToword
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setPriority(((Double) args.get(1)).byteValue());
				break;
			case 14: { //getToword
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				byte r1 = obj.getPriority();
				args.push(new Double(r1));
				}
				return nret;
			case 15: { //isMoving
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isMoving();
				args.push(new Boolean(r1));
				}
				return nret;
			case 16: { //isShowing
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isShowing();
				args.push(new Boolean(r1));
				}
				return nret;
			case 17: { //isDynamic
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isDynamic();
				args.push(new Boolean(r1));
				}
				return nret;
			case 18: //setDynamic
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setDynamic(((Boolean) args.get(1)).booleanValue());
				break;
			case 19: //setVisible
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setCollidable((Boolean) args.get(1));
				break;
			case 20: { //isVisible
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isCollidable();
				args.push(new Boolean(r1));
				}
				return nret;
			case 21: //setCannotMoveMasks
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setKind(((Double) args.get(1)).shortValue());
				break;
			case 22: { //getCannotMoveMasks
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				short r1 = obj.getKind();
				args.push(new Double(r1));
				}
				return nret;
			case 23: //setTypeMask
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setTypeMask(((Double) args.get(1)).byteValue());
				break;
			case 24: { //getTypeMask
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				int r1 = obj.getTypeMask();
				args.push(new Double(r1));
				}
				return nret;
			case 25: { //waitMoving
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				
				// When isMoving is false, the call returns 0 at once with no results and does not
				// suspend. Only the true case waits.
				if (!obj.isMoving()) {
					if (Logger.instance.isDebugEnabled())
						Logger.instance.debug("精灵没有移动:" + obj).newLine();
					return 0;
				}
		        // The modeMoveStop listener is added before suspend is called. Whatever
		        // scheduler.suspend returns becomes invoke's return value, not a count computed
		        // here.
		        obj.addListener(new MoveHandler(args.context.scheduler, MoveHandler.modeMoveStop));
				if (Logger.instance.isDebugEnabled())
					Logger.instance.debug("等待精灵移动完：" + obj).newLine();
		        return args.context.scheduler.suspend();
				}
			case 26: //stopMoving
				Preconditions.check(argc > 0, "参数不足1个");
				((MapObject) args.get(0)).stopMoving();
				break;
			case 27: { //getName
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				String r1 = obj.getName();
				// A null name is pushed as the string "nil" rather than as null.
				args.push(null == r1 ? "nil" : r1);
				}
				return nret;
			case 28: //setSpeed
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapObject) args.get(0)).setFps(((Double) args.get(1)).intValue());
				break;
			case 29: { //getSpeed
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				int r1 = obj.getFps();
				args.push(new Double(r1));
				}
				return nret;
			case 30: { //isInMap
				Preconditions.check(argc > 0, "参数不足1个");
				MapObject obj = (MapObject) args.get(0);
				boolean r1 = obj.isInMap();
				args.push(new Boolean(r1));
				}
				return nret;
			case 31: //moveToPix
				Preconditions.check(argc >= 3, "参数不足3个");
				MapObject obj = (MapObject) args.get(0);
				Double a1 = (Double) args.get(1);
				Double a2 = (Double) args.get(2);
				// Pixels are turned into cells by integer division. With 32 by 32 cells, (100, 50)
				// moves to cell (3, 1), and -10 truncates to 0. A cell size of zero throws
				// ArithmeticException, and a null getMap throws NullPointerException.
				obj.moveTo(a1.intValue() / obj.getMap().getMapData().getCellWidth(),
				a2.intValue() / obj.getMap().getMapData().getCellHeight());
				break;
			default:
				nret = 0;
				break;
			}
			nret = 0;
		} else if (kind == 3) {
			switch (ordinal) {
			case 0: //setData
				Preconditions.check(argc >= 2, "参数不足2个");
				((MapSprite) args.get(0)).setTarget(args.get(1));
				break;
			case 1: { //getData
				Preconditions.check(argc > 0, "参数不足1个");
				MapSprite obj = (MapSprite) args.get(0);
				Object r1 = obj.getTarget();
				// Both paths push one value and return 1, so a missing target comes back as null.
				if (r1 == null) {
					args.push(null);
					return nret;
				}
				args.push((r1));
				}
				return nret;
			default:
				nret = 0;
				break;
			}
			// Same reset as in the other branches: setData returns no results.
			nret = 0;
		} else
			nret = 0;
		return nret;
	}

}
