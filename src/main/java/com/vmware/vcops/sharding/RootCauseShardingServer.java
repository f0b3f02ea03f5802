/*
 * Serves root-cause data-service calls for a shard and trims fetchByIdSet results so that an item
 * is kept only when this node is the best responder for that item's resource. The result's type is
 * judged by its first element. Lists of AlarmData or RootCauseData are filtered in place; anything
 * else, including null or an empty list, is logged and returned unchanged. Each filter asks the
 * Gemfire function executor once for each distinct resource internal id.
 */
package com.vmware.vcops.sharding;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.common.sharding.ShardingGemfireFunctionExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RootCauseShardingServer extends DataServiceShardingDelegator<IRootCauseDataService> {
	private final static Logger logger = Logger.getLogger(AlarmShardingServer.class);

	public RootCauseShardingServer() {
		// Only the results of fetchByIdSet go through filterResult.
		super(new HashSet<String>(Arrays.asList("fetchByIdSet")));
	}

	private ShardingGemfireFunctionExecutor sharding = ShardingGemfireFunctionExecutor.getGemfireFunctionExecutor();

	@Override
	protected SpringService.Beans.DataService getDataService() {
		return SpringService.Beans.DataService.ROOT_CAUSE;
	}

	// Chooses the filter by the type of the first list element.
	@SuppressWarnings("unchecked")
	@Override
	protected Object filterResult(Object data) throws Exception {
		if (data instanceof List<?>) {
			List< ? > peek = (List< ? >) data;
			if (peek != null && !peek.isEmpty() && peek.get(0) instanceof AlarmData) {
				return filterAlarmListResult((List<AlarmData>) data);
			} else if (peek != null && !peek.isEmpty() && peek.get(0) instanceof RootCauseData) {
				return filterRootCauseListResult((List<RootCauseData>) data);
			}
		}
		// Empty lists and lists of other element types also reach this warning, not only values
		// that are not lists.
		logger.warn("could not filter requested data");
		return data;
	}

	protected List<RootCauseData> filterRootCauseListResult(List<RootCauseData> data) throws Exception {
		// The first pass caches one best-responder answer per resource id, so repeated ids cost
		// only one executor call; for example, ids 7, 7, 9 give two calls.
		Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();
		for (RootCauseData datum : data) {
			Integer resourceId = datum.getResourceID().getInternalId();
			if (isBestResponder.containsKey(resourceId)) {
				continue;
			}
			Boolean isBest = sharding.isBestResponder(resourceId);
			isBestResponder.put(resourceId, isBest);
		}

		// The second pass removes, through the iterator, each datum whose resource this node is
		// not best responder for. The list is therefore changed in place and must be modifiable,
		// and the same list is returned.
		Iterator<RootCauseData> iter = data.iterator();
		while (iter.hasNext()) {
			RootCauseData datum = iter.next();
			if (!isBestResponder.get(datum.getResourceID().getInternalId())) {
				iter.remove();
				logger.debug("suppressing datum=" + datum);
			}
		}
		return data;
	}

	protected List<AlarmData> filterAlarmListResult(List<AlarmData> data) throws Exception {
		// This is the same two-pass filter as for root-cause data, keyed by the AlarmData resource
		// internal id.
		Map<Integer, Boolean> isBestResponder = new HashMap<Integer, Boolean>();
		for (AlarmData datum : data) {
			Integer resourceId = datum.getResourceId().getInternalId();
			if (isBestResponder.containsKey(resourceId)) {
				continue;
			}
			Boolean isBest = sharding.isBestResponder(resourceId);
			isBestResponder.put(resourceId, isBest);
		}

		Iterator<AlarmData> iter = data.iterator();
		while (iter.hasNext()) {
			AlarmData datum = iter.next();
			if (!isBestResponder.get(datum.getResourceId().getInternalId())) {
				iter.remove();
				logger.debug("suppressing datum=" + datum);
			}
		}
		return data;
	}
}
