/*
 * Holds the single query service of this shard, created when the class loads, with no state.
 */
package com.vmware.vcops.controller.query;

/**
 * The query service of this shard.
 */
public final class QueryShardService implements IQueryShardService {

    private static final QueryShardService instance = new QueryShardService();

    private QueryShardService() {
    }

    public static QueryShardService getInstance() {
        return instance;
    }
}
