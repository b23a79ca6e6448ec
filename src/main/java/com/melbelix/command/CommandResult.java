/*
 * Outcome of a command: ok() and fail() differ only in the success flag, leaving score 0 and
 * message and detail null.
 */
package com.melbelix.command;

/**
 * 命令结果
 */
public final class CommandResult {
	public boolean success = false;
	public float score = 0;
	public String message;
	public String detail = null;

	public static CommandResult ok() {
		CommandResult result = new CommandResult();
		result.success = true;
		return result;
	}

	public static CommandResult fail() {
		CommandResult result = new CommandResult();
		result.success = false;
		return result;
	}
}
