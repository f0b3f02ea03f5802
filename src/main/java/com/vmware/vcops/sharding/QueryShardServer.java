/*
 * Delegate that exposes the singleton QueryShardService as IQueryShardServer and IShardingServer,
 * with an empty method-name set and results passed through unchanged.
 */
package com.vmware.vcops.sharding;

import com.vmware.vcops.controller.query.IQueryShardServer;
import com.vmware.vcops.controller.query.IQueryShardService;
import com.vmware.vcops.controller.query.QueryShardService;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.HashSet;

public class QueryShardServer extends ShardingDelegator<IQueryShardService> {
   private QueryShardServer() {
      // An empty method-name set is given to the base delegator.
      super(new HashSet<>());
   }

   @Override
   protected Object filterResult(Object data) throws Exception {
      return data;
   }

   @Override
   public IQueryShardService getTarget() {
      // Resolved again on each call from the service's own singleton accessor; nothing is cached
      // here.
      return QueryShardService.getInstance();
   }
   
   public static IQueryShardServer createInstance() {
      return createDelegate(new QueryShardServer(), IQueryShardServer.class, IShardingServer.class);
   }
}
