/*
 * Mutable holder for one command argument's label, value, options and kind.
 */
package com.melbelix.command;

/**
 * 命令参数
 */
public final class Argument {
	public String label;
	public Object value;
	public String[] options;
	public int kind;
}
