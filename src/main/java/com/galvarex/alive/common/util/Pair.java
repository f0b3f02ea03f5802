/*
 * A mutable pair with a no-argument constructor and setters. Because equals and hashCode read the
 * current values, a pair changed while it keys a map or set is no longer found there.
 */
package com.galvarex.alive.common.util;

import java.io.Serializable;

/**
 * Two values held together; equal when both values are equal, so it can key a map.
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    private A first;
    private B second;

    public Pair() {
    }

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getfirst() {
        return first;
    }

    public B getsecond() {
        return second;
    }

    public void setfirst(A first) {
        this.first = first;
    }

    public void setsecond(B second) {
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof, not a class check, so a subclass instance with equal values counts as equal;
        // type arguments are erased, so Pair<String, Integer>("a", 1) equals a Pair<Object,
        // Object> holding "a" and 1.
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    @Override
    public int hashCode() {
        // Null counts as 0: with first hashing to 1 and second to 2 the result is 31 * 1 + 2 = 33;
        // two nulls give 0.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }
}
