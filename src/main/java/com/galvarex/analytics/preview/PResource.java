package com.galvarex.analytics.preview;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.computedmetric.CMCallback;
import com.galvarex.alive.common.computedmetric.CMException;
import com.galvarex.alive.common.computedmetric.CMWhereClause;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.cache.CachedResourceData;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.controller.data.utils.ResourceKeyIdCacheUtil;
import com.vmware.vcops.platform.api.model.common.ResourceKeyUuid;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * PResource represents a resource in the preview engine.
 * 
 * It works as a container of attributes, used for data cache purpose when calling getAttribute() and getAttributes().
 * Whenever getAttribute(metricKey) is called, it searches for the attribute and, if not cached yet, instances 
 * a PAttribute associated to it and returns it. Attributes are kept in PResource::attributes.
 * 
 * In addition, this class provides access to parent and children resources with getRelatedResources().
 * 
 */
public class PResource implements Comparable<PResource>
{
	private final PreviewEngine prevEng; ///< Owning preview engine
	private final int resId; ///< Resource id
	private ResourceKindKey resourceKindKey; ///< Resource kind key
	private Integer monitoringInterval; ///< Monitoring interval of resource

	private Map<MetricKey, PAttribute> attributes; ///< Map of resource attributes
	/**
	 * Filled at most once and then reused.
	 */
	private Set<PResource> parents; ///< Set of parent resources, NULL before firstly calling getParents()
	private Set<PResource> children; ///< Set of children resources, NULL before firstly calling getChildren()
	private ResourceCache resourceCache = null;
	
	public PResource(PreviewEngine prevEng, int resId) throws CMException
	{
		assert(0 != resId && null != prevEng);
		this.prevEng = prevEng;
		this.resId = resId;
		this.resourceKindKey = null;
		// monitoringInterval is 0 here and is not changed by the constructor.
		this.monitoringInterval = 0;
		this.attributes = null;
		this.parents = null;
		this.children = null;
		this.initialize();
	}
	
	@Override
	public int compareTo(PResource o)
	{
		// Orders by resId only. The class defines no equals or hashCode, so the HashSets below
		// compare resources by identity.
		return ((Integer)this.resId).compareTo(o.resId);
	}
	
	private void initialize() throws CMException
	{
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		IResourceDataCachingService resourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
		resourceCache = resourceDataCachingService.getResourceCache();
		// In active-only mode an inactive resource is kept with a null resourceKindKey, so
		// getRelatedResources never matches it by kind.
		if (this.prevEng.isActiveOnly()) {
			if (!this.isActive(this.resId)) { return; }
		}
		ResourceKeyUuid resKeyUuid = ResourceKeyIdCacheUtil.getResKeyUuidFromLocalCache(this.resId);
		if (null == resKeyUuid) { throw new CMException.UnrecoverableException(String.format("Failed to get ResourceKeyUuid (id: %d) from DB.", this.resId)); }
		this.resourceKindKey = new ResourceKindKey(resKeyUuid.resourceKey.getAdapterKind(), resKeyUuid.resourceKey.getResourceKind());
	}
	
	private Integer getResourceMonitoringInterval(UUID resourceUuid)
	{
		assert (null != resourceUuid);

		// Used when the data service returns no record or the record has no interval.
		Integer monitoringInterval = CommonConstants.DEFAULT_MONITORING_INTERVAL;

		List<UUID> resUuids = Collections.singletonList(resourceUuid);
		Set<IResourceDataService.AdvancedFieldEnumInternal> advancedFields = Collections.singleton(IResourceDataService.AdvancedFieldEnumInternal.MONITORING_INTERVAL);
		DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
		IResourceDataService resourceDataService = dataServiceContainer.getResourceDataService();
		List<ResourceData> resourceAdvancedFields = resourceDataService.getResourceAdvancedFields(resUuids, advancedFields);
		if ((null != resourceAdvancedFields) && !resourceAdvancedFields.isEmpty())
		{
			// We should only need 1 result.
			assert (resourceAdvancedFields.size() == 1);

			ResourceData resourceData = resourceAdvancedFields.get(0);
			assert (null != resourceData);

			if (null != resourceData.getMonitoringInterval())
				monitoringInterval = resourceData.getMonitoringInterval();
		}
		
		return monitoringInterval;
	}

	public int getResId()
	{
		return resId;
	}
	
	private ResourceKindKey getResourceKindKey() {
		return resourceKindKey;
	}
	
	public PreviewEngine getPreiewEngine()
	{
		return this.prevEng;
	}

