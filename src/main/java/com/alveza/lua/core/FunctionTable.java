package com.alveza.lua.core;

import com.alveza.lua.vm.Context2;

import org.luaj.vm2.LuaValue;

/**
 * A script table; values are converted between Java and the script as in Arguments.
 */
public final class FunctionTable implements Registry {
    public final org.luaj.vm2.LuaTable table;

    public FunctionTable() {
        this(new org.luaj.vm2.LuaTable());
    }

    public FunctionTable(org.luaj.vm2.LuaTable table) {
        this.table = table;
    }

    /**
     * Looks the key up through the metatable's __index as a script would.
     */
    @Override
    public Object get(Object key) {
        return Context2.toJava(table.get(Context2.toLua(key)));
    }

    /**
     * A null value removes the key.
     */
    @Override
    public void rawSet(Object key, Object value) {
        table.rawset(Context2.toLua(key), Context2.toLua(value));
    }

    @Override
    public Object rawGet(Object key) {
        return Context2.toJava(table.rawget(Context2.toLua(key)));
    }

    /**
     * The length of the array part, as the script's # operator gives it.
     */
    @Override
    public int size() {
        return table.length();
    }

    @Override
    public Registry getMetatable() {
        LuaValue metatable = table.getmetatable();
        return metatable == null ? null : new FunctionTable((org.luaj.vm2.LuaTable) metatable);
    }

    @Override
    public void setMetatable(Registry metatable) {
        table.setmetatable(Context2.toLua(metatable));
    }

    @Override
    public Object getIndex(int index) {
        return Context2.toJava(table.rawget(index));
    }
}
