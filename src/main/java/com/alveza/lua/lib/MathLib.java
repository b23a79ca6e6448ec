package com.alveza.lua.lib;

import com.alveza.lua.vm.Context2;

/**
 * Installs the standard Lua math library into a state.
 */
public final class MathLib {
    private MathLib() {
    }

    public static void register(Context2 state) {
        state.loadLibrary(new org.luaj.vm2.lib.jse.JseMathLib());
    }
}
