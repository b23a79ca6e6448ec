/*
 * Carries a task's owner action, its priority and a lifecycle state that starts idle and can be
 * closed under a lock.
 */
package com.alveza.util;

/**
 * 状态持有者.
 *
 */
public class StateHolder implements TaskAction {

    private static final int IDLE = 0;

    private static final int RUNNING = 1;

    private static final int CLOSED = 3;

    int index;

    long stamp;

    final Object lock = new Object();

    /**
     * Package-private, so other classes in this package may set it; within this class only
     * stopIfRunning assigns it, always to CLOSED.
     */
    int state = IDLE;

    TaskAction owner;
    // for-cvj-donot-format
    public int priority;

    public StateHolder() {
        // With no owner given, the holder acts as its own action, whose execute returns false.
        this.owner = this;
    }

    public StateHolder(final TaskAction owner, final int priority) {
        this.owner = owner;
        this.priority = priority;
    }

    public final void setOwner(final TaskAction owner) {
        this.owner = owner;
    }

    @Override
    public boolean execute(final StateHolder schedule) {
        return false;
    }

    /**
     * StateHolder.isIdle
     * 任务是否处于闲置状态
     *
     */
    public final boolean isIdle() {
        return state == IDLE;
    }

    public final boolean isRunning() {
        return state == RUNNING;
    }

    public final boolean isClosed() {
        return state == CLOSED;
    }

    /**
     * StateHolder.getOwner
     * 获取任务的Action
     *
     */
    public final TaskAction getOwner() {
        return this.owner;
    }

    /**
     * StateHolder.stopIfRunning
     * 把状态置为关闭,返回之前是否处于运行状态
     *
     */
    public final boolean stopIfRunning() {
        boolean result;

        // The check and the move to CLOSED happen together under lock, so the result reflects the
        // state that was actually replaced; isIdle, isRunning and isClosed read state without the
        // lock.
        synchronized (lock) {
            if (state == RUNNING) {
                result = true;
            } else {
                result = false;
            }
            state = CLOSED;
        }
        return result;
    }

}
