/*
 * Lazily created single registry that keeps command specs in an array and an optional default
 * spec; execute skips the registry and runs a spec's buildResult directly, which works because
 * both classes share a package.
 */
package com.melbelix.command;

/**
 * 命令注册表
 */
public final class CommandRegistry {

	private static CommandRegistry instance;

	// 方法：静态执行
	public static CommandResult execute(CommandSpec spec, Argument[] args) throws ProtocolException {
		return spec.buildResult(args);
	}

	// 方法：获取实例
	public static CommandRegistry getInstance() {
		if (instance == null)
			instance = new CommandRegistry();
		return instance;
	}

	// 字段
	CommandSpec defaultSpec;
	CommandSpec[] specs = new CommandSpec[0];

	// 方法：注册
	public final synchronized void register(CommandSpec spec) {
		// A new array one slot longer is built and swapped in, so arrays already returned by
		// getSpecs stay unchanged; registering the same spec twice stores it twice.
		CommandSpec[] newSpecs = new CommandSpec[specs.length + 1];
		System.arraycopy(specs, 0, newSpecs, 0, specs.length);
		newSpecs[specs.length] = spec;
		specs = newSpecs;
	}

	// 方法：设置默认命令
	public final void setDefault(CommandSpec spec) {
		defaultSpec = spec;
	}

	// 方法：获取所有命令
	public final CommandSpec[] getSpecs() {
		CommandSpec[] result = new CommandSpec[specs.length];
		System.arraycopy(specs, 0, result, 0, result.length);
		return result;
	}

	// 方法：获取默认命令
	public final CommandSpec getDefault() {
		return defaultSpec;
	}
}
