package com.alveza.lua.lib;

import com.alveza.lua.vm.Context2;

/**
 * Installs the standard Lua string library into a state.
 */
public final class StringLib {
    private StringLib() {
    }

    public static void register(Context2 state) {
        state.loadLibrary(new org.luaj.vm2.lib.StringLib());
    }
}
