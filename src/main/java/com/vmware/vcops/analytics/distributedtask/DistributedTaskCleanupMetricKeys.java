/*
 * Background distributed task that, after waiting until a day has passed since the object was
 * created, wakes hourly and runs an unused-metric removal pass whenever the local hour is 4. Each
 * successful pass records the total metric key count and its time in atomic fields, calls update,
 * and the two getters expose those values.
 */
package com.vmware.vcops.analytics.distributedtask;

import com.galvarex.alive.common.util.CustomLogLevel;
import com.vmware.vcops.analytics.utils.FindUnusedMetrics;
import com.vmware.vcops.platform.distributedtask.DistributedTask;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class DistributedTaskCleanupMetricKeys extends DistributedTask {
    private static final long serialVersionUID = 1L;
    /**
     * Set when the object is built, so the first-day wait is measured from construction rather
     * than from when run is called.
     */
    private Long startupTime = System.currentTimeMillis();
    private static final Integer HOUR_OF_DAY_TO_RUN_TOOL = 4;
    private static final Long MILLIS_IN_A_DAY = 1000*60*60*24L;
    private static final Long MILLIS_IN_A_HOUR = 1000*60*60L;
    
    /**
     * Both values stay at -1 until the first removal pass succeeds.
     */
    private AtomicLong totalNumberOfMetricKeys = new AtomicLong(-1);
    private AtomicLong lastUpdateTime = new AtomicLong(-1);
    
    private static final Logger logger = Logger.getLogger(DistributedTaskCleanupMetricKeys.class);
    
    public DistributedTaskCleanupMetricKeys() {
	super(DistributedTaskCleanupMetricKeys.class.getSimpleName());
    }
    
    protected void run() {
	Long timeSinceStartup = System.currentTimeMillis()-this.startupTime;
	if(timeSinceStartup < MILLIS_IN_A_DAY) {
	    try {
		Thread.sleep(MILLIS_IN_A_DAY-timeSinceStartup);
	    } catch (InterruptedException ie) {
		logger.log(CustomLogLevel.information, "Cleanup metric keys task sleep interrupted");
	    }
	}
	
	Date date = new Date();
	Calendar calendar = GregorianCalendar.getInstance();
	calendar.setTime(date);
	// The hour is read after the startup wait and read again from the clock after each one-hour
	// wait.
	int hour = calendar.get(Calendar.HOUR_OF_DAY);
	

	// The loop continues only while the wait returns -1; any other return value ends run.
	while(waitForAnyEvent(MILLIS_IN_A_HOUR) == -1) {
	    // Example: starting at hour 22, the cleanup runs after the timed-out wait that ends
	    // during hour 4.
	    calendar.setTime(new Date());
	    hour = calendar.get(Calendar.HOUR_OF_DAY);
	    if (hour == HOUR_OF_DAY_TO_RUN_TOOL) {
		try {
		    FindUnusedMetrics fum = new FindUnusedMetrics();
		    fum.setbRemove(true);
		    fum.run();
		    
		    this.totalNumberOfMetricKeys.set(fum.getTotalNumberOfMetrics());
		    this.lastUpdateTime.set(System.currentTimeMillis());
		    
		    this.update();
		    
		    // The deleted keys are logged only when their string form is not empty.
		    if(fum.getDeletedMetricKeys() != null && !fum.getDeletedMetricKeys().toString().isEmpty()) {
			logger.info("Deleted the following metric keys as they are unused - (metric_id, metric_key) - " + fum.getDeletedMetricKeys());
		    }
		} catch (Exception e) {
		    logger.error("Exception occured when trying to remove unused metrics", e);
		}
	    }
	}
    }
    
    public long getTotalNumberOfMetrics() {
	return this.totalNumberOfMetricKeys.get();
    }
    
    public long getLastUpdateTime() {
	return this.lastUpdateTime.get();
    }
}
