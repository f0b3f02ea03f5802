package com.vmware.statsplatform.persistence.resource;

import com.galvarex.alive.common.util.CommonConstants.ResourceStateEnum;

import java.io.Serializable;

/**
 * What a resource row keeps of one adapter instance that monitors it: the resource's state there.
 */
public class AdapterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ResourceStateEnum state;

    public AdapterInfo(ResourceStateEnum state) {
        this.state = state;
    }

    public ResourceStateEnum getState() {
        return state;
    }
}
