package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.vmware.vcops.platform.api.PlatformTracer;

/**
 * The configuration properties of the nodes, one LduProperties per node that answered.
 */
public class PropertiesResult extends InfosResult<LduProperties> {

    private static final long serialVersionUID = 1170851249903452016L;

    public PropertiesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public PropertiesResult(LduProperties lduProperties) {
        super(lduProperties);
    }
}
