package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * A context in which an action may run, with its automation policy (e.g. "none").
 */
public class ActionContextParam implements Serializable {

    private static final long serialVersionUID = -809914318425360557L;

    private final String automationPolicy;

    public ActionContextParam(String automationPolicy) {
        this.automationPolicy = automationPolicy;
    }

    public String getAutomationPolicy() {
        return automationPolicy;
    }
}
