package com.cyritix.wakeupringtones;

/**
 * A Cancellable that only records the request; the work polls isCancelled().
 */
public class CancelFlag implements Cancellable {
    /**
     * Volatile so a cancel set on one thread is seen by the thread that polls isCancelled().
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
