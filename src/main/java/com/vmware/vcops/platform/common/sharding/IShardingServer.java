package com.vmware.vcops.platform.common.sharding;

/**
 * The server of a sharding module: the object that serves the module's remote calls on the shard
 * that owns a resource. The sharding manager registers it with the function handler.
 */
public interface IShardingServer {
}
