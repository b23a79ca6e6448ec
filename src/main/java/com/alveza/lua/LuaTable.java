package com.alveza.lua;

import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.core.FunctionTable;
import com.alveza.lua.core.Registry;

/**
 * The most basic functionality lies here. A LuaTable is just a map from its corresponding keys
 * to their values.
 */
final public class LuaTable implements Function, Registry {

    // The parent of this table; this can be null.
    public LuaTable parent;

    // This is the actual data of the table; the association of
    // keys to values are stored here.
    public final FunctionTable table;

    // Each __function table can be responsible for a behaviour of another table.
    // The kind specifies exactly what this refers to.
    private byte kind;

    // The table of which this part of the behaviour refers to.
    private LuaTable owner;

    final static byte __INDEX = -1;
    
    final static byte __TOSTRING = -2;
    
    // For internal Lua functions only, like __index and __tostring
    private LuaTable(byte k, LuaTable o) {
        // Helper tables hold no data of their own, so only call is usable on them; get, rawSet and
        // size would hit the null table.
        table = null;
        kind = k;
        owner = o;
    }
    
    /**
     * <p>This creates a new table.</p>
     *
     * @param parent The parent of this table.
     */
    public LuaTable(LuaTable parent) {
        // Set the parent.
        this.parent = parent;
        
        // Create the table.
        table = new FunctionTable();
        // -1 equals __INDEX, so calling a plain table takes the __INDEX branch with a null owner,
        // finds nothing and returns 0.
        kind = -1;
        owner = null;
        
        // The helpers are ordinary string-keyed entries, so they count in size and can be
        // overwritten with rawSet.
        rawSet("__index", new LuaTable(__INDEX, this));
        rawSet("__tostring", new LuaTable(__TOSTRING, this));
    }

    @Override
    public final Object get(Object key) {
        return table.get(key);
    }
    
    @Override
    public final void rawSet(Object key, Object value) {
        table.rawSet(key, value);
    }

    @Override
    public final Object rawGet(Object key) {
        return table.rawGet(key);
    }
    
    @Override
    public final int invoke(Arguments args, int expType) {
        int count = 0;
        
        switch (kind) {
            case __INDEX:
            {
                // The table argument is ignored; lookup always starts at the owner.
                args.get(0);
                Object k = args.get(1);

                // Numeric keys are not looked up through the parent chain.
                if (k instanceof Double) {
                    break;
                }

                // The owner is searched first, then each parent in turn; a stored null counts as
                // absent.
                for (LuaTable t = owner; t != null; t = t.parent) {
                    Object result = t.table.rawGet(k);
                    if (result != null) {
                        count = args.push(result);
                        break;
                    }
                }
                
                break;
            }
            
            case __TOSTRING:
            {
                // This converts the argument, not the owner, and always reports one result.
                Object table = args.get(0);
                if (table == null) {
                    args.push(null);
                }
                else {
                    args.push(table.toString());
                }
                count = 1;
                break;
            }
        }
        
        return count;
    }
    
    @Override
    public final int size() {
        return this.table.size();
    }
    
    /**
     * <p>This returns the metatable of this table.</p>
     *
     * @return This table's metatable.
     */
    @Override
    public final Registry getMetatable() {
        return this.table.getMetatable();
    }
    
    @Override
    public final void setMetatable(Registry r) {
        this.table.setMetatable(r);
    }

    @Override
    public final Object getIndex(int i) {
        return this.table.getIndex(i);
    }

}
