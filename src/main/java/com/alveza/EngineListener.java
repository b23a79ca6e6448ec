/*
 * Receives numbered engine events; EventEngine passes itself with codes 110, 111 and 112.
 */
package com.alveza;

public interface EngineListener {

    public boolean onEngineEvent(Object obj, int arg0);
}
