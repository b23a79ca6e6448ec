package com.melbelix.map2;

import com.alveza.lua.vm.LuaFunction;
import com.alveza.lua.vm.Context2;

/**
 * A loaded script: its resource id, its chunk, and the state running it while it runs.
 */
public final class ScriptEntry
{
   Context2 state;
   LuaFunction function;
   int id;
   boolean running;

   public ScriptEntry()
   {
      // A new entry always starts not running.
      this.running = false;
   }

}
