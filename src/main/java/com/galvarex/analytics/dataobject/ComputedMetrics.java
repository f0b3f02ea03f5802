/*
 * Builds and runs the computed metrics of one resource, held in two lists (super metrics, then
 * computed metrics) that stay null rather than empty when there are none, so every reader checks
 * for null. resolveEntries parses every expression and records in the wrapper which resources each
 * referenced entry needs, per resource UUID. Aggregates stored through setComputedMetricsResult
 * are what getAggregatedMetrics serves while calculateComputedMetrics runs each metric with this
 * object as its callback. Without them, every lookup gets a fresh AggrMetric. The appended data
 * points are packed into one Observations batch.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMEntry;
import com.galvarex.alive.common.computedmetric.CMException;
import com.galvarex.alive.common.dataobject.Observations;
import com.vmware.vcops.analytics.api.model.param.ComputedAndSystemMetricsParamWrapper;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Class manages group of computed metrics for a single resource. It initializes and calculates all computed metrics 
 * and returns calculation data to Analytics module.
 * 
 * It also implements CMCallback interface to provide ComputedMetric with aggregated metric data.  
 */
public class ComputedMetrics implements CMCallback, Serializable {

	private static final long serialVersionUID = 1333996861933752223L;
	private final static Logger logger = Logger.getLogger(ComputedMetrics.class);

	protected final ResourceCache resourceCache;
	protected List<ComputedMetric> superMetrics;
	protected List<ComputedMetric> computedMetrics;
	/**
	 * Transient, so it is null after deserialization until set again; volatile, so a map set by
	 * one thread is seen by the thread running the calculation.
	 */
	private transient volatile Map<CMEntry, AggrMetric> aggregatedMetrics;

	/**
	 * Create ComputedMetrics collection. 
	 * 
	 * Each instance is tied with a particular resource. 
	 * 
	 * @param superMetricDefs 	each group of metrics can be null or empty
	 */
	public ComputedMetrics(ResourceCache resourceCache, 
			Collection<ComputedMetricDef> superMetricDefs, Collection<ComputedMetricDef> computedMetricDefs) {
		this.resourceCache = resourceCache;
		
		superMetrics = createComputedMetrics(superMetricDefs);
		computedMetrics = createComputedMetrics(computedMetricDefs);
		
		aggregatedMetrics = null;
	}
	
	/**
	 * Returns null, not an empty list, for null or empty input; the constructor relies on this to
	 * leave a group null.
	 */
	private List<ComputedMetric> createComputedMetrics(Collection<ComputedMetricDef> computedMetricDefs) {		
		List<ComputedMetric> result = null;
		if (computedMetricDefs != null && ! computedMetricDefs.isEmpty() ) {
			result = new ArrayList<ComputedMetric>(computedMetricDefs.size());
			for (ComputedMetricDef cmDef : computedMetricDefs) {
				ComputedMetric cm = newComputedMetric(cmDef);
				result.add(cm);
			}
		}
		return result;
	}
	
	/**
	 * Factory method to allow override 
	 */
	protected ComputedMetric newComputedMetric(ComputedMetricDef cmDef) {
		return new ComputedMetric(cmDef);
	}
	
	/**
	 * Replaces by key within the computed list only; super metrics are untouched. Example: list
	 * [A, B] and map {B', C} give [A, B', C]. A replacement starts with no cached metric id, last
	 * timestamp or parsed executor, so its first calculation binds and parses again. The addAll
	 * cannot receive null because the map was checked to be non-empty above.
	 */
	public void registerComputedMetrics(Map<MetricKey, ComputedMetricDef> cmsToRegister) {
		if (cmsToRegister == null || cmsToRegister.isEmpty()) {
			return;
		}
		if (computedMetrics != null && !computedMetrics.isEmpty()) {
			for(Iterator<ComputedMetric> cmIterator = computedMetrics.iterator(); cmIterator.hasNext();){
				ComputedMetric cm = cmIterator.next();
				if (cmsToRegister.containsKey(cm.getMetricKey())) {
					cmIterator.remove();
				}
			}
			computedMetrics.addAll(createComputedMetrics(cmsToRegister.values()));
		} else {
			// A null or emptied list is replaced by a freshly built one instead of being appended
			// to.
			computedMetrics = createComputedMetrics(cmsToRegister.values());
		}
	}

