/*
 * Finds the time span over which a single metric has stored data. retrieve() calls the static
 * lookup on the shared FSDB accessor and turns the returned start and stop times into a TimeRange.
 * The static method can also be used on its own when the raw accessor return is needed. Lookup
 * failures are logged with the metric id and then rethrown.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.FSDB.AvailableTimeRangeReturn;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.vmware.vcops.fsdb.FsdbMain;

import org.apache.log4j.Logger;

public class AvailableTimeRangeRetrieval implements FsdbDataRetriever.Retrieval<TimeRange> {
    private static final Logger logger = Logger.getLogger(AvailableTimeRangeRetrieval.class.getName());
    public final long metricId;

    AvailableTimeRangeRetrieval(final long metricId) {
        this.metricId = metricId;
    }

    @Override
    public TimeRange retrieve() throws Exception {
        final AvailableTimeRangeReturn regAtrr = getAvailableTimerange(this.metricId);
        // Only the start and stop times are carried from the accessor's return into the TimeRange.
        return new TimeRange(regAtrr.getStartTime(), regAtrr.getStopTime());
    }

    public static AvailableTimeRangeReturn getAvailableTimerange(final long metricId) throws FSDBException {
        try {
            return FsdbMain.fsdb.getFsdbAccessor().getAvailableTimerange(metricId);
        } catch (FSDBException e) {
            // The exception is attached to the error entry itself, so its stack trace is logged
            // along with the metric id before it is rethrown.
            logger.error("Failed to get available time range for metric by id: " + metricId, e);
            throw e;
        }
    }
}
