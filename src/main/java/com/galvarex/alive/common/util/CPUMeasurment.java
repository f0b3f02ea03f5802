package com.galvarex.alive.common.util;

/**
 * CPU usage of this process between two measurements.
 */
public class CPUMeasurment {

    private long lastCpuTimeNanos = -1;
    private long lastWallTimeNanos;

    /**
     * Percent of the available processors that the process used since the previous call (0..100);
     * 0 on the first call.
     *
     * @param processCpuTimeNanos the CPU time the process has used so far, in nanoseconds
     */
    public synchronized double getCpuUsage(long processCpuTimeNanos, long availableProcessors) {
        long now = System.nanoTime();
        double usage = 0;
        if (lastCpuTimeNanos >= 0 && now > lastWallTimeNanos && availableProcessors > 0) {
            usage = 100.0 * (processCpuTimeNanos - lastCpuTimeNanos) / ((now - lastWallTimeNanos) * (double) availableProcessors);
            usage = Math.max(0, Math.min(100, usage));
        }
        lastCpuTimeNanos = processCpuTimeNanos;
        lastWallTimeNanos = now;
        return usage;
    }
}
