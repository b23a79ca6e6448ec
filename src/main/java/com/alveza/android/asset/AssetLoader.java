/*
 * Maps numbered resources to Android storage and packaged assets. install registers an AssetLoader
 * as the ResourceManager instance. createBuckets prefers a SaveStorage file named for the resource
 * and otherwise opens the packaged asset. The stream and image methods read the same
 * "files/<number>" asset path, and image creation and decoding go through AndroidImage.
 */
package com.alveza.android.asset;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.alveza.android.UEActivity;
import com.alveza.android.storage.SaveStorage;
import com.alveza.android.graphics.AndroidImage;
import com.alveza.engine.GameImage;
import com.alveza.storage.DataStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class AssetLoader extends com.alveza.resource.ResourceManager {
	static String assetDir = "files/";
	
	public static void install() {
		com.alveza.resource.ResourceManager.setInstance(new AssetLoader());
	}
	
	public static AssetHandle createBuckets(int index) {
		AssetHandle handle = null;
		final String fileId = com.alveza.resource.ResourceManager.resourceName(index);
		// The returned instance is not used.
		DataStore.getInstance();
		File file = SaveStorage.getFile(fileId);
		// The packaged asset is opened by its number, not by fileId; if that fails, the
		// IOException is printed and null is returned.
		if (file == null || !file.exists()) {
			final AssetManager assetManager = UEActivity.getInstance().getAssets();
			try {
				AssetFileDescriptor descriptor = assetManager.openFd(openStream(index));
				handle = new AssetHandle(descriptor.getFileDescriptor(),(long)descriptor.getStartOffset(),(long)descriptor.getLength());
				// The handle keeps the descriptor along with its start offset and length, which
				// locate the asset within the descriptor.
				handle.descriptor = descriptor;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
			handle = new AssetHandle(file);
		return handle;
	}
	
	private static String openStream(int res) {
		// For example, res 12 gives "files/12".
		return new StringBuffer(String.valueOf(assetDir)).append(res).toString();
	}

	@Override
	public final GameImage loadImage(int res) throws IOException {
		InputStream in = getResourceStream(res);
		// A missing resource yields a null image rather than an exception.
		if (in==null)
			return null;
		final GameImage image = AndroidImage.loadFromStream(in);
		in.close();
		return image;
	}	
	
	@Override
	protected final InputStream openRawStream(int res) {
		InputStream in = null;
		try {
			AssetManager manager = UEActivity.getInstance().getAssets();
			in = manager.open(openStream(res));
		}
		catch (IOException exception) {
			
		}
		return in;
	}

	@Override
	public com.alveza.engine.GameImage createImage(int width, int height) {
		return com.alveza.android.graphics.AndroidImage.createEmpty(width, height);
	}

	@Override
	public GameImage decodeImage(InputStream stream) {
		return com.alveza.android.graphics.AndroidImage.loadFromStream(stream);
	}
}
