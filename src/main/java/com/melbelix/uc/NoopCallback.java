/*
 * Ignores every SDK callback; openUserCenter passes it as its listener.
 */
package com.melbelix.uc;

import cn.uc.gamesdk.UCCallbackListener;

final class NoopCallback implements UCCallbackListener {
    @Override
    public final void callback(int code, Object data) {
    }
}
