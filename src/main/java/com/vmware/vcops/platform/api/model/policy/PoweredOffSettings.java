package com.vmware.vcops.platform.api.model.policy;

/** Powered-off resources count as reclaimable. */
public class PoweredOffSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;
}
