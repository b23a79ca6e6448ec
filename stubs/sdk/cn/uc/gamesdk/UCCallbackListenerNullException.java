// Stand-in for the UC game SDK's public exception for a missing listener or context (an SDK class the bundled code uses but the app does not ship).
// Checked, with the message constructor the callers use.

package cn.uc.gamesdk;

public class UCCallbackListenerNullException extends Exception {
    public UCCallbackListenerNullException(String message) {
        super(message);
    }
}
