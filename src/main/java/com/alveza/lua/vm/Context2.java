package com.alveza.lua.vm;

import com.alveza.EngineListener;
import com.alveza.lua.LuaTable;
import com.alveza.lua.core.FunctionTable;
import com.alveza.lua.core.Registry;
import com.alveza.lua.runtime.Arguments;
import com.alveza.lua.runtime.Coroutine;
import com.alveza.lua.runtime.Function;
import com.alveza.util.StateHolder;
import com.alveza.util.TaskAction;
import com.alveza.util.TaskQueue;

import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One script state ("LuaState"): its globals, the method tables of the Java classes scripts see
 * as userdata, and the run in progress. A run is a coroutine; a Java function may call suspend(),
 * and when it returns the run waits until resume() is called, from any thread.
 * Listeners hear event 4 when a call() run ends and event 5 when it is stopped.
 */
public final class Context2 implements TaskAction {
    /** Event sent to listeners when a run started by call() ends. */
    static final int EVENT_FINISHED = 4;
    /** Event sent to listeners when the run is stopped. */
    static final int EVENT_STOPPED = 5;

    /** The script engine keeps one run at a time: luaj tracks the running coroutine globally. */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /** The run a thread executes script code for; set on each coroutine's own thread. */
    private static final ThreadLocal<Coroutine> CURRENT = new ThreadLocal<Coroutine>();
    /** Method table of each registered Java class, shared by all states. */
    private static final HashMap<Class, LuaValue> classTables = new HashMap<Class, LuaValue>();
    /** Base class of each registered class, as registered by registerType(Class, Class). */
    private static final HashMap<Class, Class> baseTypes = new HashMap<Class, Class>();

    private final org.luaj.vm2.LuaTable globals = new org.luaj.vm2.LuaTable();
    private final FunctionTable globalTable = new FunctionTable(globals);
    private final ArrayList<EngineListener> listeners = new ArrayList<EngineListener>();

    private LuaThread running;
    private boolean notify;
    private boolean suspendPending;
    private boolean resumePending;
    private boolean suspended;

    public Context2() {
    }

    /**
     * Records that scripts should see sub with the methods of base.
     */
    public static void registerType(Class sub, Class base) {
        synchronized (classTables) {
            baseTypes.put(sub, base);
        }
    }

    /**
     * Gives every instance of javaClass (and of its subclasses) the methods of the table.
     */
    public void registerType(Object javaClass, Registry methods) {
        synchronized (classTables) {
            classTables.put((Class) javaClass, toLua(methods));
        }
    }

    public FunctionTable getGlobals() {
        return globalTable;
    }

    public void loadLibrary(LuaValue library) {
        globals.load(library);
    }

