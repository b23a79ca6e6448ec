package com.melbelix;

import com.melbelix.command.CommandRegistry;
import com.melbelix.core.GameSession;
import com.melbelix.uc.LogoScene;
import com.melbelix.uc.ProductSpec;

public class AppStarter implements Starter
{
    @Override
    public final void start ()
    {
        // Adds the logo scene to the splash sequence and registers the product spec both as the
        // default and as a command.
        GameSession.addListener (new LogoScene ());
        CommandRegistry.getInstance ().setDefault (ProductSpec.getInstance ());
        CommandRegistry.getInstance ().register (ProductSpec.getInstance ());
        // CacheInitTask joins the start callbacks and SplashTask joins the stop callbacks, each
        // after those already queued.
        GameSession.startCallbacks.addLast (new CacheInitTask (this));
        GameSession.stopCallbacks.addLast (new SplashTask (this));
    }
}
