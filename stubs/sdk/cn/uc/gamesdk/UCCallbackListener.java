// Stand-in for the UC game SDK's public callback interface (an SDK class the bundled code uses but the app does not ship).
// Only the member the game and the bundled SDK files call.

package cn.uc.gamesdk;

public interface UCCallbackListener {
    void callback(int code, Object data);
}
