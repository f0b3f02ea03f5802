package com.galvarex.alive.common.util;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Fixed-size pool of named threads, all in one thread group, that runs WorkItems from a queue.
 */
public class ThreadPool extends ThreadPoolExecutor {

    private static final Logger logger = Logger.getLogger(ThreadPool.class);

    protected final ThreadGroup threadGroup;

    /**
     * Queue element that runs a WorkItem and keeps a failing item from ending its worker thread.
     */
    protected static class WorkerItem implements Runnable {
        public final WorkItem target;

        WorkerItem(WorkItem target) {
            this.target = target;
        }

        @Override
        public void run() {
            try {
                target.run();
            } catch (Throwable t) {
                logger.error("Work item " + target.getClass().getName() + " failed: " + t.getMessage(), t);
            }
        }
    }

    public ThreadPool(int threadCount, String name) {
        this(threadCount, name, new LinkedBlockingQueue<Runnable>(), Thread.NORM_PRIORITY);
    }

    public ThreadPool(int threadCount, String name, BlockingQueue<Runnable> queue, int priority) {
        this(threadCount, name, queue, priority, 0L);
    }

    /**
     * @param keepAliveTime milliseconds an idle thread lives once allowCoreThreadTimeOut(true)
     */
    public ThreadPool(int threadCount, String name, BlockingQueue<Runnable> queue, int priority, long keepAliveTime) {
        this(threadCount, new ThreadGroup(name), queue, priority, keepAliveTime);
    }

    private ThreadPool(int threadCount, final ThreadGroup group, BlockingQueue<Runnable> queue, final int priority,
            long keepAliveTime) {
        super(threadCount, threadCount, keepAliveTime, TimeUnit.MILLISECONDS, queue, new ThreadFactory() {
            private final AtomicInteger number = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(group, r, group.getName() + "-" + number.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(priority);
                return thread;
            }
        });
        this.threadGroup = group;
    }

    public void addWork(WorkItem workItem) {
        addWork(workItem, true);
    }

    /**
     * Queues the item and marks it scheduled. With wrap false the item itself is queued, for a
     * queue that handles the work items directly. A rejected item is not marked.
     */
    protected void addWork(WorkItem workItem, boolean wrap) {
        // Held so that the run's unscheduling cannot come before the scheduling.
        synchronized (workItem) {
            execute(wrap ? new WorkerItem(workItem) : workItem);
            workItem.setScheduled(true);
        }
    }

    /**
     * Work items queued or running.
     */
    public int numberWorkItems() {
        return getQueue().size() + getActiveCount();
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (t != null) {
            logger.error(threadGroup.getName() + " work item failed: " + t.getMessage(), t);
        }
        unschedule(r);
    }

    /**
     * Stops taking work, unschedules the queued items and interrupts the running ones.
     */
    @Override
    public List<Runnable> shutdownNow() {
        List<Runnable> dropped = super.shutdownNow();
        for (Runnable r : dropped) {
            unschedule(r);
        }
        return dropped;
    }

    /**
     * Lets the queued work finish and waits until all threads of the pool have ended.
     */
    public void stop() {
        shutdown();
        try {
            while (!awaitTermination(10, TimeUnit.SECONDS)) {
                logger.info(String.format("Waiting for %d '%s' worker threads to be terminated...",
                        threadGroup.activeCount(), threadGroup.getName()));
            }
        } catch (InterruptedException e) {
            logger.error(String.format("Exception in ThreadPool while stopping: %s", e.toString()));
            Thread.currentThread().interrupt();
        }
    }

    private static void unschedule(Runnable r) {
        if (r instanceof WorkerItem) {
            ((WorkerItem) r).target.setScheduled(false);
        } else if (r instanceof WorkItem) {
            ((WorkItem) r).setScheduled(false);
        }
    }
}
