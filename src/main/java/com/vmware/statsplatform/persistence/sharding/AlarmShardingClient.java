package com.vmware.statsplatform.persistence.sharding;

public class AlarmShardingClient {
}
