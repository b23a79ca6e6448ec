/*
 * Runs a named script when executed. It looks for a cached entry by the hash of "scripts\" plus
 * the name, loads the script if none is found, and passes the stored arguments to the registry. A
 * script that cannot be found is only logged, and only in debug mode; execute always returns
 * false.
 */
package com.melbelix.map2;

import com.alveza.util.Logger;
import com.alveza.util.StateHolder;

final class ScriptRunTask extends StateHolder
{
   final FunctionCenter registry;
   private final String scriptName;
   private final Object[] args;

   ScriptRunTask(FunctionCenter registry, String scriptName, Object[] args)
   {
      this.registry = registry;
      this.scriptName = scriptName;
      this.args = args;
   }

   @Override
   public final boolean execute(StateHolder sh)
   {
      // The id is the String hashCode of the prefixed path, so different names whose prefixed
      // paths share a hashCode map to the same id.
      int scriptId = new StringBuffer("scripts\\").append(this.scriptName).
         toString().hashCode();
      ScriptEntry entry = this.registry.findScriptById(scriptId);
      if (entry == null)
         entry = FunctionCenter.loadScript(this.scriptName);
      if (entry == null)
      {
         if (Logger.instance.isDebugEnabled())
            Logger.instance.debug(new StringBuffer("无法找到脚本:scripts\\").append(this.scriptName).toString()).newLine();
      }
      else
         this.registry.runScript(entry, this.args);
      return false;
   }
}