	/**
	 * If the cache of PAttribute(s) doesn't contain the attribute, then add it in the HashMap.
	 * Otherwise, use the existing cached data.
	 *
	 * @param metricKey key of the attribute
	 * @return PAttribute object, or null if the metric is unknown
	 */
	public PAttribute getAttribute(MetricKey metricKey) throws CMException
	{	
		// The map is created on first use.
		if (null == this.attributes) {
			this.attributes = new HashMap<MetricKey, PAttribute>();
		}
		PAttribute attribute = this.attributes.get(metricKey);
		if (null == attribute) {
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
			IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
			// An unknown metric returns null and is not cached, so later calls ask the data
			// service again.
			Integer attrId = metricKeyDataService.getMetricIdByKey(metricKey);
			if (null != attrId) {
				AttributeKey attributeKey = new AttributeKey(metricKey);
				attribute = new PAttribute(this, attrId, attributeKey);
				this.attributes.put(metricKey, attribute);
			}
		} 
		return attribute;		
	}
	
	public Set<PAttribute> getAttributes(AttributeKey attributeKey) throws CMException
	{
		if (null == this.attributes) {
			this.attributes = new HashMap<MetricKey, PAttribute>();
		}
		Set<PAttribute> result = new HashSet<PAttribute>();
		for (PAttribute attr : this.attributes.values()) {
			if (attributeKey.equals(attr.getAttrKey())) {
				result.add(attr);
			}
		}
		// The resource's metric ids are loaded only when no cached attribute has this key. Several
		// MetricKeys can map to one AttributeKey, so the result may hold more than one attribute.
		if (result.isEmpty()) { // May not be cached
			Set<Integer> attributeIds = this.resourceCache.getMetrics(this.resId);
			if (null != attributeIds && !attributeIds.isEmpty()) {
				DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
				IMetricKeyDataService metricKeyDataService = dataServiceContainer.getMetricKeyDataService();
				Map<Integer, MetricKey> metricIdToStringMap = metricKeyDataService.getMetricIdToKeyMap(attributeIds);				
				for (Map.Entry<Integer, MetricKey> entry : metricIdToStringMap.entrySet()) {
					MetricKey metricKey = entry.getValue();
					AttributeKey attrKey = new AttributeKey(metricKey);
					if (attrKey.equals(attributeKey)) {
						Integer attrId = entry.getKey();
						PAttribute attr = new PAttribute(this, attrId, attrKey);
						result.add(attr);
						this.attributes.put(metricKey, attr);
					}
				}				
			}
		}
		return result;
	}
	
