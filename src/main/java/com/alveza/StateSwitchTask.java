/*
 * Queued unit of work that performs one EventEngine.switchState call with the arguments captured
 * at creation.
 */
package com.alveza;

import com.alveza.messages.Messages;
import com.alveza.util.StateHolder;

final class StateSwitchTask extends StateHolder {

    private final GameState state;
    final EventEngine engine;
    /**
     * Passed as switchState's hide flag: whether the outgoing state's onPause runs.
     */
    private final boolean keepPrevious;
    /**
     * Passed as show: whether the incoming state's onResume runs.
     */
    private final boolean animate;

    StateSwitchTask(EventEngine engine, GameState state,
            boolean keepPrevious, boolean animate) {
        this.engine = engine;
        this.state = state;
        this.keepPrevious = keepPrevious;
        this.animate = animate;
    }

    /**
     * Runs on whatever thread processes the queue it was submitted to.
     */
    @Override
    public boolean execute(StateHolder holder) {
        engine.switchState(state, keepPrevious, animate);
        return false;
    }

    @Override
    public String toString() {
        return Messages.translate("UEEngine.3");
    }
}
