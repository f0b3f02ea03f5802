package com.vmware.statsplatform.activity.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * The outcome of a submitted activity: done when its last phase has run, failed when a phase
 * failed for good.
 */
public class ActivityExecutionFuture {

    private final CompletableFuture<Void> done = new CompletableFuture<Void>();

    /** Waits for the activity; throws the failure of the phase that failed. */
    public void get() throws InterruptedException, ExecutionException {
        done.get();
    }

    public void complete() {
        done.complete(null);
    }

    public void fail(Exception e) {
        done.completeExceptionally(e);
    }
}
