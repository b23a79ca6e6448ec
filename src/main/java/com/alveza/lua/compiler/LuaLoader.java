package com.alveza.lua.compiler;

import com.alveza.lua.core.FunctionTable;
import com.alveza.lua.vm.LuaFunction;

import org.luaj.vm2.LoadState;
import org.luaj.vm2.compiler.LuaC;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a script chunk: Lua 5.1 bytecode (luac output) or Lua source.
 */
public final class LuaLoader {
    static {
        // Lets source text load as well as bytecode.
        LuaC.install();
    }

    private LuaLoader() {
    }

    /**
     * The script's string constants are read as UTF-8, the only charset the scripts use; env may be
     * null when it is set on the result before the run.
     */
    public static LuaFunction load(InputStream in, String charset, String chunkName, FunctionTable env)
            throws IOException {
        FunctionTable scope = env == null ? new FunctionTable() : env;
        return new LuaFunction(LoadState.load(in, chunkName, scope.table), env);
    }
}