	private boolean isActive(int resourceId) throws CMException
	{
		boolean result = false;
		// A resource missing from the cache counts as inactive. Otherwise it is active if any of
		// its states is an active state.
		CachedResourceData cachedResourceData = resourceCache.getResourceDataFromResourceIntID(resourceId, false);
		if (cachedResourceData == null) {
			return false;
		}
		EnumSet<CommonConstants.ResourceStateEnum> adapterStates = cachedResourceData.getStates();
		for (CommonConstants.ResourceStateEnum state : adapterStates) {
			if (CommonConstants.ResourceStateEnum.isActiveState(state)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private Collection<PResource> getParents() throws CMException
	{
		// The lookup runs once per instance. A null list from the cache service is treated as
		// unrecoverable.
		if (null == this.parents) {
			this.parents = new HashSet<PResource>();			
			UUID resUuid = AnalyticsEngine.getUuidFromInteger(this.resId);
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
			IResourceDataCachingService resourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
			List<XDBDocumentID> parentsList = resourceDataCachingService.getParentsByUUID(resUuid.toString());
			if (null == parentsList) { throw new CMException.UnrecoverableException(String.format("Failed to get all parents of resource (id: %d) from DB.", this.resId)); }
			for (XDBDocumentID parent : parentsList) {
				int parentId = parent.getInternalId();
				// In active-only mode, inactive parents are skipped entirely.
				if (this.prevEng.isActiveOnly() && !isActive(parentId)) { continue; } 
				// Uses the engine's resource for this id if it has one, otherwise builds a new one
				// here.
				PResource parentRes = this.prevEng.getResource(parentId);
				if (null == parentRes) {
					parentRes = new PResource(this.prevEng, parentId);
				}
				this.parents.add(parentRes);
			}
		}
		return this.parents;
	}

	private Collection<PResource> getChildren() throws CMException
	{
		if (null == this.children) {
			this.children = new HashSet<PResource>();			
			UUID resUuid = AnalyticsEngine.getUuidFromInteger(this.resId);
			DataServiceContainer dataServiceContainer = AnalyticsMain.analytics.getDataServiceContainer();
			IResourceDataCachingService resourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
			List<XDBDocumentID> childrenList = resourceDataCachingService.getChildrenByUUID(resUuid.toString());
			if (null == childrenList) { throw new CMException.UnrecoverableException(String.format("Failed to get all children of resource (id: %d) from DB.", this.resId)); }
			for (XDBDocumentID child : childrenList) {
				int childId = child.getInternalId();
				if (this.prevEng.isActiveOnly() && !isActive(childId)) { continue; } 
				// Children come only from the engine's own resources; no new PResource is created
				// here.
				PResource childRes = this.prevEng.getResource(childId);				
				this.children.add(childRes);
			}
		}
		return this.children;
	}
	
	/**
	 * Get the set of related resources at given level and of given ResourceKind.
	 * @param resKindKey
	 * @param level The levels to consider for relationship. Positive values indicate that we want to get all the children and their children and so on.
	 * Negative values indicate that we want to get the parent and grand-parent and so on.
	 * @return A collection of related resources
	 * @throws CMException 
	 */
	public Collection<PResource> getRelatedResources(ResourceKindKey resKindKey, int level) throws CMException
	{
		Collection<PResource> relatedResources = new HashSet<PResource>();
		// level steps toward zero at each hop. Example: 2 returns matching children and
		// grandchildren, -1 only matching parents, and 0 returns an empty set. Matches found at
		// any depth within the range are collected.
		if (0 != level) {
			boolean getChildren = level > 0;
			// Iterate over the resource list.
			Collection<PResource> allRelatedResource = getChildren ? getChildren() : getParents();
			for (PResource relatedResource : allRelatedResource) {
				// If the resource belongs to the requested ResourceKind, store it in the result.
				if (resKindKey.equals(relatedResource.getResourceKindKey())) {
					relatedResources.add(relatedResource);
				}			
				// Continue with the next level of related resources.
				relatedResources.addAll(relatedResource.getRelatedResources(resKindKey, getChildren ? level - 1 : level + 1));
			}
		}
		return relatedResources;
	}
	
	private boolean isOutdated(long currentTime, long dataTime)
	{
		// Outdated data detection is not supported; data is always treated as current.
		return false;
	}

	public CMCallback.AggrMetric getAttributeValue(MetricKey metricKey, long calcTime, CMWhereClause condition) throws CMException 
	{
		PAttribute attr = this.getAttribute(metricKey);
		// An unknown metric, or no point passing the condition, yields an empty AggrMetric rather
		// than an error.
		if (null == attr) { return new CMCallback.AggrMetric(); }
		CMCallback.Point pt = attr.getValue(calcTime, condition);		
		if (null == pt) { return new CMCallback.AggrMetric(); }
		if (calcTime < pt.time) { calcTime = pt.time; }	
		// isOutdated always returns false, so this exception is never thrown.
		if (this.isOutdated(calcTime, pt.time)) { throw new CMException("Data of attribute(" + metricKey + ") is out of date."); }		
		return new CMCallback.AggrMetric(calcTime, pt.value);
	}

	public CMCallback.AggrMetric getAttributeValuesByAttrKind(CMCallback.AggrMetric aggrMetric, AttributeKey attrKey, long calcTime, CMWhereClause condition) throws CMException 
	{
		Set<PAttribute> pAttributes = this.getAttributes(attrKey);
		for (PAttribute attr : pAttributes) {
			CMCallback.Point pt = attr.getValue(calcTime, condition);
			if (null != pt) {
				if (calcTime < pt.time) { calcTime = pt.time; }			
				if (this.isOutdated(calcTime, pt.time)) { 
					if (PreviewEngine.logger.isDebugEnabled()) {
						PreviewEngine.logger.debug(String.format("Data of attribute(id: %d) is out of date.", attr.getAttrId()));
					}
				}
				aggrMetric.add(calcTime, pt.value);
			}		
		}	
		return aggrMetric;
	}
	
	public CMCallback.PointArray getCombinedMetrics(CMCallback.PointArray pointArray, MetricKey metricKey, long calcTime, CMWhereClause condition) throws CMException
	{
		PAttribute attr = this.getAttribute(metricKey);
		// Unlike getAttributeValue, an unknown metric is an error here.
		if (null == attr) { throw new CMException.UnrecoverableException("Attribute(" + metricKey + ") does not exist."); }
		return attr.getCombinedMetrics(pointArray, calcTime, condition);
	}

	public CMCallback.PointArray getCombinedMetricsByAttrKind(CMCallback.PointArray pointArray, AttributeKey attrKey, long calcTime, CMWhereClause condition) throws CMException
	{
		Set<PAttribute> pAttributes = this.getAttributes(attrKey);
		for (PAttribute attr : pAttributes) {
			// Every matching attribute appends into the same array, and each one advances its own
			// cursor.
			attr.getCombinedMetrics(pointArray, calcTime, condition);
		}				
		return pointArray;
	} 

}
