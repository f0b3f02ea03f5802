package com.vmware.vcops.platform.metric.unit;

import java.io.Serializable;

/**
 * The unit of the metrics of a capacity container, as its definition names it.
 */
public class UnitDefinition implements Serializable {

    private static final long serialVersionUID = 8240355164829077190L;

    private final String key;

    public UnitDefinition(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }
}
