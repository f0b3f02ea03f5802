package com.galvarex.alive.common.dt;

/**
 * The kinds of dynamic threshold object: the thresholds of a metric (dt), the noise band of the
 * alarm count (noise) and the thresholds of an alarm metric (alarm).
 */
public enum DTType {
    dt,
    noise,
    alarm
}
