package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * Criteria of a search for the actions of an action adapter, optionally only the one of a key.
 */
public class ActionSearchParam implements Serializable {

    private static final long serialVersionUID = -3713250811052247705L;

    private final String actionAdapterKey;

    private String actionKey;

    public ActionSearchParam(String actionAdapterKey) {
        this.actionAdapterKey = actionAdapterKey;
    }

    public String getActionAdapterKey() {
        return actionAdapterKey;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }
}
