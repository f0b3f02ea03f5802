/*
 * Names an action and the resources it is to run on, by UUID. Both are set once in the constructor
 * and exposed through getters.
 */
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * An action of an adapter kind to run on context resources.
 */
public class ActionableAdapterKindParam implements Serializable {

    private static final long serialVersionUID = -5301432281407744163L;

    private final String actionKey;

    /**
     * Kept as the caller's list, not copied, so its order and any duplicate UUIDs stay as given.
     */
    private final List<UUID> contextResourceUuids;

    public ActionableAdapterKindParam(String actionKey, List<UUID> contextResourceUuids) {
        this.actionKey = actionKey;
        this.contextResourceUuids = contextResourceUuids;
    }

    public String getActionKey() {
        return actionKey;
    }

    public List<UUID> getContextResourceUuids() {
        return contextResourceUuids;
    }
}
