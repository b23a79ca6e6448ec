/*
 * Base for modules that report a name and a Notice. A static list keeps registered modules in
 * insertion order, and a static field holds the current module; subclasses share both.
 */
package com.melbelix;

import com.alveza.util.ArrayBackedList;

public abstract class ViewModule
{
    private static ArrayBackedList registry;
    private int index;
    private static ViewModule current;
    
    public static void register (ViewModule module)
    {
        registry.addLast (module);
    }

    public static void setCurrent (ViewModule view)
    {
        current = view;
    }

    /**
     * Returns a new array sized to the registry at call time, so later registrations don't appear
     * in it.
     */
    public static ViewModule[] getAll ()
    {
        return ((ViewModule []) (ViewModule [])registry
            .toArray (new ViewModule [registry.size ()]));
    }

    public static ViewModule getCurrent ()
    {
        return current;
    }

    public abstract String getName ();

    public abstract Notice getNotice ();

    public final int getIndex ()
    {
        return index;
    }

    static
    {
        registry = new ArrayBackedList ();
        current = null;
    }

    {
        index = 1;
    }
}
