/*
 * Task that clears a reel's stopping flag through TreasureReel.clearStopping on its single run,
 * then returns false.
 */
package com.melbelix.turnplay;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class ReelStopTask implements TaskAction {

    final TreasureReel reel;

    ReelStopTask(TreasureReel reel) {
        this.reel = reel;
    }

    @Override
    public final boolean execute(StateHolder taskControl) {
        TreasureReel.clearStopping(reel);
        return false;
    }
}
