/*
 * Describes where a resource's bytes live: either a plain File, or an open file descriptor with a
 * start offset and byte length inside a packaged asset.
 */
package com.alveza.android.asset;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;

public final class AssetHandle {
	public FileDescriptor fileDescriptor;
	public File file;
	public long offset;
	public long length;
	AssetFileDescriptor descriptor;

	public AssetHandle(File file) {
		this.file = file;
	}
	
	AssetHandle(FileDescriptor fileDescriptor, long offset, long length) {
		this.fileDescriptor = fileDescriptor;
		this.offset = offset;
		this.length = length;
	}
}
