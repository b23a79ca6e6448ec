/*
 * Task callback that dismisses the owning PropsUI's info display when the finished task is the one
 * PropsUI tracks; it always returns false.
 */
package com.melbelix.o.a.listener;

import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;

final class PayActionListener implements TaskAction {
    final PropsUI owner;

    PayActionListener(PropsUI item) {
        owner = item;
    }

    @Override
    public final boolean execute(StateHolder item) {
        if (item == PropsUI.getTask(owner)) {
            PropsUI.dismissInfo(owner);
        }
        return false;
    }
}
