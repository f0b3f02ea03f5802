package com.vmware.vcops.analytics.statsprovider.impl;

import com.vmware.vcops.platform.api.model.common.result.Resources;

/**
 * A structure of two resource objects from two different adapters.
 *
 */
public class ResourcePair {

    /**
     * Both fields are public and stay null until assigned.
     */
    public Resources.Resource vcAdapterResource;
    public Resources.Resource pythonAdapterResource;
}
