/*
 * Deferred task that, when executed, asks the FunctionCenter registry to run the named function
 * with a null argument array, and always reports false.
 */
package com.melbelix.map2;

import com.alveza.util.StateHolder;

final class CallFunctionTask extends StateHolder
{
   final FunctionCenter registry;
   private final String funcName;
   private final Object[] args;

   CallFunctionTask(FunctionCenter registry, String functionName)
   {
      this.registry = registry;
      this.funcName = functionName;
      this.args = null;
   }

   @Override
   public final boolean execute(StateHolder sh)
   {
      this.registry.runScriptByName(this.funcName, this.args);
      return false;
   }
}
