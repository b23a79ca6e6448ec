/*
 * Receives the SDK init result: it sets the flag UcSdk.init polls, then code 0 marks the SDK ready
 * and -100 marks it not ready; other codes only end the wait.
 */
package com.melbelix.uc;

import cn.uc.gamesdk.UCCallbackListener;

final class InitCallback implements UCCallbackListener {
    private final boolean[] finished;

    InitCallback(boolean[] finished) {
        this.finished = finished;
    }

    @Override
    public final void callback(int code, Object data) {
        this.finished[0] = true;
        switch(code) {
            case -100:
                UcSdk.markUninitialized();
                break;
            case 0:
                UcSdk.onInitSuccess();
        }

    }
}
