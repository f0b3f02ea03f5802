/*
 * Pairs a data timestamp with an expiry moment one minute after the object is built, so callers
 * can treat the timestamp as stale once that moment is reached.
 */
package com.galvarex.analytics;

import java.util.concurrent.TimeUnit;

public class AdapterTime {
    
    public static final long EXPIRATION_TIME_IN_MS = TimeUnit.MINUTES.toMillis(1);

    private long dataTimestamp;
    private long expireTime;
    
    
    public AdapterTime(long dataTimestamp) {
        this.dataTimestamp = dataTimestamp;
        // Expiry counts from construction time, not from dataTimestamp.
        this.expireTime = System.currentTimeMillis() + EXPIRATION_TIME_IN_MS;
    }
    
    public long getDataTimestamp() {
        return dataTimestamp;
    }
    public long getExpireTime() {
        return expireTime;
    }

    
    
}
