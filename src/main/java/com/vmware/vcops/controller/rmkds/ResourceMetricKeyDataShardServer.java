package com.vmware.vcops.controller.rmkds;

/**
 * The resource metric key data service of this shard.
 */
public class ResourceMetricKeyDataShardServer implements IResourceMetricKeyDataShardService {
}
