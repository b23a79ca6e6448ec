package com.alveza;

public interface EngineListener {

    /**
     * EventEngine sends itself as source, with codes 110, 111 or 112.
     */
    public boolean onEngineEvent(Object source, int eventCode);
}
