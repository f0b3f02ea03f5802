package com.galvarex.alive.controller;

import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.controller.ActionChangeParam;
import com.vmware.vcops.platform.common.controller.ResourceChangeParam;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Hands resource, action and policy changes to the controller listeners: the controller plugins
 * that implement {@link ControllerListener}. A failing listener is logged and the others still
 * hear of the change.
 */
public class ControllerListenerEventManager {

    private static final Logger logger = Logger.getLogger(ControllerListenerEventManager.class);

    /**
     * What a controller plugin implements to hear of changes.
     */
    public interface ControllerListener {
        void onResourceChange(String executionId, ResourceChangeParam change);

        void onActionChange(String executionId, ActionChangeParam change);

        /**
         * @param changes the changed policy elements per resource kind; null when the policy
         *            assignment of the resources changed
         */
        void onPolicyChange(Set<Integer> resourceIds, Map<PolicyElementType, Set<ResourceKindKey>> changes);
    }

    private final CopyOnWriteArrayList<ControllerListener> listeners = new CopyOnWriteArrayList<ControllerListener>();

    void addListener(ControllerListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void onPolicyChange(Set<Integer> resourceIds, Map<PolicyElementType, Set<ResourceKindKey>> changes) {
        for (ControllerListener listener : listeners) {
            try {
                listener.onPolicyChange(resourceIds, changes);
            } catch (Exception e) {
                logger.error("Controller listener " + listener.getClass().getName() + " failed on policy change", e);
            }
        }
    }

    void onResourceChange(String executionId, ResourceChangeParam change) {
        for (ControllerListener listener : listeners) {
            try {
                listener.onResourceChange(executionId, change);
            } catch (Exception e) {
                logger.error("Controller listener " + listener.getClass().getName() + " failed on resource change "
                        + executionId, e);
            }
        }
    }

    void onActionChange(String executionId, ActionChangeParam change) {
        for (ControllerListener listener : listeners) {
            try {
                listener.onActionChange(executionId, change);
            } catch (Exception e) {
                logger.error("Controller listener " + listener.getClass().getName() + " failed on action change "
                        + executionId, e);
            }
        }
    }
}
