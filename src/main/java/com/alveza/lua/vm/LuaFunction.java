package com.alveza.lua.vm;

import com.alveza.lua.core.FunctionTable;

/**
 * A loaded script chunk. env is the table its globals are read from; it is set before each run.
 */
public final class LuaFunction {
    public FunctionTable env;
    final org.luaj.vm2.LuaFunction closure;

    public LuaFunction(org.luaj.vm2.LuaFunction closure, FunctionTable env) {
        this.closure = closure;
        this.env = env;
    }
}
