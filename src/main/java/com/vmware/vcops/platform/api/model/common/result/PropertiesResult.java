package com.vmware.vcops.platform.api.model.common.result;

import com.galvarex.alive.common.dataobject.property.LduProperties;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration properties of the nodes, one LduProperties per node that answered.
 */
public class PropertiesResult extends PlatformResult {

    private static final long serialVersionUID = 1170851249903452016L;

    private final List<LduProperties> properties = new ArrayList<LduProperties>();

    public PropertiesResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public PropertiesResult(LduProperties lduProperties) {
        properties.add(lduProperties);
    }

    public List<LduProperties> getProperties() {
        return properties;
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof PropertiesResult) {
            properties.addAll(((PropertiesResult) other).properties);
        }
        super.merge(other);
    }
}
