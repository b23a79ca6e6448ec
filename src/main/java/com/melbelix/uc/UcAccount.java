/*
 * Named task whose result is UcSdk.login2, so createResult blocks until login ends. As an engine
 * listener it opens the SDK user center on event type 100 and returns false for every event.
 */
package com.melbelix.uc;

import com.melbelix.NamedTask;
import com.melbelix.Notice;
import com.alveza.EngineListener;

/**
 * Lazily created single account task, registered with ViewModule by UcSdk.onInitSuccess.
 */
public final class UcAccount extends NamedTask implements EngineListener {
    static UcAccount instance;

    private UcAccount() {
        super("UC账号");
    }

    public static UcAccount getInstance() {
        if (instance == null) {
            instance = new UcAccount();
        }

        return instance;
    }

    @Override
    public final boolean onEngineEvent(Object source, int eventType) {
        if (eventType == 100) {
            UcSdk.openUserCenter();
        }

        return false;
    }

    @Override
    protected final Notice createResult() {
        return UcSdk.login2();
    }
}
