/*
 * Contract for a serializable change that applies itself to the partitioned assignment cache and
 * returns a set of resource ids.
 */
package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;
import java.util.Set;

public interface ChangeEvent extends Serializable{
    public Set<Integer> process(AlertSymptomAssignmentPartitionedCache cache);
}
