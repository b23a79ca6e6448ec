// Stand-in for the UC game SDK's preference store (store.ChannelStore; channel.ChannelStore and prefs.ChannelStore are the same class) (an SDK class the bundled code uses but the app does not ship).
// Keeps the values in the SDK's database in the app's private files (AccountHistoryStore.database()), so a later start
// reads what an earlier one saved.
package cn.uc.gamesdk.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.uc.gamesdk.data.AccountHistoryStore;

public class ChannelStore {
    private static String get(String name, String otherwise) {
        Cursor c = AccountHistoryStore.database().query("setting", new String[] {"value"}, "name = ?",
                new String[] {name}, null, null, null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : otherwise;
        } finally {
            c.close();
        }
    }

    private static void put(String name, String value) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("value", value);
        AccountHistoryStore.database().insertWithOnConflict("setting", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getChannelId() {
        return get("channelId", "");
    }

    public static void saveChannelId(String id) {
        put("channelId", id == null ? "" : id);
    }

    public static String getRexOption() {
        return get("rexOption", "");
    }

    public static void setRexOption(String option) {
        put("rexOption", option == null ? "" : option);
    }

    public static String getCmccConfig() {
        return get("cmccConfig", null);
    }

    public static void saveCmccConfig(String config) {
        put("cmccConfig", config);
    }

    public static String getSi() {
        return get("si", "");
    }

    public static int getLastAccountType() {
        return Integer.parseInt(get("lastAccountType", "0"));
    }

    public static long getLastUpdateTime() {
        return Long.parseLong(get("lastUpdateTime", "0"));
    }

    public static boolean hasProjectSize() {
        return get("projectSize", null) != null;
    }

    public static long getProjectSize() {
        return Long.parseLong(get("projectSize", "-1"));
    }

    public static void setProjectSize(long size) {
        put("projectSize", String.valueOf(size));
        put("lastUpdateTime", String.valueOf(System.currentTimeMillis()));
    }

    public static String getBuildTime() {
        return get("buildTime", null);
    }

    public static void setBuildTime(String time) {
        put("buildTime", time);
    }
}
