/*
 * Delegate over the metric-violation data service. The constructor names fetchByIdSet to the base
 * delegator. filterResult trims any List result to the entries whose alerting resource this node
 * is the best responder for, and asks the function executor once per distinct resource id.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.IMetricViolationDataService;
import com.vmware.statsplatform.persistence.alert.MetricViolationData;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetricViolationShardingServer extends DataServiceShardingDelegator<IMetricViolationDataService> {
   private final static Logger logger = Logger.getLogger(AlarmShardingServer.class);

   public MetricViolationShardingServer() {
      // A one-element method-name set, held in a mutable HashSet.
      super(new HashSet<>(Arrays.asList("fetchByIdSet")));
   }

   /**
    * Taken once per server instance and used for the best-responder checks.
    */
   private ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

   @Override
   protected SpringService.Beans.DataService getDataService() {
      // Tells the base delegator which Spring data service bean to use as the target.
      return SpringService.Beans.DataService.METRIC_VIOLATION;
   }

   @Override
   protected Object filterResult(Object data) throws Exception {
      // Any result that is not a List is returned unfiltered, with a warning.
      if (data instanceof List) {
         return filterListResult((List<MetricViolationData>) data);
      } else {
         logger.warn("could not filter requested data");
         return data;
      }
   }
   /**
    * Changes the given list in place and returns it, so the list must allow removal through its
    * iterator. For example, for entries with resource ids [5, 5, 9], where 5 is best-responder and
    * 9 is not, the executor is asked twice and the two id-5 entries remain.
    */
   protected List<MetricViolationData> filterListResult(List<MetricViolationData> data) throws Exception {
      //evaluate each distinct alert resourceId
      Map<Integer, Boolean> isBestResponder = new HashMap<>();
      for (MetricViolationData datum : data) {
         Integer resourceId = datum.getAlertingResourceID().getInternalId();
         // Skips ids already checked, so each resource costs one executor call however many
         // entries it has.
         if(isBestResponder.containsKey(resourceId)){
            continue;
         }
         Boolean isBest = sharding.isBestResponder(resourceId);
         isBestResponder.put(resourceId, isBest);
      }
      
      //now filter data
      Iterator<MetricViolationData> iter = data.iterator();
      while(iter.hasNext()) {
         MetricViolationData datum = iter.next();
         // The first pass put every id in the map, so this lookup finds a value; entries mapped to
         // false are removed.
         if(!isBestResponder.get(datum.getAlertingResourceID().getInternalId())){
            iter.remove();
            logger.debug("suppressing datum="+datum);
         }
      }
      return data;
   }
}
