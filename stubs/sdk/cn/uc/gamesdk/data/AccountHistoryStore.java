// Stand-in for the UC game SDK's SDK database access (data.AccountHistoryStore; db.AccountHistoryStore is the same class) (an SDK class the bundled code uses but the app does not ship).
// Hands out one store per table. The UI resource tables and the SDK's settings (ChannelStore) live in the SDK's
// database in the app's private files (files/ucgamesdk/ucgamesdk.db), so a later start finds what an earlier one kept.
package cn.uc.gamesdk.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.core.GameContext;
import cn.uc.gamesdk.data.history.GameAccountHistory;
import cn.uc.gamesdk.data.history.UcAccountHistory;
import cn.uc.gamesdk.data.rex.RexFileStore;
import cn.uc.gamesdk.data.rex.RexHistoryStore;
import cn.uc.gamesdk.data.rex.RexNodeStore;
import cn.uc.gamesdk.data.rex.RexProjectStore;

import java.io.File;
import java.util.HashMap;

public class AccountHistoryStore {
    private static final UcAccountHistory ucHistory = new UcAccountHistory();
    private static final GameAccountHistory gameHistory = new GameAccountHistory();
    private static final HashMap<String, Object> ucAccountCache = new HashMap<String, Object>();
    private static Context databaseContext;
    private static SQLiteDatabase database;

    /** The SDK's database of the app that GameContext holds, with its tables made on first use. */
    public static synchronized SQLiteDatabase database() {
        Context app = GameContext.getContext().getApplicationContext();
        if (database == null || !database.isOpen() || databaseContext != app) {
            if (database != null) {
                database.close();
            }
            databaseContext = app;
            File file = new File(app.getFilesDir(), "ucgamesdk/ucgamesdk.db");
            file.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS setting (name TEXT PRIMARY KEY, value TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS rex_project (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT,"
                    + " name TEXT, build_time TEXT, on_sdcard INTEGER, available INTEGER, status INTEGER)");
            database.execSQL("CREATE TABLE IF NOT EXISTS rex_node (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " project_id INTEGER, code TEXT, entry TEXT)");
            database.execSQL("CREATE TABLE IF NOT EXISTS rex_file (node_id INTEGER, path TEXT, name TEXT,"
                    + " last_modified INTEGER)");
        }
        return database;
    }

    public static UcAccountHistory getUcAccountHistory() {
        return ucHistory;
    }

    public static GameAccountHistory getGameAccountHistory() {
        return gameHistory;
    }

    public static HashMap<String, Object> getUcAccountCache() {
        return ucAccountCache;
    }

    public static RexProjectStore getProjectStore() {
        return new RexProjectStore();
    }

    public static RexNodeStore getNodeStore() {
        return new RexNodeStore();
    }

    public static RexFileStore getFileStore() {
        return new RexFileStore();
    }

    public static RexHistoryStore getHistoryStore() {
        return new RexHistoryStore();
    }
}
