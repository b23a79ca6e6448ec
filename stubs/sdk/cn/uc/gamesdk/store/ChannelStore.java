// Stand-in for the UC game SDK's preference store (store.ChannelStore; channel.ChannelStore and prefs.ChannelStore are the same class) (an SDK class the bundled code uses but the app does not ship).
// Keeps the values in memory for the running process.
package cn.uc.gamesdk.store;

public class ChannelStore {
    private static String channelId = "";
    private static String rexOption = "";
    private static String cmccConfig;
    private static String buildTime;
    private static long projectSize = -1L;
    private static long lastUpdateTime;

    public static String getChannelId() {
        return channelId;
    }

    public static void saveChannelId(String id) {
        channelId = id == null ? "" : id;
    }

    public static String getRexOption() {
        return rexOption;
    }

    public static void setRexOption(String option) {
        rexOption = option == null ? "" : option;
    }

    public static String getCmccConfig() {
        return cmccConfig;
    }

    public static void saveCmccConfig(String config) {
        cmccConfig = config;
    }

    public static String getSi() {
        return "";
    }

    public static int getLastAccountType() {
        return 0;
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static boolean hasProjectSize() {
        return projectSize >= 0L;
    }

    public static long getProjectSize() {
        return projectSize;
    }

    public static void setProjectSize(long size) {
        projectSize = size;
        lastUpdateTime = System.currentTimeMillis();
    }

    public static String getBuildTime() {
        return buildTime;
    }

    public static void setBuildTime(String time) {
        buildTime = time;
    }
}
