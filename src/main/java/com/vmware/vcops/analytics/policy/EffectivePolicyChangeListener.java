/*
 * Relays policy cache changes to the controller: for each changed policy it resolves the policy's
 * associated resources to integer ids and hands them, with the changed element types and resource
 * kinds, to the maintenance manager and, when present, the controller listener event manager.
 * Effective resource policy changes go to the same two targets with no element map, and effective
 * group policy changes start an effective policy computation. The filter it reports limits content
 * updates to metric, super metric and time elements. While debug logging is on, it also reports
 * how many content updates arrived per elapsed minute.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.controller.ControllerListenerEventManager;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class EffectivePolicyChangeListener implements IPolicyCacheUpdateListener
{
    private static final Logger logger = Logger.getLogger(EffectivePolicyChangeListener.class);
    /**
     * lastMsgTime and updateCount back the debug rate message and are touched only inside the
     * synchronized block.
     */
    private long lastMsgTime = 0;
    private long updateCount = 0;
    private final Map<PolicyElementType, Set<ResourceKindKey>> policyFilter;

    EffectivePolicyChangeListener()
    {
        policyFilter = new HashMap<>(3);
        Set<ResourceKindKey> allResourceKinds = Collections.emptySet();
        policyFilter.put(PolicyElementType.METRIC_ATTRIBUTE, allResourceKinds);
        policyFilter.put(PolicyElementType.SUPER_METRIC_ATTRIBUTE, allResourceKinds);
        policyFilter.put(PolicyElementType.TIME, allResourceKinds);
    }

    @Override
    public void policyCacheContentChanged(Map<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> update, UUID updateId)
    {
        // Null or empty updates return before counting, so they never appear in the debug rate
        // message.
        if (update == null || update.isEmpty())
        {
            return;
        }

        if (logger.isDebugEnabled())
        {
            synchronized (this)
            {
                updateCount++;
                // This counts whole minutes since the last message. On the first call lastMsgTime
                // is 0, so the duration is large and the timestamp is set without a message.
                // Later, with four calls within a minute and a fifth 70 seconds after the
                // timestamp, 70000 / 60000 = 1, so the message reports 5 updates (the count
                // includes the current call), and then the count restarts at 0.
                long duration = (System.currentTimeMillis() - lastMsgTime) / 60000;
                if (duration > 0)
                {
                    if (lastMsgTime != 0)
                    {
                        logger.debug("Policy content is updated during last " + duration + " minutes " + updateCount + " times.");
                    }
                    lastMsgTime = System.currentTimeMillis();
                    updateCount = 0;
                }
            }
        }

        for (Map.Entry<UUID, Map<PolicyElementType, Set<ResourceKindKey>>> entry : update.entrySet())
        {
            UUID policyId = entry.getKey();
            if (policyId == null)
            {
                // Should NEVER happen but just for extra safety.
                continue;
            }
            // resourceIds stays null when the policy has no associated resources, and that null
            // goes to both downstream calls; the HashSet collapses UUIDs that map to the same
            // integer id.
            Set<Integer> resourceIds = null;
            Set<UUID> resourceUUIDs = AnalyticsEngine.getPolicyAssociatedResources(policyId);
            if (resourceUUIDs != null && !resourceUUIDs.isEmpty())
            {
                resourceIds = new HashSet<>(resourceUUIDs.size());
                for (UUID resourceUuid : resourceUUIDs)
                {
                    Integer resourceId = AnalyticsEngine.getIntegerIdFromUUId(resourceUuid);
                    resourceIds.add(resourceId);
                }
            }
            Map<PolicyElementType, Set<ResourceKindKey>> updatedPeToRkMap = entry.getValue();

            // Inform the MaintenanceManager about the policy content change
            ControllerMain.controller.getMaintenanceManager().handlePolicyContentChange(policyId, updatedPeToRkMap, resourceIds);

            ControllerListenerEventManager controllerListenerEventManager = ControllerMain.controller.getControllerListenerEventManager();
            if (controllerListenerEventManager != null)
            {
                controllerListenerEventManager.onPolicyChange(resourceIds, updatedPeToRkMap);
            }
        }
    }

    @Override
    public Map<PolicyElementType, Set<ResourceKindKey>> getPolicyContentFilter()
    {
        // Metric, super metric and time policy elements, for all resource kinds.
        return policyFilter;
    }

    @Override
    public void effectiveGroupPolicyChanged(boolean isDefaultPolicyChanged)
    {
        EffectivePolicyManager effectivePolicyManager = AnalyticsEngine.getEffectivePolicyManager();
        if (effectivePolicyManager != null)
        {
            effectivePolicyManager.triggerEffectivePolicyComputation(isDefaultPolicyChanged);
        }
    }

    @Override
    public boolean monitorEffectiveGroupPolicy()
    {
        // Yes we care about effective group policy changes.
        return true;
    }

    @Override
    public String getName()
    {
        return EffectivePolicyChangeListener.class.getName();
    }

    @Override
    public boolean monitorEffectiveResourcePolicyChange()
    {
        // Yes we care about effective resource policy changes.
        return true;
    }

    @Override
    public void effectiveResourcePolicyChanged(Set<Integer> resourceIds, UUID updateId)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Policy assignment is changed for " + resourceIds.size() + " resources.");
        }

        // Inform the MaintenanceManager about the effective policy change
        ControllerMain.controller.getMaintenanceManager().handleEffectivePolicyChange(resourceIds);

        ControllerListenerEventManager controllerListenerEventManager = ControllerMain.controller.getControllerListenerEventManager();
        if (controllerListenerEventManager != null)
        {
            controllerListenerEventManager.onPolicyChange(resourceIds, null);
        }
    }
}