    public void addListener(EngineListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(EngineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs fn with args until it ends or suspends; listeners hear event 4 when it ends.
     */
    public void call(Object fn, Object[] args) {
        start(fn, args, true);
    }

    /**
     * Runs fn with args as call() does, without events.
     */
    public void invoke(Object fn, Object[] args) {
        start(fn, args, false);
    }

    /**
     * Asks the running script to wait once the Java function calling this returns. Returns the
     * number of results that function gives back, 0.
     */
    public int suspend() {
        synchronized (this) {
            suspendPending = true;
        }
        return 0;
    }

    /**
     * Continues a suspended run on the IO queue; a resume that comes before the suspension has
     * taken effect cancels it.
     */
    public void resume() {
        synchronized (this) {
            if (suspended) {
                suspended = false;
                TaskQueue.getIoQueue().submit(new StateHolder(this, 0));
            } else if (suspendPending) {
                resumePending = true;
            }
        }
    }

    /**
     * Drops the run in progress; listeners hear event 5.
     */
    public void stop() {
        synchronized (this) {
            running = null;
            suspended = false;
            suspendPending = false;
            resumePending = false;
        }
        fire(EVENT_STOPPED);
    }

    /**
     * The queued continuation of a suspended run.
     */
    @Override
    public boolean execute(StateHolder holder) {
        LuaThread thread;
        synchronized (this) {
            thread = running;
        }
        if (thread != null) {
            if ("suspended".equals(thread.getStatus())) {
                step(thread, LuaValue.NONE);
            } else if (!"dead".equals(thread.getStatus())) {
                // Still on its way to the yield: try again shortly.
                TaskQueue.getIoQueue().submit(new StateHolder(this, 10));
            }
        }
        return false;
    }

    private void start(Object fn, Object[] args, boolean notifyEnd) {
        LuaValue function = toLua(fn);
        if (fn instanceof LuaFunction && ((LuaFunction) fn).env != null) {
            function.setfenv(((LuaFunction) fn).env.table);
        }
        LuaThread thread = new LuaThread(new Body(new Coroutine(this), function), globals);
        synchronized (this) {
            running = thread;
            notify = notifyEnd;
            suspendPending = false;
            resumePending = false;
            suspended = false;
        }
        LuaValue[] values = new LuaValue[args == null ? 0 : args.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = toLua(args[i]);
        }
        step(thread, LuaValue.varargsOf(values));
    }

    private void step(LuaThread thread, Varargs in) {
        boolean outside = CURRENT.get() == null;
        Varargs result;
        if (outside) {
            LOCK.lock();
        }
        try {
            result = thread.resume(in);
        } finally {
            if (outside) {
                LOCK.unlock();
            }
        }
        if (!result.arg1().toboolean()) {
            System.err.println("script error: " + result.arg(2).tojstring());
        }
        if ("dead".equals(thread.getStatus())) {
            boolean ended;
            synchronized (this) {
                ended = running == thread;
                if (ended) {
                    running = null;
                }
            }
            if (ended && notify) {
                fire(EVENT_FINISHED);
            }
        }
    }

    /**
     * Called on the script's thread after each Java function: waits here if it asked to suspend.
     */
    void afterCall() {
        synchronized (this) {
            if (!suspendPending) {
                return;
            }
            suspendPending = false;
            if (resumePending) {
                resumePending = false;
                return;
            }
            suspended = true;
        }
        LuaThread.yield(LuaValue.NONE);
    }

    private void fire(int event) {
        Object[] copy;
        synchronized (listeners) {
            copy = listeners.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            ((EngineListener) copy[i]).onEngineEvent(this, event);
        }
    }

    /**
     * Java value as the script sees it.
     */
    public static LuaValue toLua(Object value) {
        if (value == null) {
            return LuaValue.NIL;
        } else if (value instanceof LuaValue) {
            return (LuaValue) value;
        } else if (value instanceof Boolean) {
            return LuaValue.valueOf(((Boolean) value).booleanValue());
        } else if (value instanceof Number) {
            return LuaValue.valueOf(((Number) value).doubleValue());
        } else if (value instanceof String) {
            return LuaValue.valueOf((String) value);
        } else if (value instanceof FunctionTable) {
            return ((FunctionTable) value).table;
        } else if (value instanceof LuaTable && ((LuaTable) value).table != null) {
            return ((LuaTable) value).table.table;
        } else if (value instanceof Function) {
            return new JavaFunction((Function) value);
        } else if (value instanceof LuaFunction) {
            return ((LuaFunction) value).closure;
        }
        LuaValue methods = methodsOf(value.getClass());
        return methods == null ? new LuaUserdata(value) : new LuaUserdata(value, methods);
    }

    /**
     * Script value as Java sees it: Double, String, Boolean, null, the userdata's object, a
     * FunctionTable for a table, the Java Function behind a bridged function, else the value itself.
     */
    public static Object toJava(LuaValue value) {
        switch (value.type()) {
            case LuaValue.TNIL:
            case LuaValue.TNONE:
                return null;
            case LuaValue.TBOOLEAN:
                return Boolean.valueOf(value.toboolean());
            case LuaValue.TNUMBER:
                return new Double(value.todouble());
            case LuaValue.TSTRING:
                return value.tojstring();
            case LuaValue.TUSERDATA:
                return value.touserdata();
            case LuaValue.TTABLE:
                return new FunctionTable((org.luaj.vm2.LuaTable) value);
            default:
                return value instanceof JavaFunction ? ((JavaFunction) value).target : value;
        }
    }

    private static LuaValue methodsOf(Class type) {
        synchronized (classTables) {
            for (Class c = type; c != null; ) {
                LuaValue methods = classTables.get(c);
                if (methods != null) {
                    return methods;
                }
                Class[] interfaces = c.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    methods = classTables.get(interfaces[i]);
                    if (methods != null) {
                        return methods;
                    }
                }
                Class base = baseTypes.get(c);
                c = base != null ? base : c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * The body of a run: marks its thread as running script code for the run.
     */
    private static final class Body extends VarArgFunction {
        private final Coroutine coroutine;
        private final LuaValue function;

        Body(Coroutine coroutine, LuaValue function) {
            this.coroutine = coroutine;
            this.function = function;
        }

        @Override
        public Varargs invoke(Varargs args) {
            CURRENT.set(coroutine);
            return function.invoke(args);
        }
    }

    /**
     * A Java Function as a script function.
     */
    private static final class JavaFunction extends VarArgFunction {
        final Function target;

        JavaFunction(Function target) {
            this.target = target;
        }

        @Override
        public Varargs invoke(Varargs in) {
            Coroutine coroutine = CURRENT.get();
            Arguments args = new Arguments(coroutine, in);
            Varargs out = args.results(target.invoke(args, in.narg()));
            if (coroutine != null) {
                coroutine.scheduler.afterCall();
            }
            return out;
        }
    }
}
