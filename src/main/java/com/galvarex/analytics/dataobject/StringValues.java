/*
 * Caches the mapping from integers to metric string values held by the controller client. init
 * bulk-loads every known pair through getMetricStringValues(0). On a miss, get fetches the single
 * value under a lock with a second check, so concurrent misses for one number make only one fetch
 * once a value has been stored. A failed fetch is logged, and any non-null value it still returns
 * is cached.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.InitParam;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StringValues implements Serializable {

    private static final long serialVersionUID = -1705051430975854586L;

    private static final Logger logger = Logger.getLogger(StringValues.class.getName());

    /**
     * Each single map call is synchronized. Multi-step sequences rely on the lock on this object
     * instead.
     */
    private final Map<Integer, String> stringValues = Collections.synchronizedMap(new HashMap<Integer, String>());

    public void init() {
        initAvailableStringValues();
    }

    /**
     * Returns null when the controller has no value. Such a miss is not remembered, so the next
     * call for the same number fetches again.
     */
    public String get(final Integer numberValue) {
        String strValue = null;
        if (stringValues.containsKey(numberValue)) {
            strValue = stringValues.get(numberValue);
        } else {
            strValue = loadExistingStrings(numberValue);
        }

        return strValue;
    }

    private void initAvailableStringValues() {
        final InitParam initParam = AnalyticsMain.analytics.getInitParam();
        final GenericResult<Map<Integer, String>> metricStringValuesResult = initParam.getControllerClient().getMetricStringValues(0);
        // A failure is only logged. A non-null map in the result is still merged, and a null map
        // leaves the cache as it was.
        if (metricStringValuesResult.anyFailure()) {
            logger.error("error retrieving metric string values: " + metricStringValuesResult.getErrorMessage());
        }
        final Map<Integer, String> stringValuesMap = metricStringValuesResult.getValue();
        if (stringValuesMap != null) {
            for (final Map.Entry<Integer, String> svEntry : stringValuesMap.entrySet()) {
                stringValues.put(svEntry.getKey(), svEntry.getValue());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Populated string values cache. Initial size is " + stringValues.size());
        }
    }

    private void getAvailableStringValue(final Integer numberValue) {
        final InitParam initParam = AnalyticsMain.analytics.getInitParam();
        final GenericResult<String> metricStringValuesResult = initParam.getControllerClient().getMetricStringValue(numberValue);
        if (metricStringValuesResult.anyFailure()) {
            logger.error("error retrieving metric string values: " + metricStringValuesResult.getErrorMessage());
        }
        final String stringValue = metricStringValuesResult.getValue();
        // Null results are never stored, which is why get treats containsKey as proof that a value
        // was fetched.
        if (stringValue != null) {
            stringValues.put(numberValue, stringValue);
            if (logger.isDebugEnabled()) {
                logger.debug("Added string value '" + stringValue + ". Cache size is " + stringValues.size());
            }
        }
    }

    private String loadExistingStrings(final Integer numberValue) {

        // The first check avoids taking the lock on a hit. The second check, inside the lock,
        // stops a thread that waited from fetching a value another thread has just stored.
        if (!stringValues.containsKey(numberValue)) {
            synchronized (this) {
                if (!stringValues.containsKey(numberValue)) {
                    getAvailableStringValue(numberValue);
                }
            }
        }

        return stringValues.get(numberValue);
    }

    protected int getCacheSize() {
        synchronized (this) {
            return stringValues.size();
        }
    }
}
