/*
 * Fetches, for one resource, the latest value each given attribute had within a time window and
 * returns it keyed by attribute id. retrieve passes the ids to the FSDB accessor through
 * getAttributeLastValues, which logs and rethrows failures. convert then copies each FSDB
 * time-value pair into the platform's TimeValue type.
 */
package com.vmware.vcops.fsdb.dataretriever;

import com.galvarex.alive.FSDB.AttributeLastValueReturnMap;
import com.galvarex.alive.FSDB.FSDBException;
import com.galvarex.alive.common.util.CommonUtils;
import com.vmware.vcops.fsdb.FsdbMain;
import com.vmware.vcops.fsdb.dataretriever.FsdbDataRetriever.Retrieval;
import com.vmware.vcops.platform.api.model.common.result.ResourceAttributeLastValueResult.TimeValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;

public class LastDataPointRetrieval implements Retrieval<Map<Integer, TimeValue>> {
    private static final Logger logger = Logger.getLogger(LastDataPointRetrieval.class.getName());

    public final int resourceId;
    public final Collection<Integer> attrIds;
    public final long startTime;
    public final long endTime;

    public LastDataPointRetrieval(int resourceId, Collection<Integer> attrIdList, long startTime, long endTime) {
        this.resourceId = resourceId;
        this.attrIds = attrIdList;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public Map<Integer, TimeValue> retrieve() throws FSDBException {
        // A null or empty id collection returns an immutable empty map without touching the FSDB,
        // so callers must not add to the result in that case.
        if (attrIds == null || attrIds.isEmpty()) {
            return Collections.emptyMap();
        }

        int[] regAttrId = CommonUtils.convertFromIntegerCollectionToArray(attrIds);
        AttributeLastValueReturnMap regAlvrm = getAttributeLastValues(resourceId, regAttrId, startTime, endTime);
        return convert(regAlvrm);
    }

    private Map<Integer, TimeValue> convert(AttributeLastValueReturnMap regAlvrm) {
        // A null map from the accessor yields an empty, modifiable map; otherwise the capacity is
        // presized to the source size.
        Map<Integer, TimeValue> result = new HashMap<Integer, TimeValue>(regAlvrm != null ? regAlvrm.size() : 0);

        if (regAlvrm != null) {
            for (Entry<Integer, com.galvarex.alive.FSDB.TimeValue> entry : regAlvrm.entrySet()) {
                com.galvarex.alive.FSDB.TimeValue fsdbTV = entry.getValue();
                result.put(entry.getKey(), new TimeValue(fsdbTV.timeStamp, fsdbTV.value));
            }
        }
        return result;
    }

    /**
     * Get the last values of the given attributes of the specified resource within time interval.
     *
     * @throws FSDBException if the FSDB access fails
     */
    private AttributeLastValueReturnMap getAttributeLastValues(int resourceID, int[] attrId, long startTime, long endTime)
            throws FSDBException {
        try {
            return FsdbMain.fsdb.getFsdbAccessor().getAttributeLastValues(resourceID, attrId, startTime, endTime);
        } catch (FSDBException e) {
            // The error is logged with the resource id here and the same exception is rethrown, so
            // callers still see the failure.
            logger.error("Failed to get attributes last values for resource by id: " + resourceID, e);
            throw e;
        }
    }
   
}
