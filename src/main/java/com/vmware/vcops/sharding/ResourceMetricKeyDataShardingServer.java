/*
 * Exposes a ResourceMetricKeyDataShardServer through a dynamic proxy that implements both
 * sharding-server interfaces, so every call runs through the ShardingDelegator handler, which
 * wraps the result; no method's result is filtered.
 */
package com.vmware.vcops.sharding;

import com.vmware.vcops.controller.rmkds.IResourceMetricKeyDataShardService;
import com.vmware.vcops.controller.rmkds.IResourceMetricKeyDataShardingServer;
import com.vmware.vcops.controller.rmkds.ResourceMetricKeyDataShardServer;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.HashSet;

public class ResourceMetricKeyDataShardingServer extends
    ShardingDelegator<IResourceMetricKeyDataShardService> {

  private ResourceMetricKeyDataShardingServer() {
    // With an empty filter set, the delegator never calls filterResult for any method.
    super(new HashSet<String>());
  }

  private IResourceMetricKeyDataShardService target = null;

  @Override
  protected Object filterResult(Object data) throws Exception {
    return data;
  }

  @Override
  public IResourceMetricKeyDataShardService getTarget() {
    // The target is created on the first call and reused after that.
    if (target == null) {
      target = new ResourceMetricKeyDataShardServer();
    }
    return target;
  }

  public static IResourceMetricKeyDataShardingServer createInstance() {
    // The returned proxy implements both interfaces, so it can be passed wherever either one is
    // expected.
    return createDelegate(
        new ResourceMetricKeyDataShardingServer(),
        IResourceMetricKeyDataShardingServer.class,
        IShardingServer.class
    );

  }


}
