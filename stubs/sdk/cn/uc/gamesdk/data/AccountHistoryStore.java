// Stand-in for the UC game SDK's SDK database access (data.AccountHistoryStore; db.AccountHistoryStore is the same class) (an SDK class the bundled code uses but the app does not ship).
// Hands out one in-memory store per table.
package cn.uc.gamesdk.data;

import cn.uc.gamesdk.data.history.GameAccountHistory;
import cn.uc.gamesdk.data.history.UcAccountHistory;
import cn.uc.gamesdk.data.rex.RexFileStore;
import cn.uc.gamesdk.data.rex.RexHistoryStore;
import cn.uc.gamesdk.data.rex.RexNodeStore;
import cn.uc.gamesdk.data.rex.RexProjectStore;

import java.util.HashMap;

public class AccountHistoryStore {
    private static final UcAccountHistory ucHistory = new UcAccountHistory();
    private static final GameAccountHistory gameHistory = new GameAccountHistory();
    private static final HashMap<String, Object> ucAccountCache = new HashMap<String, Object>();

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
