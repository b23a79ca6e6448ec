package com.alveza.service;

import com.alveza.codec.DeflateCodec;

/**
 * Installs the engine services that nothing else registers during the start (UEActivity.onCreate):
 * the ByteCodec instance that ResourceUpdater and the battle replay read through
 * ByteCodec.getInstance().
 */
public final class ServiceRegistry {

	private ServiceRegistry() {
	}

	public static void init() {
		DeflateCodec.install();
	}
}
