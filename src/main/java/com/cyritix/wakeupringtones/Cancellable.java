package com.cyritix.wakeupringtones;

/**
 * Work that another thread can ask to stop.
 */
public interface Cancellable {
    /**
     * May be called while the work is running on another thread.
     */
    void cancel();

    boolean isCancelled();
}
