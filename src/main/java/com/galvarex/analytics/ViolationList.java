/*
 * Holds a serializable snapshot of per-resource violation values with the time it was updated.
 * getTopN walks the array from the front, or from the back for descending order, and keeps entries
 * whose resource id is in a given set until topN of them are collected.
 */
package com.galvarex.analytics;

import com.vmware.statsplatform.persistence.ResourceViolationValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ViolationList implements Serializable{

	private static final long serialVersionUID = 3792745647364512140L;
	private ResourceViolationValue[] resourecViolations;
    private final long              updateTimestamp;

    public ViolationList(ResourceViolationValue[] resources, long updateTs) {
        resourecViolations = resources;
        updateTimestamp = updateTs;
    }

    public ResourceViolationValue[] getResources() {
        return resourecViolations;
    }

    /**
     * Array order is kept, so results are sorted only if the array is. A topN of 0 or less never
     * matches the incremented count, so all matching entries are returned. Example: ids [5,7,9],
     * set {5,9}, topN 1, descending gives [9].
     */
    List<ResourceViolationValue> getTopN(Set<Integer> fromResources, int topN, boolean ascending)
    {
        if (resourecViolations == null || resourecViolations.length == 0)
            return Collections.emptyList();

        int count = 0;
        List<ResourceViolationValue> result = new ArrayList<ResourceViolationValue>();

        if (ascending)
        {
            for (int i = 0; i < resourecViolations.length; ++i)
            {
                ResourceViolationValue res = resourecViolations[i];
                if (fromResources.contains(res.getResourceId()))
                {
                    result.add(res);
                    if (++count == topN)
                        break;
                }
            }
        }
        else
        {
            // walk the array from the end when descending order is requested
            for (int i = resourecViolations.length - 1; i >= 0; --i)
            {
                ResourceViolationValue res = resourecViolations[i];
                if (fromResources.contains(res.getResourceId()))
                {
                    result.add(res);
                    if (++count == topN)
                        break;
                }
            }
        }
        return result;
    }

    public long getUpdateTimestamp()
    {
        return updateTimestamp;
    }
}
