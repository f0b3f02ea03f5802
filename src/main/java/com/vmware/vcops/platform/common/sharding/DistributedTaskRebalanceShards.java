package com.vmware.vcops.platform.common.sharding;

import org.apache.log4j.Logger;

import com.vmware.vcops.platform.distributedtask.DistributedTask;

/**
 * Balances the resources over the shards: once after a given scheme, or, in enforcer mode, over
 * and over (every {@link #ENFORCER_PERIOD} ms) with the scheme of the moment, which also places
 * the new resources, until the executor stops or hands the task to another member.
 */
public class DistributedTaskRebalanceShards extends DistributedTask {

    private static final long serialVersionUID = -1580137702459513082L;
    private static final Logger logger = Logger.getLogger(DistributedTaskRebalanceShards.class);

    private static final long ENFORCER_PERIOD = 60000L;

    private final boolean enforcerMode;
    private final ShardBalancingScheme scheme;

    public DistributedTaskRebalanceShards(boolean enforcerMode) {
        super(DistributedTaskRebalanceShards.class.getSimpleName());
        this.enforcerMode = enforcerMode;
        this.scheme = null;
    }

    /** A given scheme runs under a name of its own, beside the enforcer that never ends. */
    DistributedTaskRebalanceShards(ShardBalancingScheme scheme) {
        super(DistributedTaskRebalanceShards.class.getSimpleName() + "-manual");
        this.enforcerMode = false;
        this.scheme = scheme;
    }

    @Override
    protected void run() {
        do {
            ShardingManager manager = ShardingManager.getShardingManager();
            if (manager == null) {
                logger.warn("No shard runs in this member, shards are not balanced");
            } else {
                ShardBalancingScheme current = scheme != null ? scheme : manager.getShardBalancingScheme();
                if (!current.getMoves().isEmpty()) {
                    logger.info("Rebalancing shards: " + current);
                    manager.applyScheme(current);
                }
            }
        } while (enforcerMode && waitForAnyEvent(ENFORCER_PERIOD) == -1);
    }
}
