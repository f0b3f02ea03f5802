package com.vmware.vcops.platform.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Timing trace of one call: its name, when it started, how long it ran once ended, and the traces of
 * the calls it made (add). Travels with results between members, so it is serializable.
 */
public class PlatformTracer implements Serializable {

    private static final long serialVersionUID = 2837491650372918465L;

    private final String name;
    private final long startTime = System.currentTimeMillis();
    /** Milliseconds from creation to end(), -1 while the call runs. */
    public long execTime = -1;
    private final List<PlatformTracer> children = new ArrayList<PlatformTracer>();

    public PlatformTracer(String name) {
        this.name = name;
    }

    /**
     * Nests a child trace under this one; a null child is ignored.
     */
    public synchronized void add(PlatformTracer child) {
        if (child != null && child != this) {
            children.add(child);
        }
    }

    /**
     * Records the time since creation (first call only) and returns this tracer.
     */
    public synchronized PlatformTracer end() {
        if (execTime < 0) {
            execTime = System.currentTimeMillis() - startTime;
        }
        return this;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "");
        return sb.toString();
    }

    private void append(StringBuilder sb, String indent) {
        sb.append(indent).append(name).append(": ").append(execTime < 0 ? "running" : execTime + " ms").append('\n');
        for (PlatformTracer child : children) {
            child.append(sb, indent + "  ");
        }
    }
}
