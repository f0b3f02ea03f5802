package com.vmware.vcops.platform.common.sharding;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plan that balances the resources over the shards: the resources to move, each with the
 * instance id of the shard it goes to.
 */
public class ShardBalancingScheme implements Serializable {

    private static final long serialVersionUID = -4402317561930457217L;

    private final Map<Integer, String> moves = new TreeMap<Integer, String>();

    public Map<Integer, String> getMoves() {
        return moves;
    }

    @Override
    public String toString() {
        return moves.size() + " moves " + moves;
    }
}
