package com.melbelix.map2;

import com.alveza.lua.vm.Context;
import com.alveza.lua.vm.Context2;

/**
 * Holds one script context. Its use count starts at zero.
 */
public final class ScriptEntry
{
   protected Context2 script;
   Context context;
   int refCount;
   boolean loaded;

   public ScriptEntry()
   {
      // A new entry always starts not loaded.
      this.loaded = false;
   }

}
