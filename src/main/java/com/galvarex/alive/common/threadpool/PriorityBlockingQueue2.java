package com.galvarex.alive.common.threadpool;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Unbounded blocking queue whose elements leave through pop(): by default the head, where
 * comparable elements are kept in their natural order and others in arrival order. A subclass
 * may override pop() to pass over elements that may not run yet (it then returns null, and takers
 * wait for notEmpty) and insert() to decide when takers are signalled. Both run under lock.
 */
public class PriorityBlockingQueue2<E> extends AbstractQueue<E> implements BlockingQueue<E> {

    protected final ReentrantLock lock = new ReentrantLock();
    protected final Condition notEmpty = lock.newCondition();
    protected final LinkedList<E> q = new LinkedList<E>();

    /**
     * Removes and returns the next element that may be taken, or null.
     */
    protected E pop() {
        return q.poll();
    }

    /**
     * Adds the item at its place in the order; signals one taker when signalNotEmpty.
     */
    @SuppressWarnings("unchecked")
    protected boolean insert(E item, boolean signalNotEmpty) {
        ListIterator<E> it = q.listIterator();
        if (item instanceof Comparable) {
            Comparable<Object> key = (Comparable<Object>) item;
            while (it.hasNext()) {
                if (key.compareTo(it.next()) < 0) {
                    it.previous();
                    break;
                }
            }
        } else {
            while (it.hasNext()) {
                it.next();
            }
        }
        it.add(item);
        if (signalNotEmpty) {
            notEmpty.signal();
        }
        return true;
    }

    @Override
    public boolean offer(E e) {
        if (e == null) {
            throw new NullPointerException();
        }
        lock.lock();
        try {
            return insert(e, true);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void put(E e) {
        offer(e);
    }

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) {
        return offer(e);
    }

    @Override
    public E poll() {
        lock.lock();
        try {
            return pop();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            E e;
            while ((e = pop()) == null) {
                notEmpty.await();
            }
            return e;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lockInterruptibly();
        try {
            E e;
            while ((e = pop()) == null && nanos > 0) {
                nanos = notEmpty.awaitNanos(nanos);
            }
            return e;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        lock.lock();
        try {
            return q.peek();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        lock.lock();
        try {
            return q.size();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean remove(Object o) {
        lock.lock();
        try {
            return q.remove(o);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        lock.lock();
        try {
            q.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Moves all elements, whether or not pop() would give them yet.
     */
    @Override
    public int drainTo(Collection<? super E> c) {
        return drainTo(c, Integer.MAX_VALUE);
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        lock.lock();
        try {
            int n = 0;
            while (n < maxElements && !q.isEmpty()) {
                c.add(q.removeFirst());
                n++;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Iterates over a snapshot; use remove(Object) to take an element out.
     */
    @Override
    public Iterator<E> iterator() {
        lock.lock();
        try {
            return new ArrayList<E>(q).iterator();
        } finally {
            lock.unlock();
        }
    }
}
