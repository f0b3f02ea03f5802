package com.vmware.vcops.platform.common.sharding;

public class ShardBalancingScheme {
}
