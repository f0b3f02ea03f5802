/*
 * Stores and reads dynamic-threshold engine-id history as time series in the metric store.
 * saveDTHistory turns DT objects into one data point per (metric, end time), whose value packs a
 * dt engine id and a noise engine id through DTEngineIdList, and saves the points per resource
 * through the fsdbClient of initParam. getDTHistory and getLastDTHistory read the same masked
 * metric ids back through the MetricDataRetriever, decode each value with DTEngineIdList and
 * return DTHistory items only where the requested type has a non-zero engine id.
 */
package com.vmware.vcops.dt;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.dataobject.DataPoint;
import com.galvarex.alive.common.dataobject.DataPointList;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.TimeRange;
import com.galvarex.alive.common.dt.DTObjectList;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.dtobject.DTObject;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.datareceiver.MetricDataRetriever;
import com.vmware.vcops.platform.common.InitParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class DTHistoryAccessor {

    private static final Logger logger = Logger.getLogger(DTHistoryAccessor.class);
    /**
     * Supplies the fsdbClient used for writing; reads go through metricDataRetriever instead.
     */
    private final InitParam initParam;
    private final MetricDataRetriever metricDataRetriever;

    public DTHistoryAccessor(InitParam initParam, MetricDataRetriever metricDataRetriever) {
        this.initParam = initParam;
        this.metricDataRetriever = metricDataRetriever;
    }

    /**
     * Saves the engine ids of the given DT objects as DT history data points, grouped per resource.
     */
    public void saveDTHistory(Map<Integer, DTObjectList> dtObjMap, TimeRange tmPairHist) {
        if (logger.isInfoEnabled()) {
            logger.info("Saving DT history for " + dtObjMap.size() + " resources.");
        }
        // tmPairHist is filled in place as a timing record: startTime here and endTime when the
        // save is done.
        tmPairHist.startTime = System.currentTimeMillis();
        // Map engine ids and DT types per metric id and DT end time. Each (metric, end time, DT type)
        // holds a single engine id.
        Map<Long/* metricId */, Map<Long/* endTime */, DTEngineIdList>> dtHistMap =
                new TreeMap<Long, Map<Long, DTEngineIdList>>();
        for (Map.Entry<Integer, DTObjectList> entry : dtObjMap.entrySet()) {
            Integer resId = entry.getKey();
            for (DTObject dtObj : entry.getValue()) {
                int attrId = dtObj.getAttrKeyId();
                int engId = dtObj.getEngineId();
                long dtTime = dtObj.getEndTime();
                DTType dtType = dtObj.getType();

                Long metricId = CommonUtils.convertToMetricId(resId, attrId);
                Map<Long/* endTime */, DTEngineIdList> tmMap = dtHistMap.get(metricId);
                if (tmMap == null) {
                    tmMap = new TreeMap<Long, DTEngineIdList>();
                    dtHistMap.put(metricId, tmMap);
                }
                // Objects sharing a metric and end time merge into one list; a later object of the
                // same DT type overwrites the earlier engine id in that slot.
                DTEngineIdList engIds = tmMap.get(dtTime);
                // A null or unsupported DT type, or an engine id outside 1..99, makes add or the
                // constructor throw; the object is logged and skipped, and on a failed constructor
                // no entry is stored for that time.
                try {
                    if (engIds == null) {
                        engIds = new DTEngineIdList(dtType, engId);
                        tmMap.put(dtTime, engIds);
                    }
                    else {
                        engIds.add(dtType, engId);
                    }
                }
                catch (Exception e) {
                    logger.error(e.getMessage() + ", resId=" + CommonUtils.getResourceId(metricId.longValue())
                            + ", attrId=" + CommonUtils.getAttributeKeyId(metricId.longValue()) + ", engId=" + engId
                            + ", dtType=" + dtType + ".");
                }
            }
        }

        // Counts distinct (metric, end time) points; the assert after the write loop checks that
        // exactly this many were emitted.
        int size = 0;
        for (Map<Long, DTEngineIdList> tmMap : dtHistMap.values()) {
            size += tmMap.size();
        }

        Map<Integer/* resourceId */, Observations> resObservationMap = new HashMap<Integer, Observations>();
        int idx = 0;

        for (Map.Entry<Long/* metricId */, Map<Long/* endTime */, DTEngineIdList>> dtMetricHistory : dtHistMap
                .entrySet()) {
            // The DT_HISTORY_DATA mask places history points under a metric id distinct from the
            // plain resource/attribute id, while the resource id is still taken from the unmasked
            // key.
            long metricId =
                    dtMetricHistory.getKey().longValue() | PlatformConstants.FSDBDataType.DT_HISTORY_DATA.mask;
            int resId = CommonUtils.getResourceId(dtMetricHistory.getKey().longValue());
            Map<Long/* endTime */, DTEngineIdList> dtHistory = dtMetricHistory.getValue();
            int histMetricCount = dtHistory.size();
            long[] metricIds = new long[histMetricCount];
            long[] timestamps = new long[histMetricCount];
            double[] values = new double[histMetricCount];
            Observations observation = new Observations(metricIds, timestamps, values);
            int index = 0;
            // The inner TreeMap iterates by ascending end time, so each metric's arrays are
            // time-ordered.
            for (Map.Entry<Long/* endTime */, DTEngineIdList> metricHistory : dtHistory.entrySet()) {
                metricIds[index] = metricId;
                timestamps[index] = metricHistory.getKey().longValue();
                values[index++] = metricHistory.getValue().toDouble();
                idx++;
            }

            // Several metrics of one resource are merged into a single Observations so each
            // resource is saved with one call.
            if (resObservationMap.get(resId) != null) {
                Observations resObservations = resObservationMap.get(resId).appendObservations(observation);
                resObservationMap.put(resId, resObservations);
            }
            else {
                resObservationMap.put(resId, observation);
            }
        }

        assert idx == size;
        for (Map.Entry<Integer, Observations> resourceObservation : resObservationMap.entrySet()) {
            initParam.fsdbClient.saveObservations(resourceObservation.getKey(), resourceObservation.getValue());
        }
        if (logger.isInfoEnabled()) {
            logger.info("Added " + size + " DTHistory data points to storage thread pool for " + dtObjMap.size()
                    + " resources.");
        }
        tmPairHist.endTime = System.currentTimeMillis();
    }

    /**
     * Returns entries at or after startTime plus at most one earlier entry, the latest one
     * preceding the first in-range entry, reversed from retrieval order. Example with points at 10
     * (eng 3), 20 (eng 4), 30 (eng 5) and startTime 25: 20 is held as prev, then 20 and 30 are
     * added, giving [30, 20].
     */
    @SuppressWarnings("unchecked")
    public List<DTHistory> getDTHistory(Integer resId, Integer attrId, long startTime, long endTime, DTType dtType) {
        long metricId =
                CommonUtils.convertToMetricId(resId, attrId)
                        | PlatformConstants.FSDBDataType.DT_HISTORY_DATA.mask;
        // Points are read from time 0, not from startTime, so the entry in effect before startTime
        // can be found.
        DataPointList dpList = metricDataRetriever.getDataPointList(metricId, 0L, endTime);
        if (dpList == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Could not return DTHistory for resId=" + resId + ", attrId=" + attrId + ", dtType="
                        + dtType + ". Data point list is null.");
            }
            return Collections.EMPTY_LIST;
        }
        List<DTHistory> result = new ArrayList<DTHistory>(dpList.length());
        DTHistory prev = null;

        DataPoint dp = dpList.begin();
        while (dp.next()) {
            DTEngineIdList et = new DTEngineIdList(dp.getValue());
            int engId = et.getEngineId(dtType);
            // An engine id of 0 means no engine was stored for this DT type at that point, so the
            // point is skipped; a type other than dt or noise always yields 0.
            if (engId > 0) {
                long timeUtc = dp.getTimeStamp();
                DTHistory dtHistory = new DTHistory(dtType, engId, timeUtc);
                if (timeUtc >= startTime) {
                    if (prev != null) {
                        result.add(prev);
                        prev = null;
                    }
                    result.add(dtHistory);
                }
                else {
                    // Each earlier match replaces prev, so only the latest one before startTime
                    // survives.
                    prev = dtHistory;
                }
            }
        }
        // Reached when no point was at or after startTime; the single latest earlier entry is
        // still returned.
        if (prev != null) {
            result.add(prev);
        }
        Collections.reverse(result);
        if (logger.isInfoEnabled()) {
            logger.info("Return " + result.size() + " DTHistory items for resId=" + resId + ", attrId=" + attrId
                    + ", dtType=" + dtType + ".");
        }
        return result;
    }

    public DTHistory getLastDTHistory(Integer resId, Integer attrId, DTType dtType) {
        long metricId =
                CommonUtils.convertToMetricId(resId, attrId)
                        | PlatformConstants.FSDBDataType.DT_HISTORY_DATA.mask;
        DataPointList dpList = metricDataRetriever.getDataPointList(metricId, 0L, 0L);
        if (dpList == null) {
            return null;
        }
        long[] timeUtc = dpList.getTimeStamps();
        double[] value = dpList.getValues();
        // Scans from the last value backward and returns the first point whose requested slot
        // holds a non-zero engine id.
        for (int i = value.length - 1; i >= 0; i--) {
            int engId = new DTEngineIdList(value[i]).getEngineId(dtType);
            if (engId > 0) {
                return new DTHistory(dtType, engId, timeUtc[i]);
            }
        }
        if (logger.isInfoEnabled()) {
            logger.info("No DTHistory for resId=" + resId + ", attrId=" + attrId + ", dtType=" + dtType + ".");
        }
        return null;
    }

    /**
     * Packs two engine ids, each 1..99, into one number as two decimal digits each: slot 0 is dt,
     * slot 1 is noise, 0 means unset. Example: dt 7 and noise 12 encode as 12*100+7 = 1207.
     */
    public static class DTEngineIdList {
        private final byte[] engIds = new byte[] {0, 0};

        public DTEngineIdList(DTType dtType, int engId) throws Exception {
            this.add(dtType, engId);
        }

        /**
         * Decodes the lowest two decimal digits into slot 0, then the next two into slot 1; 1207
         * gives 1207%100 = 7 and 12%100 = 12.
         */
        public DTEngineIdList(double dbValue) {
            long value = (long)dbValue;
            for (int i = 0; i < engIds.length; i++) {
                engIds[i] = (byte) (value % 100);
                value /= 100l;
            }
        }

        public int getEngineId(DTType dtType) {
            if (dtType == DTType.dt) {
                return engIds[0];
            } else if (dtType == DTType.noise) {
                return engIds[1];
            } else {
                return 0;
            }
        }

        public double toDouble() {
            long result = 0;
            // Builds the value from slot 1 down, so slot 1 lands in the hundreds: [7, 12] gives
            // (0*100+12)*100+7 = 1207.
            for (int i = engIds.length-1; i >= 0; i--) {
                result = result*100  + engIds[i];
            }
            return (double) result;
        }

        public void add(DTType dtType, int engId) throws Exception {
            if (dtType == null) {
                throw new Exception("DTType is null");
            }
            // The 1..99 range keeps each id within two decimal digits and a byte, and keeps 0 free
            // to mean unset.
            if (engId < 1 || engId > 99) {
                throw new Exception("Engine Id must be between 1 and 99");
            }
            if (dtType == DTType.dt) {
                engIds[0] = (byte) engId;
            } else if (dtType == DTType.noise) {
                engIds[1] = (byte) engId;
            } else {
                throw new Exception("DTType is not supported");
            }
        }

        @Override
        public String toString() {
            return "[" + engIds[0] + ", " + engIds[1] + "]";
        }
    }

    /**
     * One decoded history entry: the DT type, the engine id stored for it and the data point time.
     */
    public static class DTHistory {
        private final DTType dtType;
        private final int engId;
        private final long timeUtc;

        public DTHistory(DTType dtType, int engId, long timeUtc) {
            super();
            this.dtType = dtType;
            this.engId = engId;
            this.timeUtc = timeUtc;
        }

        public DTType getDTType() {
            return dtType;
        }

        public int getEngineId() {
            return engId;
        }

        public long getTimeUtc() {
            return timeUtc;
        }
    }
}