	/**
	 * Only the computed list is searched; removing every metric leaves an empty list, which the
	 * counts still report as 0.
	 */
	public void unregisterComputedMetrics(Set<MetricKey> cmKeys) {
		if (cmKeys == null || cmKeys.isEmpty() || computedMetrics == null || computedMetrics.isEmpty()) {
			return;
		}
		for(Iterator<ComputedMetric> cmIterator = computedMetrics.iterator(); cmIterator.hasNext();){
			ComputedMetric cm = cmIterator.next();
			if (cmKeys.contains(cm.getMetricKey())) {
				cmIterator.remove();
			}
		}
	}
	
	public void setComputedMetricsResult(Map<CMEntry, AggrMetric> computedMetricsResult) {
		this.aggregatedMetrics = computedMetricsResult;		
	}
	
	/**
	 * Calculate computed metric data and return it as Observations object ready to be send to resource
	 * @return null if there are no metrics or no data points were calculated.
	 */
	public Observations calculateComputedMetrics(long timestamp) {
	    // Example: 2 super and 3 computed metrics give 5, used as the starting capacity below. A
	    // point-array result can append more points than there are metrics, so the lists may grow
	    // past it.
	    final int computedMetricsSize = getSuperMetricsCount() + getComputedMetricsCount();
		if ( computedMetricsSize == 0 ) {
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Calculating " + computedMetricsSize + " computed metric(s) for resource " + resourceCache.getResourceName() + ", id=" + resourceCache.getResourceId()
					+ ", Uuid=" + resourceCache.getResourceUuid()
					+ ", container=" + (resourceCache.isContainerResource() ? "yes" : "no")
					+ ", interval=" + resourceCache.getMonitoringInterval() + " min.");
		}

		final ArrayList <Long> tempAttrIds = new ArrayList<Long>(computedMetricsSize);
		final ArrayList <Long> tempTimes = new ArrayList<Long>(computedMetricsSize);
		final ArrayList <Double> tempValues = new ArrayList<Double>(computedMetricsSize);

		// Calculate all computed metrics first:
		if (superMetrics != null) {
			// Super metrics run first, so their points come first in the arrays. A metric appends
			// nothing when its timestamp is unchanged or invalid, or when it fails.
			calculateComputedMetrics(superMetrics, timestamp, tempAttrIds, tempTimes, tempValues);
		}
		if (computedMetrics != null) {
			calculateComputedMetrics(computedMetrics, timestamp, tempAttrIds, tempTimes, tempValues);
		}
		// transfer computed data to a long/double arrays:
		assert tempAttrIds.size() == tempTimes.size();
		assert tempAttrIds.size() == tempValues.size();
		
