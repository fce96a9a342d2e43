package com.mivorio.dev230101.app279725;

/**
 * A CancelHandle that the main thread may cancel while a worker checks it.
 */
public class CancelSignal implements CancelHandle {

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
