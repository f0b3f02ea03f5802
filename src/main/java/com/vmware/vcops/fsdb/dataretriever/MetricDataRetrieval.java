/*
 * Reads raw metric samples for one resource from the FSDB and can roll them up in memory,
 * returning a map from metric id to its data points. retrieve first widens the requested window to
 * whole rollup intervals and fetches data through getResourceMetricData. It converts each
 * non-empty series with convert and getDataPointList, and, when rolling up, replaces each series
 * with RollUpManager's result. getStartEdgeOf and getEndEdgeOf do the interval snapping on
 * Calendar instances in the options' time zone, or the default zone when none is set.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.FSDB.MetricDataReturn;
import com.galvarex.alive.FSDB.MetricDataReturnMap;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.dataretriever.FsdbDataRetriever.Retrieval;
import com.vmware.vcops.platform.api.model.common.RollUpInfo;
import com.vmware.vcops.platform.common.RollUpManager;
import com.vmware.vcops.platform.common.RollUpType;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class MetricDataRetrieval implements Retrieval<Map<Long, DataPointList>> {
    private static final Logger logger = Logger.getLogger(MetricDataRetrieval.class.getName());
    
    /**
     * Immutable bundle of query settings: a maxSamples of zero means no limit, and a null
     * rollupInfo or a NONE rollup type disables in-memory rollup.
     */
    public static class RetrieveOptions {
        public final long startTime;

        public final long endTime;

        public final int maxSamples;

        public final boolean skipFsdbCacheData;

        public final RollUpInfo rollupInfo;

        public final TimeZone timeZone;

        RetrieveOptions(long startTime, long endTime, int maxSamples, boolean skipFsdbCacheData, RollUpInfo rollupInfo, TimeZone timeZone) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.maxSamples = maxSamples;
            this.skipFsdbCacheData = skipFsdbCacheData;
            this.rollupInfo = rollupInfo;
            this.timeZone = timeZone;
        }
    }

    public final int resourceId;
    public final long[] metricIds;
    public final RetrieveOptions options;

    protected Map<Long, DataPointList> result;
    
    MetricDataRetrieval(int resourceId, long[] metricIds, RetrieveOptions options) {
        this.resourceId = resourceId;
        this.metricIds = metricIds;
        this.options = options;
    }
    
    @Override
    public Map<Long, DataPointList> retrieve() throws FSDBException {
        RollUpInfo rollupInfo = options.rollupInfo;
        long startTime = options.startTime;
        long endTime = options.endTime;
        // Rollup runs only when the rollup info and its type are present and the type is not NONE;
        // every other case returns raw samples.
        boolean doMemoryRollup = (rollupInfo != null && rollupInfo.rollupType != null && rollupInfo.rollupType != RollUpType.NONE);

        Calendar startTimeCalendar = null;
        Calendar endTimeCalendar = null;

        if (doMemoryRollup) {
            startTimeCalendar = (options.timeZone != null) ? Calendar.getInstance(options.timeZone) : Calendar.getInstance();
            endTimeCalendar = (options.timeZone != null) ? Calendar.getInstance(options.timeZone) : Calendar.getInstance();

            // Non-positive times are left open and passed to the accessor unchanged. A positive
            // start is snapped back to the start of its interval; for HOURS, 10:25:30.123 becomes
            // 10:00:00.000.
            if (startTime > 0) {
                startTimeCalendar.setTimeInMillis(startTime);
                startTimeCalendar = getStartEdgeOf(rollupInfo.timeInterval.unit, startTimeCalendar);
                startTime = startTimeCalendar.getTimeInMillis();
            }

            // A positive end is pushed to the last millisecond of its interval, so for HOURS
            // 10:25:30.123 becomes 10:59:59.999 and the whole bucket is fetched.
            if (endTime > 0) {
                endTimeCalendar.setTimeInMillis(endTime);
                endTimeCalendar = getEndEdgeOf(rollupInfo.timeInterval.unit, endTimeCalendar);
                endTime = endTimeCalendar.getTimeInMillis();
            }
        }

        // During rollup no truncation happens at conversion time, so the rollup sees every raw
        // point. The sample limit is applied afterwards by passing options.maxSamples to
        // doRollupInMemory.
        int maxSamples = doMemoryRollup ? 0 : options.maxSamples;

        MetricDataReturnMap metricData = getResourceMetricData(resourceId, metricIds, startTime, endTime);
        Map<Long, DataPointList> result = convert(metricData, maxSamples);

        if (doMemoryRollup) {
            for (Entry<Long, DataPointList> entry: result.entrySet()) {
                DataPointList dpList = entry.getValue();
                long[] ts = dpList.getTimeStamps();

                if (ts.length > 0) {
                    // With an open start or end, the calendar bounds come from each series' own
                    // first or last timestamp instead, and the same Calendar objects are reset for
                    // every entry.
                    if (startTime <= 0)
                        startTimeCalendar.setTimeInMillis(ts[0]);

                    if (endTime <= 0)
                        endTimeCalendar.setTimeInMillis(ts[ts.length - 1]);

                    // Replacing the value through the entry is allowed while iterating the HashMap
                    // because it leaves the key set unchanged.
                    entry.setValue(RollUpManager.doRollupInMemory(dpList, rollupInfo, startTimeCalendar, endTimeCalendar, options.maxSamples));
                }
            }
        }

        return result != null ? result : Collections.<Long, DataPointList>emptyMap();
    }

    /**
     * Get the raw metric data for the specified resource within time interval.
     *
     * @throws FSDBException if the FSDB access fails
     */
    public static MetricDataReturnMap getResourceMetricData(int resourceID, long[] metricID, long startTime, long endTime) throws FSDBException
    {
        try
        {
            return FsdbMain.fsdb.getFsdbAccessor().getMetricDataForResource(resourceID, metricID, startTime, endTime);
        }
        catch (FSDBException e)
        {
            logger.error("Failed to get metric data for resource by id: " + resourceID, e);
            throw e;
        }
    }

    /**
     * Truncates c in place to the beginning of the interval containing it and returns the same
     * instance. The cases fall through, so YEARS clears month, day, hour, minute, second and
     * millisecond in turn, while MINUTES clears only seconds and milliseconds.
     */
    private Calendar getStartEdgeOf(RollUpInfo.TimeInterval.Unit u, Calendar c) {
        switch (u) {
        case YEARS:
            c.set(Calendar.MONTH, Calendar.JANUARY);
        case MONTHS:
            c.set(Calendar.DAY_OF_MONTH, 1);
        case DAYS:
            // Setting HOUR to 0 together with AM_PM to AM gives midnight of the day.
            c.set(Calendar.HOUR, 0);
            c.set(Calendar.AM_PM, Calendar.AM);
        case HOURS:
            c.set(Calendar.MINUTE, 0);
        case MINUTES:
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            break;
        // WEEKS does not fall through and resets each field itself, after moving to Sunday of the
        // calendar's current week.
        case WEEKS:
            c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            c.set(Calendar.HOUR, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.AM_PM, Calendar.AM);
            break;
        default:
            assert (false);
            break;
        }

        return c;
    }

    /**
     * Returns the last millisecond of the interval containing c and modifies c itself. It steps
     * one unit forward, snaps that to its interval start with getStartEdgeOf, and subtracts one
     * millisecond.
     */
    private Calendar getEndEdgeOf(RollUpInfo.TimeInterval.Unit u, Calendar c) {
        switch (u) {
        case YEARS:
            c.add(Calendar.YEAR, 1);
            break;
        case MONTHS:
            c.add(Calendar.MONTH, 1);
            break;
        case WEEKS:
            c.add(Calendar.WEEK_OF_MONTH, 1);
            break;
        case DAYS:
            c.add(Calendar.DAY_OF_MONTH, 1);
            break;
        case HOURS:
            c.add(Calendar.HOUR, 1);
            break;
        case MINUTES:
            c.add(Calendar.MINUTE, 1);
            break;
        default:
            assert (false);
            break;
        }

        Calendar c2 = getStartEdgeOf(u, c);
        c2.add(Calendar.MILLISECOND, -1);
        return c2;
    }

    private Map<Long, DataPointList> convert(MetricDataReturnMap metricData, int maxSamples)
    {
        Map<Long, DataPointList> metric2DP = new HashMap<Long, DataPointList>(metricData != null ? metricData.size() : 0);

        if (metricData != null)
        {
            DataPointList dataPointList;

            for (Iterator<Entry<Long,MetricDataReturn>> regIterator = metricData.entrySet().iterator(); regIterator.hasNext();)
            {
                Entry<Long, MetricDataReturn> entry = regIterator.next();

                MetricDataReturn regDataPoints = entry.getValue();
                // create the data list only if is not empty
                if (regDataPoints.getTimeStamp().length > 0)
                {
                    dataPointList = getDataPointList(regDataPoints, maxSamples);
                    assert dataPointList.getTimeStamps().length > 0;
                    metric2DP.put(entry.getKey(), dataPointList);
                }
            }
        }
        return metric2DP;
    }

    /**
     * Transforms the {@link MetricDataReturn} data in to a higher representation {@link DataPointList}. The maxSamples parameter
     * is used in order to enforce a historyLength limit on the number of data points. If maxSamples is non-zero and the
     * original data has a bigger number of samples, then the maxSamples latest samples are returned.
     *
     * @param mdr the lower level data points
     * @param maxSamples maximum number of data points to retrieve
     * @return the high level data retrieved
     */
    private DataPointList getDataPointList(MetricDataReturn mdr, int maxSamples) {
        assert mdr != null;
        long[] timeStamps = mdr.getTimeStamp();
        assert timeStamps.length > 0;

        // A limit of zero, or one at least as large as the series length, keeps the arrays as
        // returned by the accessor.
        if ((maxSamples == 0) || (maxSamples >= timeStamps.length))
            return new DataPointList(timeStamps, mdr.getValue());

        long[] truncatedTs = new long[maxSamples];
        double[] truncatedV = new double[maxSamples];

        // Keeps the trailing maxSamples entries of both arrays: with 10 samples and maxSamples 3,
        // the copy starts at index 7 and takes indices 7 to 9.
        int copyPosition = timeStamps.length - maxSamples;

        System.arraycopy(timeStamps, copyPosition, truncatedTs, 0, maxSamples);
        System.arraycopy(mdr.getValue(), copyPosition, truncatedV, 0, maxSamples);

        return new DataPointList(truncatedTs, truncatedV);
    }

}
