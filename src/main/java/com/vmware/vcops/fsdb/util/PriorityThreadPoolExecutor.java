package com.vmware.vcops.fsdb.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A pool over a priority queue whose submitted tasks keep the order of the comparable work they
 * wrap, so a submitted task waits in the queue by its work's priority.
 */
public class PriorityThreadPoolExecutor extends ThreadPoolExecutor {

    public PriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PriorityTask<T>(runnable, value);
    }

    /**
     * Orders as the work it runs, which must be Comparable to the other queued work.
     */
    private static final class PriorityTask<T> extends FutureTask<T> implements Comparable<PriorityTask<?>> {
        private final Runnable work;

        PriorityTask(Runnable work, T value) {
            super(work, value);
            this.work = work;
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public int compareTo(PriorityTask<?> other) {
            return ((Comparable) work).compareTo(other.work);
        }
    }
}
