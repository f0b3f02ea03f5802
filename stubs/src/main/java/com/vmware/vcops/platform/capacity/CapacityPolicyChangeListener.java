/*
 * STAND-IN for the capacity engine's policy change listener (bean "capacityCompPolicyChangeListener"
 * of the capacity Spring context, capacityAppContext.xml), which starts capacity computations on
 * demand when a policy changes. The capacity engine (stand-in) holds no capacity model, so no policy
 * change leads to a computation: this listener asks for no notification.
 */
package com.vmware.vcops.platform.capacity;

import com.vmware.vcops.analytics.policy.IPolicyCacheUpdateListener;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CapacityPolicyChangeListener implements IPolicyCacheUpdateListener {

    private static final Logger logger = Logger.getLogger(CapacityPolicyChangeListener.class);

    /** Null: no policy content update is wanted. */
    @Override
    public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter() {
        return null;
    }

    @Override
    public boolean monitorEffectiveGroupPolicy() {
        return false;
    }

    @Override
    public boolean monitorEffectiveResourcePolicyChange() {
        return false;
    }

    @Override
    public void policyCacheContentChanged(Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update, UUID updateId) {
        logger.debug("Policy update " + updateId + " ignored: no capacity model to compute");
    }

    @Override
    public void effectiveGroupPolicyChanged(boolean isDefaultPolicyChanged) {
        logger.debug("Effective group policy change ignored: no capacity model to compute");
    }

    @Override
    public void effectiveResourcePolicyChanged(Set<Integer> effectivePolicyUpdatedResources, UUID updateId) {
        logger.debug("Effective resource policy update " + updateId + " ignored: no capacity model to compute");
    }

    @Override
    public String getName() {
        return CapacityPolicyChangeListener.class.getSimpleName();
    }
}
