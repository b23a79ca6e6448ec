/*
 * Installs a table named user in a Lua context's globals, holding put and remove functions that
 * edit that same table. The table and its two function objects are built once and shared by every
 * context registered after that. Each function picks its behaviour from the index of its name in
 * OPERATIONS, and both throw while userlibWritable is false.
 */
package com.alveza.i.script;

import com.alveza.lua.util.Preconditions;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.vm.Context2;
import com.alveza.lua.runtime.Function;
import com.alveza.lua.core.FunctionTable;

public final class UserTableFunction implements Function {
	/**
	 * The index order is the opcode, so put is 0 and remove is 1, matching the switch cases.
	 */
	public static String[] OPERATIONS = new String[] { "put", "remove" };

	public static boolean userlibWritable = false;
	
	static FunctionTable functions;

	public static void register(Context2 context)
	{
		if (functions == null) {
			functions = new FunctionTable();
			for (int i = 0; i < OPERATIONS.length; i++) {
				functions.rawSet(OPERATIONS[i], new UserTableFunction(i));
			}
		}
		context.getGlobals().rawSet("user", functions);
	}

	byte opcode;

	private UserTableFunction(int opcode) {
		this.opcode = (byte) opcode;
	}

	public final int invoke(Arguments params, int size)
	{
		switch (opcode) {
		case 0: {
			if (!userlibWritable) {
				throw new RuntimeException("不允许修改userlib");
			}
			Preconditions.check(size >= 2, "需要2个参数");
			// A key that is not a String fails this cast with a ClassCastException.
			String key = (String) params.get(0);
			Object value = params.get(1);
			functions.rawSet(key, value);
			break;
		}
		case 1: {
			if (!userlibWritable) {
				throw new RuntimeException("不允许修改userlib");
			}
			Preconditions.check(size > 0, "需要1个参数");
			String key = (String) params.get(0);
			functions.rawSet(key, null);
			break;
		}
		}
		return 0;
	}
}
