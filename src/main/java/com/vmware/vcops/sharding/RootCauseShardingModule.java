/*
 * Sets up root-cause data sharding inside the embedded sharding framework. init builds the proxied
 * root-cause shard server and its support server, and lateInit later looks up the root-cause data
 * service bean and the root-cause sharding client. The module reports that it supports neither
 * synchronization nor rebalancing.
 */
package com.vmware.vcops.sharding;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.EmbeddedShardingClient;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardServerInterface;
import com.vmware.statsplatform.persistence.sharding.RootCauseShardingSupportServer;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import org.apache.geode.cache.Cache;

public class RootCauseShardingModule extends EmbeddedShardingModule {

	@Override
	public String getModuleName() {
		// Adding the shard instance name as a suffix gives each shard instance its own module
		// name.
		return "rootCause" + PlatformEnvironment.getShardInstanceName();
	}

	public boolean supportsSynchronization() {
		return false;
	}

	public boolean supportsRebalance() {
		return false;
	}

	public void init(Cache cache, String shardInstanceName) {
		// This cast succeeds only if RootCauseShardServerInterface or IShardingServer is an
		// EmbeddedShardServerInterface, because those are the only interfaces the proxy
		// implements.
		server = (EmbeddedShardServerInterface) ShardingDelegator.createDelegate(new RootCauseShardingServer(),
		    RootCauseShardServerInterface.class, IShardingServer.class);
		supportServer = new RootCauseShardingSupportServer();
	}

	@Override
	public void lateInit() {
		// Once the field is set, the outer check skips the lock; the inner check stops a second
		// thread that waited on the lock from fetching the bean again.
		if (service == null) {
			synchronized (this) {
				if (service == null) {
					service = (IRootCauseDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ROOT_CAUSE);
				}
			}
		}

		// The same locking pattern guards the sharding client, which comes from the analytics main
		// instance rather than from Spring.
		if (shardingClient == null) {
			synchronized (this) {
				if (shardingClient == null) {
					shardingClient = (EmbeddedShardingClient) AnalyticsMain.analytics.getRootCauseShardingClient();
				}
			}
		}
	}
}
