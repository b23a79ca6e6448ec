package com.alveza.lua.core;

/**
 * A script table as Java sees it.
 */
public interface Registry {
    Object get(Object key);

    void rawSet(Object key, Object value);

    Object rawGet(Object key);

    int size();

    Registry getMetatable();

    void setMetatable(Registry metatable);

    Object getIndex(int index);
}
