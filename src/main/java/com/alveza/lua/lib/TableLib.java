package com.alveza.lua.lib;

import com.alveza.lua.vm.Context2;

/**
 * Installs the standard Lua table library into a state.
 */
public final class TableLib {
    private TableLib() {
    }

    public static void register(Context2 state) {
        state.loadLibrary(new org.luaj.vm2.lib.TableLib());
    }
}
