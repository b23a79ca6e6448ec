package com.melbelix;

import com.melbelix.client.GameClient;
import com.melbelix.uc.UcAccount;
import com.alveza.engine.GameImage;

final class SplashTask implements Runnable
{
    final AppStarter owner;
    
    @Override
    public final void run ()
    {
        // Reads /9game.png from the classpath root and passes it, together with the UC account listener,
        // to the game client.
        GameImage splash = GameImage.loadFromStream (
        	getClass ().getResourceAsStream ("/9game.png"));
        GameClient.getInstance ().attachCallback (
        	splash, UcAccount.getInstance ());
    }

    SplashTask (AppStarter owner)
    {
        super ();
        this.owner = owner;
    }
}
