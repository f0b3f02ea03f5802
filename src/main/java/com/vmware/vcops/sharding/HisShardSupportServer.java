/*
 * Exposes the historical shard-support data service through a dynamic delegate implementing
 * IHisShardSupportServer and IShardingServer. Results pass through unchanged, and the target bean
 * is looked up lazily.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.IHisShardSupportDataService;
import com.vmware.statsplatform.persistence.his.IHisShardSupportServer;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.HashSet;

public class HisShardSupportServer extends ShardingDelegator<IHisShardSupportDataService> {
   private HisShardSupportServer() {
      // An empty method-name set is given to the base delegator.
      super(new HashSet<>());
   }

   private IHisShardSupportDataService dataService = null;

   @Override
   protected Object filterResult(Object data) throws Exception {
      // Identity filter: every result is returned as received.
      return data;
   }

   @Override
   public IHisShardSupportDataService getTarget() {
      if(dataService == null) {
         // Uses the same HISTORICAL bean as HisShardServer, cast to the support interface, so that
         // bean must implement both.
         dataService =  (IHisShardSupportDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.HISTORICAL);
      }
      return dataService;
   }
   
   /**
    * The private constructor makes this the only way to create the delegate.
    */
   public static IHisShardSupportServer createInstance() {
      return createDelegate(new HisShardSupportServer(), IHisShardSupportServer.class, IShardingServer.class);
   }
}
