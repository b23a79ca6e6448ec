package com.alveza.lua.lib;

import com.alveza.lua.vm.Context2;

/**
 * Installs the standard Lua base library into a state.
 */
public final class BaseLib {
    private BaseLib() {
    }

    /**
     * With the package library, with which the other libraries register themselves.
     */
    public static void register(Context2 state) {
        state.loadLibrary(new org.luaj.vm2.lib.jse.JseBaseLib());
        state.loadLibrary(new org.luaj.vm2.lib.PackageLib());
    }
}
