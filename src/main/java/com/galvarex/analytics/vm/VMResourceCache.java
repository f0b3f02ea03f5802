/*
 * Resource cache for VM-family kinds that adds three things to the badge cache: a resource-kind
 * enum resolved once per instance, a children set for health aggregation adjusted by Datastore
 * relatives according to that kind, and default compliance badge scores supplied by a helper built
 * lazily on first use. Serialization of the instance runs while holding its own monitor, and I/O
 * failures are only logged.
 */
package com.galvarex.analytics.vm;

import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.galvarex.analytics.dataobject.ResourceCacheParam;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class VMResourceCache extends BadgeResourceCache {
    private static final Logger logger = Logger.getLogger(VMResourceCache.class);
    private static final long serialVersionUID = 1L;

    /**
     * Resolved once per instance from the inherited resourceKindKey, and used to choose how
     * Datastore relatives are treated.
     */
    private final VMConstants.ResourceKindEnum resourceKindEnum = VMConstants.ResourceKindEnum.fromResourceKind(resourceKindKey.resourceKind);
    /**
     * Transient and volatile, so after deserialization it is null until getComplianceScoreCache
     * rebuilds it.
     */
    private transient volatile ComplianceScoreCache complianceScoreCache;

    /**
     * IOException is logged rather than rethrown, so a failed write does not reach the caller as
     * an exception.
     */
    private void writeObject(ObjectOutputStream out) {
        // make sure that no modifications may occur while copying.
        synchronized (this) {
            try {
                out.defaultWriteObject();
            } catch (IOException e) {
                String errMessage = "Exception during VMResourceCache serialization: ";
                logger.error(errMessage + ExceptionUtils.getMessage(e), e);
            }
        }
    }

    private void readObject(ObjectInputStream in) {
        // make sure that no modifications may occur while copying.
        synchronized (this) {
            try {
                in.defaultReadObject();
            } catch (IOException | ClassNotFoundException e) {
                String errMessage = "Exception during VMResourceCache deserialization: ";
                logger.error(errMessage + ExceptionUtils.getMessage(e), e);
            }
        }
    }

    public VMResourceCache(ResourceCacheParam param) {
        super(param);
    }

    /**
     * Returns null when there are no children; otherwise returns a new set, so the shared children
     * set is not modified. Clusters and data centers gain the Datastore relatives found with depth
     * argument 2, VMs and ESX hosts lose those found with 1, and other kinds get a plain copy.
     */
    @Override
    public Set<UUID> getChildrenUuidsForHealthAttributes() {
        Set<UUID> result = null;
        Set<UUID> childrenSet = getChildrenUuids();
        if (childrenSet != null) {
            result = new HashSet<>(childrenSet);
            // For DRS Cluster and DataCenter, we add the Datastore children just for health aggregation.
            // For VM and ESX, we remove the Datastore from the children for health aggregation.
            Set<UUID> dataStoreChildren = null;
            ResourceKindKey datastoreRKK = new ResourceKindKey("VMWARE", "Datastore");
            RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
            if (VMConstants.ResourceKindEnum.CLUSTER == resourceKindEnum
                    || VMConstants.ResourceKindEnum.DATA_CENTER == resourceKindEnum) {
                dataStoreChildren = relationshipCache.findResourceRelatives(resourceUuid, datastoreRKK, false, 2);
                if (dataStoreChildren != null) {
                    result.addAll(dataStoreChildren);
                }
            } else if (VMConstants.ResourceKindEnum.VM == resourceKindEnum
                    || VMConstants.ResourceKindEnum.ESX == resourceKindEnum) {
                dataStoreChildren = relationshipCache.findResourceRelatives(resourceUuid, datastoreRKK, false, 1);
                if (dataStoreChildren != null) {
                    result.removeAll(dataStoreChildren);
                }
            }

        }
        return result;
    }

    public VMConstants.ResourceKindEnum getResourceKindEnum() {
        return resourceKindEnum;
    }

    @Override
    protected Observations handleComplianceBadgeScore(Observations observations, long timestamp) {
        return getComplianceScoreCache().appendDefaultComplianceScores(observations, timestamp);
    }

    /**
     * Double-checked creation: the volatile field lets the unlocked null check see a fully built
     * helper, and the inner check stops two threads from each creating one.
     */
    private ComplianceScoreCache getComplianceScoreCache() {
        if (complianceScoreCache == null) {
            synchronized (this) {
                if (complianceScoreCache == null) {
                    complianceScoreCache = new ComplianceScoreCache(this);
                }
            }
        }
        return complianceScoreCache;
    }

}
