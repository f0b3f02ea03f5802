package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.dt.DTMetricInfo;
import com.galvarex.alive.common.dt.DTSubtype;
import com.galvarex.alive.common.dt.DTType;
import com.galvarex.alive.common.dt.plugins.PluginLocalizedNames;
import com.vmware.vcops.platform.api.model.common.result.GenericResult;
import com.vmware.vcops.platform.common.InitParam;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wraps controller and analytics client calls. Failures are logged, never thrown, so callers must
 * cope with null or partial results.
 */
public class ThresholdDistributorServer {
	private static final Logger logger = Logger.getLogger(ThresholdDistributorServer.class);

	private final InitParam initParam;

	public ThresholdDistributorServer(final InitParam initParam) {
		// Fails at construction so later calls can dereference initParam without checks.
		if (initParam == null) {
			throw new IllegalArgumentException("InitParam cannot be null");
		}
		this.initParam = initParam;
	}

	/**
	 * Retrieves the set of DT enabled resource ids.
	 * @param monitored - passed on to the controller query.
	 * @return - the resource ids, or whatever the failed result holds
	 */
	public Set<Integer> getDTEnabledResources(boolean monitored) {
		GenericResult<Set<Integer>> result = initParam.controllerClient.getDTEnabledResources(monitored);
		// A failure is only logged; execution continues and returns whatever value the result
		// holds.
		if (result.anyFailure()) {
			// Just log the error. Not able to do anything now
			logger.error(result.formatErrorMessage("Failed to getDTEnabledResources: "));
		}
		// May be null after a failure; this method passes it to the caller unchanged.
		Set<Integer> dtEnabledResources = result.getValue();
		return dtEnabledResources;
	}


	/**
	 * Retrieves a set of resourceIds and its associated metric IDs, along with the metric infos, that should be processed by DT.
	 * @param resourceIds - Set of resource ids to query.
	 * @param isHealthMetricsDisabled - Indicates whether health metrics are disabled
	 * @return - Mappings of resource ID to DT enabled metric infos
	 */
	public Map<Integer, Map<Long, DTMetricInfo>> getDTEnabledMetricIdsByResources(Set<Integer> resourceIds, boolean isHealthMetricsDisabled) {
		GenericResult<Map<Integer, Map<Long, DTMetricInfo>>> result = initParam.analyticsClient.getDTEnabledMetricIdsByResources(resourceIds, isHealthMetricsDisabled);
		if (result.anyFailure()) {
			logger.error(result.formatErrorMessage("Failed to getDTEnabledMetricIdsByResources: "));
		}
		// Not null-checked; a failed query can hand the caller null.
		Map<Integer, Map<Long, DTMetricInfo>> dtEnabledMetricIdsByResource = result.getValue();
		return dtEnabledMetricIdsByResource;
	}

	/**
	 * Retrieves the plugin id for the given plugin from the controller.
	 * 
	 * @return the plugin id, or -1 if none was returned.
	 */
	public Integer getPluginID(String key, DTType type, DTSubtype subtype, PluginLocalizedNames localizedNames) {
		GenericResult<Integer> result = initParam.controllerClient.getPluginID(key, type, subtype, localizedNames);
		if (result.anyFailure()) {
			// Just log the error.
			logger.error(result.formatErrorMessage("Failed to get plugin id: "));
		}
		Integer value = result.getValue();
		// Null, including after a failed call, becomes -1, so callers always get a non-null
		// Integer.
		return (value != null ? value : -1);
	}
}
