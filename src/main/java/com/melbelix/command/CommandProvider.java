/*
 * Contract for a source that supplies an array of command specifications.
 */
package com.melbelix.command;

/**
 * 命令提供者接口
 */
public interface CommandProvider {
	CommandSpec[] getSpecs();
}
