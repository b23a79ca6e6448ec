package com.melbelix.map2;

import com.alveza.i.script.BridgeFunction;
import com.alveza.i.script.MapScriptBinder;
import com.alveza.i.script.UserTableFunction;
import com.alveza.lua.vm.Context2;

/**
 * Installs the game's script API into a new state: util/res and the engine object methods, the
 * map tables, the game tables and the user table.
 */
public final class ScriptBindings {
    private ScriptBindings() {
    }

    public static void register(Context2 state) {
        BridgeFunction.register(state);
        MapScriptBinder.register(state);
        // After the map tables: the game's sprite methods inherit the map's sprite data methods.
        GameFunctionBridge.register(state);
        UserTableFunction.register(state);
    }
}
