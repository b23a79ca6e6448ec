// Stand-in for the UC game SDK's per-item callback (an SDK class the bundled code uses but the app does not ship).
// The one member IoUtil calls.
package cn.uc.gamesdk.util;

public interface ItemCallback<T> {
    void onItem(T item);
}
