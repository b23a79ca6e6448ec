/*
 * Describes a command by name and arguments; CommandRegistry.execute calls buildResult to produce
 * its result.
 */
package com.melbelix.command;

/**
 * 命令规格
 */
public abstract class CommandSpec {
	public abstract String getName();

	public abstract Argument[] getArguments();

	protected abstract CommandResult buildResult(Argument[] args) throws ProtocolException;
}
