package com.galvarex.alive.common.util;

import org.apache.log4j.Level;

/**
 * log4j levels of the node: INFORMATION lies between INFO and WARN, for messages that report
 * progress and stay visible when a logger shows warnings and information only.
 */
public class CustomLogLevel extends Level {

    private static final long serialVersionUID = 1L;

    public static final Level information = new CustomLogLevel(INFO_INT + 5000, "INFORMATION", 6);

    protected CustomLogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}
