package com.alveza.lua.runtime;

import com.alveza.lua.vm.Context2;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;

import java.util.ArrayList;

/**
 * The call frame of a Java function: script numbers arrive as Double, strings as String, booleans
 * as Boolean, nil (or a missing argument) as null, userdata as the Java object itself. Pushed
 * values go back to the script; the function's return value says how many of the last ones.
 */
public final class Arguments {
    public Coroutine context;
    private final Varargs in;
    private final ArrayList<Object> out = new ArrayList<Object>();

    public Arguments(Coroutine context, Varargs in) {
        this.context = context;
        this.in = in;
    }

    public Object get(int index) {
        return Context2.toJava(in.arg(index + 1));
    }

    public int push(Object value) {
        out.add(value);
        return 1;
    }

    public int push(Object first, Object second) {
        out.add(first);
        out.add(second);
        return 2;
    }

    /**
     * The last count pushed values, padded with nil when fewer were pushed.
     */
    public Varargs results(int count) {
        if (count <= 0) {
            return LuaValue.NONE;
        }
        LuaValue[] values = new LuaValue[count];
        int first = out.size() - count;
        for (int i = 0; i < count; i++) {
            values[i] = first + i < 0 ? LuaValue.NIL : Context2.toLua(out.get(first + i));
        }
        return LuaValue.varargsOf(values);
    }
}
