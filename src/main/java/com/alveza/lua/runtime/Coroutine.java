package com.alveza.lua.runtime;

import com.alveza.lua.vm.Context2;

/**
 * The script run a Java function was called from; scheduler is the state that runs it, so
 * args.context.scheduler.suspend() holds the run and resume() continues it.
 */
public final class Coroutine {
    public Context2 scheduler;

    public Coroutine(Context2 scheduler) {
        this.scheduler = scheduler;
    }
}
