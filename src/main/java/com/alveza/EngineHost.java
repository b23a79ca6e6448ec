/*
 * Platform services handed to the engine through EventEngine.setHost and read back with
 * EventEngine.getHost.
 */
package com.alveza;

public interface EngineHost {

    public void reset();

    public void printError(Throwable throwable, StringBuffer stringbuffer);

    public boolean vibrate(int i);

    public long getTotalMemory();

    public long getFreeMemory();

    public String getDeviceId();

    public String getSessionKey();

}
