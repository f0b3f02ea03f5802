/*
 * Serves the historical data service to other shards through a dynamic delegate that implements
 * both IHisShardServer and IShardingServer. The constructor gives the base delegator a single
 * method name, and filterResult wraps data in a Pair with this node's shard instance name so that
 * callers can tell which shard answered.
 */
package com.vmware.vcops.sharding;

import com.galvarex.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.his.IHisShardServer;
import com.vmware.statsplatform.persistence.his.IHistoricalDataService;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.sharding.IShardingServer;

import java.util.Collections;

public class HisShardServer extends ShardingDelegator<IHistoricalDataService> {
   private HisShardServer() {
      // A set holding one method name, passed to the base delegator.
      super(Collections.singleton("retrieveHistoricalResourceDescriptions"));
   }

   /**
    * Filled on the first getTarget call and reused after that.
    */
   private IHistoricalDataService dataService = null;

   @Override
   protected Object filterResult(Object data) throws Exception {
      // For example, data d on shard instance "s1" comes back as Pair("s1", d).
      return new Pair(PlatformEnvironment.getShardInstanceName(), data);
   }

   @Override
   public IHistoricalDataService getTarget() {
      if(dataService == null) {
         // The HISTORICAL data service bean is looked up from Spring only while the field is still
         // null.
         dataService =  (IHistoricalDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.HISTORICAL);
      }
      return dataService;
   }
   
   /**
    * The constructor is private, so this factory is the only way to get an instance, and the
    * result is typed as the shard server interface.
    */
   public static IHisShardServer createInstance() {
      return createDelegate(new HisShardServer(), IHisShardServer.class, IShardingServer.class);
   }
}
