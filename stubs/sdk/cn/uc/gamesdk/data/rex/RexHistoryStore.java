// Stand-in for the UC game SDK's UI resource update history table (an SDK class the bundled code uses but the app does not ship).
// The stand-in records no update history (no update can be downloaded), so clearing has nothing to remove.
package cn.uc.gamesdk.data.rex;

public class RexHistoryStore {
    public void clear() {
    }
}
