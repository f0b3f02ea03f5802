/*
 * Pairs an action key with the contexts the action may run in, each with its automation policy.
 * Both are set once and returned as given.
 */
package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;
import java.util.Collection;

/**
 * An action and the contexts in which it may run.
 */
public class ActionParam implements Serializable {

    private static final long serialVersionUID = 5236148812094350271L;

    private final String actionKey;

    /**
     * Stored and returned without copying, so a caller that changes this collection changes what
     * this object holds.
     */
    private final Collection<ActionContextParam> actionContextCollection;

    public ActionParam(String actionKey, Collection<ActionContextParam> actionContextCollection) {
        this.actionKey = actionKey;
        this.actionContextCollection = actionContextCollection;
    }

    public String getActionKey() {
        return actionKey;
    }

    public Collection<ActionContextParam> getActionContextCollection() {
        return actionContextCollection;
    }
}
