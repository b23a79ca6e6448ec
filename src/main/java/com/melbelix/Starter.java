/*
 * Contract for startup code run through start; AppStarter implements it to register session hooks.
 */
package com.melbelix;

public interface Starter
{
    public abstract void start ();
}
