/*
 * Holds one resource's four badge alert counts (critical, immediate, warning and info), with the
 * attribute ids they are reported under, and turns them into Observations. The ALERT_COUNT_*
 * constants index METRIC_KEYS, attrKeyIds and alertCounts alike, so all three arrays share one
 * order. An attribute id of 0 means unresolved, and unresolved slots are left out of the reported
 * ids and observations. Ids come from attributeCacheLoaded or initializeAttribute. Every method
 * except getAlertCounts synchronizes, and init locks the source instance instead.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.alive.common.util.GeneratedMetricConstants;
import com.galvarex.alive.common.util.GeneratedMetricConstants.BadgeAttributeEnum;
import com.galvarex.analytics.dataobject.AttributeCache;
import com.galvarex.analytics.dataobject.ResourceCache;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

public class BadgeAlertCount implements Serializable {
	private static final long serialVersionUID = -8486952623284906744L;

	public static final int ALERT_COUNT_CRITICAL  = 0;
    public static final int ALERT_COUNT_IMMEDIATE = 1;
    public static final int ALERT_COUNT_WARNING   = 2;
    public static final int ALERT_COUNT_INFO      = 3;
    /**
     * Order must match the ALERT_COUNT_* index constants above.
     */
    public static final MetricKey[] METRIC_KEYS = new MetricKey[] {
            new MetricKey(new String[] {GeneratedMetricConstants.BADGE_GROUP_KEY, BadgeAttributeEnum.ALERT_COUNT_CRITICAL.getKey()}),
            new MetricKey(new String[] {GeneratedMetricConstants.BADGE_GROUP_KEY, BadgeAttributeEnum.ALERT_COUNT_IMMEDIATE.getKey()}),
            new MetricKey(new String[] {GeneratedMetricConstants.BADGE_GROUP_KEY, BadgeAttributeEnum.ALERT_COUNT_WARNING.getKey()}),
            new MetricKey(new String[] {GeneratedMetricConstants.BADGE_GROUP_KEY, BadgeAttributeEnum.ALERT_COUNT_INFO.getKey()}) };

    private final ResourceCache resourceCahce;
    private final int[] attrKeyIds;
    private final int[] alertCounts;
    private long timestamp;
    
    public BadgeAlertCount(ResourceCache resourceCahce) {
        this.resourceCahce = resourceCahce;
        attrKeyIds = new int[METRIC_KEYS.length];
        alertCounts = new int[METRIC_KEYS.length];
        timestamp = 0;
    }

    /**
     * Copies the counts and the timestamp from another instance under that instance's lock. The
     * attribute ids are not copied; the assertion expects them to match already.
     */
    public void init(BadgeAlertCount obj) {
        assert(obj != null);
        synchronized (obj) {
            for (int i = 0; i < attrKeyIds.length; i++) {
                assert(attrKeyIds[i] == obj.attrKeyIds[i]);
                alertCounts[i] = obj.alertCounts[i];
            }
            timestamp = obj.timestamp;
        }
    }

    /**
     * A null cache is ignored. A matching metric key overwrites the slot's id even if it is
     * already set.
     */
    public synchronized void attributeCacheLoaded(AttributeCache attributeCache) {
        if (attributeCache != null) {
            MetricKey metricKey = attributeCache.getMetricKey();
            for (int i = 0; i < METRIC_KEYS.length; i++) {
                if (METRIC_KEYS[i].equals(metricKey)) {
                    attrKeyIds[i] = attributeCache.getAttributeId();
                }
            }
        }
    }
    
    /**
     * Fills a slot only while it is still 0. Out-of-range indexes are ignored.
     */
    public synchronized void initializeAttribute(int index, int attrKeyId) {
        if (0 <= index && index < attrKeyIds.length && attrKeyIds[index] == 0) {
            attrKeyIds[index] = attrKeyId;
        }
    }
    
    public synchronized void updateTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * Sorted and free of duplicates, with unresolved zeros omitted.
     */
    public synchronized Set<Integer> getBadgeAlertCountAttributeIds() {
        Set<Integer> result = new TreeSet<Integer>();
        for (int i = 0; i < METRIC_KEYS.length; i++) {
            if (attrKeyIds[i] != 0)
                result.add(attrKeyIds[i]);
        }
        return result;
    }
    
    /**
     * Adds this object's counts into the caller's array, which needs at least four slots. Totals
     * {1,0,2,0} plus counts {3,1,0,0} give {4,1,2,0}.
     */
    public synchronized void getChildBadgeAlertCounts(int[] attrValues) {
        attrValues[ALERT_COUNT_CRITICAL]  += alertCounts[ALERT_COUNT_CRITICAL];
        attrValues[ALERT_COUNT_IMMEDIATE] += alertCounts[ALERT_COUNT_IMMEDIATE];
        attrValues[ALERT_COUNT_WARNING]   += alertCounts[ALERT_COUNT_WARNING];
        attrValues[ALERT_COUNT_INFO]      += alertCounts[ALERT_COUNT_INFO];
    }
    
    public synchronized void incrementAlertCountMetrics(int alertCountCritical, int alertCountImmediate, int alertCountWarning, int alertCountInfo) {
        alertCounts[ALERT_COUNT_CRITICAL]  += alertCountCritical;
        alertCounts[ALERT_COUNT_IMMEDIATE] += alertCountImmediate;
        alertCounts[ALERT_COUNT_WARNING]   += alertCountWarning;
        alertCounts[ALERT_COUNT_INFO]      += alertCountInfo;
    }
    
    public synchronized void resetAlertCountMetrics() {
        alertCounts[ALERT_COUNT_CRITICAL]  = 0;
        alertCounts[ALERT_COUNT_IMMEDIATE] = 0;
        alertCounts[ALERT_COUNT_WARNING]   = 0;
        alertCounts[ALERT_COUNT_INFO]      = 0;
    }
    
    /**
     * Replaces all four counts. The assertion expects an array of exactly four values.
     */
    public synchronized void updateAlertCountMetrics(int[] attrValues) {
        assert(alertCounts.length == attrValues.length);
        for (int i = 0; i < alertCounts.length; i++) {
            alertCounts[i] = attrValues[i];
        }
    }
    
    /**
     * The first pass counts the resolved ids to size the arrays, and returns null when none are
     * resolved. All observations share the single stored timestamp. With ids {11,0,13,0}, two
     * observations are built, for slots 0 and 2 in that order.
     */
    public synchronized Observations getBadgeAlertCountObservations() {
        int count = 0;
        for (int i = 0; i < METRIC_KEYS.length; i++) {
            if (attrKeyIds[i] != 0)
                count++;
        }
        if (count == 0)
            return null;
        
        int resId = resourceCahce.getResourceId();
        long[] attrIds = new long[count];
        long[] timestamps = new long[count];
        double[] values = new double[count];
        int next = 0;
        for (int i = 0; i < METRIC_KEYS.length; i++) {
            if (attrKeyIds[i] != 0) {
                attrIds[next] = CommonUtils.convertToMetricId(resId, attrKeyIds[i]);
                timestamps[next] = timestamp;
                values[next++] = alertCounts[i];
            }
        }
        return new Observations(attrIds, timestamps, values);
    }

    /**
     * Returns the live array without locking, so writes through it change this object's counts.
     */
    public int[] getAlertCounts() {
        return alertCounts;
    }
}
