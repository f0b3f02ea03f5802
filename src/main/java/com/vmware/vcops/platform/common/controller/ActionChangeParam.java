/*
 * Wraps one action id as a serializable value whose equality, hash code and text all come from
 * that id alone.
 */
package com.vmware.vcops.platform.common.controller;

import java.io.Serializable;

/**
 * A change of an action that is passed on to the controller listeners.
 */
public class ActionChangeParam implements Serializable {

    private static final long serialVersionUID = 1420769018306518543L;

    public final String actionId;

    public ActionChangeParam(String actionId) {
        this.actionId = actionId;
    }

    @Override
    public boolean equals(Object obj) {
        // Precondition: actionId must not be null, because equals and hashCode dereference it
        // without a check.
        return obj instanceof ActionChangeParam && actionId.equals(((ActionChangeParam) obj).actionId);
    }

    @Override
    public int hashCode() {
        return actionId.hashCode();
    }

    @Override
    public String toString() {
        return "ActionChangeParam[" + actionId + "]";
    }
}