		Observations result = null;
		// With metrics present but nothing appended, the result is still null.
		if (tempAttrIds.size() > 0) {			
			final int length = tempAttrIds.size();
			final long[] attrIds = new long[length];
			final long[] timestamps = new long[length];
			final double[] values = new double[length];
			
			// The three lists are index-aligned, so position i in each array describes the same
			// data point.
			for (int i = 0; i < length; ++i) {
				attrIds[i] = tempAttrIds.get(i);
				timestamps[i] = tempTimes.get(i);
				values[i] = tempValues.get(i);
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("Returning " + length + " computed metric(s) for resource " + resourceCache.getResourceName()
						+ ", id=" + resourceCache.getResourceId()
						+ ", Uuid=" + resourceCache.getResourceUuid());
			}
			result = new Observations(attrIds, timestamps, values);
		}
		return result;
	}

	private void calculateComputedMetrics(Collection<ComputedMetric> computedMetrics, long calcTime, 
			ArrayList <Long> attrIds, ArrayList <Long> times, ArrayList <Double> values) {
		for (ComputedMetric compMetric : computedMetrics) {
			assert compMetric != null;
			// Passing this as the callback routes every data lookup made by an expression back to
			// getAggregatedMetrics or getCombinedMetrics here. The boolean result is ignored;
			// failures are only logged inside.
			compMetric.calculateComputedMetric(resourceCache, this, calcTime, attrIds, times, values);
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	
	/**
	 * Collect list of resource entries from expression, put them to paramWrapper.
	 * 
	 * @param paramWrapper input/output parameter that contains information for aggregator jobs
	 */
	public void resolveEntries(ComputedAndSystemMetricsParamWrapper paramWrapper) {
		// The set removes duplicate entries referenced by several expressions; an expression that
		// fails to parse contributes nothing.
		Set<CMEntry> entrySet = new HashSet<CMEntry>();
		int resourceId = resourceCache.getResourceId();		// for logging only
		if (superMetrics != null) {
			for (ComputedMetric compMetric : superMetrics) {
				compMetric.getResourceEntries(entrySet, resourceId);
			}
		}
		if (computedMetrics != null) {
			for (ComputedMetric compMetric : computedMetrics) {
				compMetric.getResourceEntries(entrySet, resourceId);
			}
		}

		RelationshipCache relationshipCache = AnalyticsEngine.getRelationshipCache();
		assert relationshipCache != null;
		
		final UUID resourceUuid = resourceCache.getResourceUuid();
		// An existing map for this resource is reused, so a repeated call merges entries into it
		// rather than replacing it.
		Map<CMEntry, Set<UUID>> relatedResources = paramWrapper.param.computedMetricsResources.get(resourceUuid);
		if (relatedResources == null) {
			relatedResources = new HashMap<CMEntry, Set<UUID>>(entrySet.size());
			paramWrapper.param.computedMetricsResources.put(resourceUuid, relatedResources);
		}
		final Set<UUID> allResources = paramWrapper.allResources;
		// Find related resources:
        Set<UUID> children;			
		for (CMEntry entry : entrySet) {
			switch (entry.type) {
			case et_resource_kind_metric:
			case et_resource_kind_attribute:
				// The sign of depth picks the boolean flag and its magnitude is the depth passed
				// on, e.g. depth -2 calls with (true, 2).
				children = relationshipCache.findResourceRelatives(resourceUuid, entry.resKindKey, 
						entry.depth < 0, Math.abs(entry.depth));
				relatedResources.put(entry, children);
				allResources.addAll(children);
				if (logger.isDebugEnabled()) {
					logger.debug("Found " + children.size() + " related resources with depth " + entry.depth
							+ " for the resource " + resourceCache.getResourceName() + ", id=" + resourceCache.getResourceId() 
							+ ", Uuid=" + resourceCache.getResourceUuid() + " : " + children);
				}
				
				break;
			case et_resource_metric:
			case et_resource_attribute:
				// An entry naming another resource by key is resolved through the global cache; an
				// unresolved key is logged and the entry is left out of the map.
				UUID uuid = ResourceKeyIdCacheUtil.getResourceUuidFromGlobalCache(entry.resKey);
				if (uuid != null) {
					relatedResources.put(entry, Collections.singleton(uuid));
					allResources.add(uuid);
				} else {
					logger.error("Could not get resource Uuid by resource key " + entry.resKey);
				}
				break;
			// An entry referring to this resource maps to its own UUID only.
			case et_this_metric:
			case et_this_attribute:
				relatedResources.put(entry, Collections.singleton(resourceUuid));
				allResources.add(resourceUuid);
				break;
			// Any other entry type gets no mapping and adds nothing to allResources.
			default:
				// do nothing 
				break;
			}
		}
	}
	
	
	public AggrMetric getAggregatedMetrics(CMEntry entry, long calcTime) throws CMException {
		// A missing map, a missing entry or an invalid aggregate all yield a new AggrMetric, so
		// the caller never receives null.
		AggrMetric aggrMetric = (aggregatedMetrics != null) ? aggregatedMetrics.get(entry) : null;
		if ((aggrMetric == null) || (!aggrMetric.isValid())) {
			aggrMetric = new AggrMetric();
		}
		return aggrMetric;
	}


	public Map<CMEntry, AggrMetric> getAggregatedMetrics() {
		return aggregatedMetrics;
	}


	public PointArray getCombinedMetrics(CMEntry entry, long calcTime) throws CMException {
		// Every call returns a new empty PointArray, whatever the entry.
		return new PointArray();
	}

	
	/**
	 * A null list counts as zero.
	 */
	public int getSuperMetricsCount() {
		return (superMetrics != null) ? superMetrics.size() : 0;
	}
	
	public int getComputedMetricsCount() {
		return (computedMetrics != null) ? computedMetrics.size() : 0;
	}
}
