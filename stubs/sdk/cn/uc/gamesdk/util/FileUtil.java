// Stand-in for the UC game SDK's file helper (an SDK class the bundled code uses but the app does not ship).
// Directory size, modification time and recursive delete on the file system.
package cn.uc.gamesdk.util;

import java.io.File;

public class FileUtil {
    public static long getDirSize(String path) {
        return size(new File(path));
    }

    private static long size(File f) {
        if (!f.exists()) {
            return 0L;
        }
        if (f.isFile()) {
            return f.length();
        }
        long total = 0L;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                total += size(c);
            }
        }
        return total;
    }

    public static long getLastModified(String path) {
        return new File(path).lastModified();
    }

    public static void deleteDir(String path) {
        delete(new File(path));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
