// Stand-in for the UC game SDK's I/O helper (an SDK class the bundled code uses but the app does not ship).
// Copies an asset folder to a directory and reports each copied file.
package cn.uc.gamesdk.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static boolean copyAssets(AssetManager assets, String src, String dst, ItemCallback<File> callback) {
        try {
            String[] names = assets.list(src);
            if (names == null || names.length == 0) {
                return false;
            }
            new File(dst).mkdirs();
            for (String name : names) {
                String from = src + "/" + name;
                String[] children = assets.list(from);
                if (children != null && children.length > 0) {
                    if (!copyAssets(assets, from, dst + File.separator + name, callback)) {
                        return false;
                    }
                    continue;
                }
                File to = new File(dst, name);
                InputStream in = assets.open(from);
                OutputStream out = new FileOutputStream(to);
                try {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    closeQuietly(in);
                }
                callback.onItem(to);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
