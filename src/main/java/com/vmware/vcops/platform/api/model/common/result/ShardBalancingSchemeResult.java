/*
 * Carries one ShardBalancingScheme set through setScheme, which is null until then. It does not
 * override merge, so merging goes only through the base class and never combines schemes.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.sharding.ShardBalancingScheme;

/**
 * The moves of resources between shards that would balance them.
 */
public class ShardBalancingSchemeResult extends PlatformResult {

    private static final long serialVersionUID = -5090455726110840093L;

    /**
     * Null until setScheme is called.
     */
    private ShardBalancingScheme scheme;

    public ShardBalancingScheme getScheme() {
        return scheme;
    }

    public void setScheme(ShardBalancingScheme scheme) {
        this.scheme = scheme;
    }
}
