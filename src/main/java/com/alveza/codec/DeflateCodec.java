package com.alveza.codec;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The ByteCodec the engine installs at start (ServiceRegistry.init). transform deflates;
 * transformWithKey undoes it: key 1 marks deflated bytes (the "compressed" flag of a resource
 * download), key 0 bytes that were stored as they are.
 */
public final class DeflateCodec extends ByteCodec {

	public static void install() {
		setInstance(new DeflateCodec());
	}

	@Override
	public byte[] transform(byte[] input) {
		Deflater deflater = new Deflater();
		deflater.setInput(input);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream(input.length / 2 + 16);
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return out.toByteArray();
	}

	@Override
	public byte[] transformWithKey(byte[] input, int key) {
		if (key == 0 || input == null) {
			return input;
		}
		Inflater inflater = new Inflater();
		inflater.setInput(input);
		ByteArrayOutputStream out = new ByteArrayOutputStream(input.length * 2 + 16);
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("truncated deflate data");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException(e.getMessage());
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
