/*
 * Runs Lua scripts on the game's Lua runtime and checks how Java functions exposed to scripts can
 * pause a script. setUp builds a fresh Context2 with the base and bridge libraries, a global log
 * function and an engine listener, and all of these write into one shared log. Scripts are
 * compiled from source to stripped Lua 5.1 bytecode with luaj and loaded back through LuaLoader,
 * so they take the same loading path as the game's scripts. A Java function that calls
 * scheduler.suspend makes Context2.call return early, and resume carries the script on from that
 * point.
 */
package com.alveza.lua.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alveza.EngineListener;
import com.alveza.android.asset.AssetLoader;
import com.alveza.i.script.BridgeFunction;
import com.alveza.lua.compiler.LuaLoader;
import com.alveza.lua.lib.BaseLib;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Function;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.luaj.vm2.compiler.DumpState;
import org.luaj.vm2.compiler.LuaC;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptBridgeTest {
    /**
     * Shared by the Lua log function and the listener; the assertions check the order in which
     * entries arrive.
     */
    private final List<String> log = new ArrayList<String>();
    /**
     * Counted down by the listener, so the first test can wait for the end of a run that was
     * resumed.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    private Context2 state;

    @Before
    public void newState() {
        AssetLoader.install();
        state = new Context2();
        BaseLib.register(state);
        BridgeFunction.register(state);
        // String.valueOf of the first argument: the sum of 3 and 4 shows up as "7.0", a
        // floating-point number.
        state.getGlobals().rawSet("log", new Function() {
            public int invoke(Arguments args, int nArgs) {
                log.add(String.valueOf(args.get(0)));
                return 0;
            }
        });
        // The listener logs the type of each engine event; both tests expect type 4 once the
        // script has run to its end.
        state.addListener(new EngineListener() {
            public boolean onEngineEvent(Object source, int type) {
                log.add("event " + type);
                finished.countDown();
                return false;
            }
        });
    }

    /** Compiles the source to Lua 5.1 bytecode, the form the game's scripts come in. */
    private LuaFunction bytecode(String source) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third argument of DumpState.dump strips debug information; "t" is the chunk name.
        DumpState.dump(LuaC.compile(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)), "t"), out, true);
        // Loads the bytecode with the state's globals as its environment, so log, wait and util
        // can be found.
        return LuaLoader.load(new ByteArrayInputStream(out.toByteArray()), "utf-8", "lua:t", state.getGlobals());
    }

    @Test
    public void javaFunctionSuspendsTheScriptUntilResumed() throws Exception {
        state.getGlobals().rawSet("wait", new Function() {
            public int invoke(Arguments args, int nArgs) {
                log.add("wait " + args.get(0));
                // Suspends the scheduler, then pushes "opened". The value pushed here is what wait
                // returns to the script once it is resumed, so the log later shows "opened".
                args.context.scheduler.suspend();
                return args.push("opened");
            }
        });
        // call returns as soon as wait suspends, so at this point only the log entries made before
        // the wait exist.
        state.call(bytecode("local p = util.newPoint() p:set(3, 4) local x, y = p:get() log(x + y)\n"
                + "log(wait('door')) log('end')"), null);

        assertEquals("[7.0, wait door]", log.toString());
        state.resume();
        // Waits up to 5 s for the listener to hear the end of the run.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals("[7.0, wait door, opened, end, event 4]", log.toString());
    }

    @Test
    public void resumeBeforeTheFunctionReturnsDoesNotWait() throws Exception {
        state.getGlobals().rawSet("wait", new Function() {
            public int invoke(Arguments args, int nArgs) {
                // A suspend followed at once by a resume, within the same call, cancels out, so
                // the script runs on without stopping.
                args.context.scheduler.suspend();
                args.context.scheduler.resume();
                return 0;
            }
        });
        state.call(bytecode("wait() log('end') util.vibrate()"), null);

        // the run ends (here with the argument check's error) and the listener hears it at once
        assertEquals("[end, event 4]", log.toString());
    }
}
