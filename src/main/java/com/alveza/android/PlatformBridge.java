/*
 * Android side of the engine's host interface: the engine calls these methods to exit, format
 * errors, vibrate, read heap figures and obtain device identifiers. The activity given to the
 * constructor serves as the Context for the vibrator and telephony system services, so those calls
 * need it to still be alive.
 */
package com.alveza.android;

import android.app.Service;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.alveza.EngineHost;
import com.alveza.EventEngine;

public final class PlatformBridge implements EngineHost 
    {
    private int counter;
    public PlatformBridge(UEActivity activity)
        {
        this.activity = activity;
        counter = 0;
        }

    @Override
    public final void reset()
        {
        // Observers are notified before System.exit, since nothing after the exit call runs.
        EventEngine.getInstance().notifyObservers();
        System.exit(0);
        }

    @Override
    public final void printError(Throwable e, StringBuffer buf)
        {
        // Writes the throwable's toString on the first line, then one stack frame per line, each
        // ending in a newline.
        buf.append(e + "\n");
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length; i++)
            {
            buf.append(trace[i]);
            buf.append("\n");
            }
        }

    @Override
    public final boolean vibrate(int togglesOnOff)
        {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
        // The duration comes from EventEngine.scaleMillis applied to the argument; true is
        // returned whatever the vibrator does.
        vibrator.vibrate(EventEngine.scaleMillis(togglesOnOff));
        return true;
        }

    @Override
    public final long getTotalMemory()
        {
        return Runtime.getRuntime().totalMemory();
        }

    @Override
    public final long getFreeMemory()
        {
        return Runtime.getRuntime().freeMemory();
        }

    @Override
    public final String getDeviceId()
        {
        return ((TelephonyManager)activity.getSystemService(Service.TELEPHONY_SERVICE)).getDeviceId();
        }

    @Override
    public final String getSessionKey()
        {
        // The device model string is the session key, so every device of the same model returns
        // the same key.
        return Build.MODEL;
        }
    private UEActivity activity;
    }
