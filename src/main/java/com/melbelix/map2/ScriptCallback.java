/*
 * Forwards each engine event to a script function: the event type is passed to target as a single
 * Double argument through FunctionCenter's state, and the method always returns false.
 */
package com.melbelix.map2;

import com.alveza.EngineListener;

public final class ScriptCallback implements EngineListener {

    private Object target;

    public ScriptCallback(Object target) {
        this.target = target;
    }

    @Override
    public final boolean onEngineEvent(Object source, int type) {
        FunctionCenter.getInstance().obtainState().call(target, new Object[]{new Double(type)});
        return false;
    }

}
