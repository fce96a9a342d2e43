package com.mivorio.dev230101.app279725;

/**
 * Lets one thread ask a task running on another to stop.
 */
public interface CancelHandle {
    void cancel();

    boolean isCancelled();
}
