/*
 * Calls UcSdk.init when run; AppStarter adds one to GameSession.startCallbacks and passes itself
 * as owner.
 */
package com.melbelix;

import com.melbelix.uc.UcSdk;

final class CacheInitTask implements Runnable
{
    final AppStarter owner;
    
    @Override
    public final void run ()
    {
        UcSdk.init ();
    }

    CacheInitTask (AppStarter owner)
    {
        super ();
        this.owner = owner;
    }
}
