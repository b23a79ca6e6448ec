/*
 * Applies one deferred change to a battle Element when the round manager runs it: type 0 moves the
 * target to a Point2, 1 sets a BattleRole's focus, 2 sets its sequence. Callers fill it with
 * prepare and queue it with dispatch; after applying, it returns itself to Element's pool.
 */
package com.melbelix.battle;

import com.melbelix.core.guard.GameState;
import com.alveza.util.Point2;
import com.alveza.util.StateHolder;

public final class Command extends StateHolder {
    Object argument;
    Element target;
    /**
     * Stays -1 until prepare sets it; execute throws for any type other than 0, 1 or 2.
     */
    byte type = -1;

    public Command() {
        priority = 50;
    }

    public final Command prepare(Element target, byte type, Object arg) {
        this.target = target;
        this.type = type;
        this.argument = arg;
        return this;
    }

    public final void dispatch() {
        GameState.getGameState().getUiManager().getRoundManager().submit(this);
    }

    @Override
    public final boolean execute(StateHolder task) {
        boolean result;

        switch (type) {
            case 0:
                Point2 point = (Point2) argument;
                target.setPosition(point);
                break;
            case 1:
                Boolean selected = (Boolean) argument;
                ((BattleRole) target).setFocused(selected.booleanValue());
                break;
            case 2:
                Integer rank = (Integer) argument;
                ((BattleRole) target).setSequence(rank.intValue());
                break;
            default:
                throw new RuntimeException("type=" + type);
        }

        // The command goes back to the pool, so Element.obtain may hand out this same object
        // again.
        Element.recycle(this);
        result = false;
        return result;
    }
}
