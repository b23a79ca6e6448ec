package com.alveza;

/**
 * Platform services, supplied through EventEngine.setHost and returned by getHost.
 */
public interface EngineHost {

    public void reset();

    public void printError(Throwable throwable, StringBuffer stringbuffer);

    public boolean hasFeature(int i);

    public long getTotalMemory();

    public long getFreeMemory();

    public String getPlatformName();

    public String getVersion();

}
