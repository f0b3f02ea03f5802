package com.galvarex.analytics.vm;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.CapacityDefinition;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Utils class for the code that works with Describe
 */
public final class DescribeDataUtil {
    private DescribeDataUtil() {
    };

    private static Logger logger = Logger.getLogger(DescribeDataUtil.class);

    /**
     * Returns a map of capacity definition (model) for the given resource kinds identified by {@link ResourceKindKey}
     * Resources that do not have capacity model defined are not part of the resulting map
     */
    public static Map<ResourceKindKey, CapacityDefinition> getCapacityDefinitions(){
        // The result is never null. If describe data fails to load, the map is empty.
        Map<ResourceKindKey, CapacityDefinition> capacityDefinitions = new HashMap<ResourceKindKey, CapacityDefinition>();
        List<AdapterKind> adapterKinds = getAdapterDescribeData();
        if(adapterKinds != null){
            extractCapacityDefinitions(adapterKinds, capacityDefinitions);
        }
        return capacityDefinitions;
    }

    /**
     * Returns a list of faults
     */
    public static List<Fault> getFaultDefinitions() {
        // Faults from all adapter kinds are concatenated in adapter order and duplicates are kept.
        // If loading fails, the list is empty.
        List<Fault> faultList = new ArrayList<Fault>();
        List<AdapterKind> adapterKinds = getAdapterDescribeData();
        // loop through all adapter kinds and populate faultList with all the faults found
        if(adapterKinds != null){       	
        	for (AdapterKind adapterKind : adapterKinds) {
        		List<Fault> faults = adapterKind.getFaults();
        		if(faults != null) {
        			faultList.addAll(faults);
        		}
        	}
        }
        return faultList;
    }

    /**
     * Returns a list of all key attributes for the given resource kind
     * Returned list has both key attributes and key attributes in groups
     * @param resourceKindKey
     */
    public static List<AttributeKey> getKeyAttributes(ResourceKindKey resourceKindKey) {
    	// Any failure, or an unknown resource kind, yields an empty list instead of an exception.
    	try {
			IAdapterKindDescribeDataService describeDataService = AnalyticsMain.analytics.getDataServiceContainer().getDescribeDataService();
			ResourceKind resourceKind = describeDataService.getResourceKind(resourceKindKey);
			if(resourceKind != null){
				// Grouped key attributes come first, then top-level ones. Top-level attributes get
				// no group prefix.
				List<AttributeKey> keys = extractKeyAttributesFromGroups(resourceKind.getResourceGroups(), null);
				keys.addAll(extractAttributeKeys(resourceKind.getResourceAttributes(), null));
			    return keys;
			}
    	} catch (Exception e) {
			logger.warn("Failed loading adapter describe data durng key attributes retrieval", e);
		}
		return new LinkedList<AttributeKey>();
    }
    
    /**
     * Walks groups depth-first, adding each group's own key attributes before those of its nested
     * groups. Keys are joined with "|". For example, attribute "max" in group "ready" inside group
     * "cpu" becomes "cpu|ready|max".
     */
    private static List<AttributeKey> extractKeyAttributesFromGroups(List<ResourceKindAttrGroup> attrGroups, String parentGroupKey) {
    	List<AttributeKey> result = new LinkedList<AttributeKey>();
    	
		if(attrGroups == null || attrGroups.isEmpty())
			return result;
		
		for(ResourceKindAttrGroup attrGroup: attrGroups){
			if (attrGroup == null) {
				continue;
			}
			
			StringBuffer sb = null;
			// A top-level group has no parent, so its key gets no leading separator.
			if(parentGroupKey != null) {
				sb = new StringBuffer(parentGroupKey).append("|");
			} else {
				sb = new StringBuffer();
			}
			String fullGroupKey = sb.append(attrGroup.getKey()).toString();
			
			List<ResourceKindAttribute> childAttrs = attrGroup.getChildAttributes();
			List<AttributeKey> childAttrKeys = extractAttributeKeys(childAttrs, fullGroupKey);
			result.addAll(childAttrKeys);

			// recursively add all keys from inner groups
			List<AttributeKey> childKeys = extractKeyAttributesFromGroups(attrGroup.getChildGroups(), fullGroupKey);
			result.addAll(childKeys);
		}
		
		return result;		
	}

	private static List<AttributeKey> extractAttributeKeys(List<ResourceKindAttribute> attrs, String fullGroupKey) {
		List<AttributeKey> result = new LinkedList<AttributeKey>();
		if(attrs == null || attrs.isEmpty())
			return result;
		
		for(ResourceKindAttribute attr : attrs){
			// Null entries and attributes not marked as key attributes are skipped.
			if (attr != null && attr.isKeyAttribute()) {
				String childAttrKey = attr.getKey();

				StringBuffer sb = null;
				if(fullGroupKey != null) {
					sb = new StringBuffer(fullGroupKey).append("|");
				} else {
					sb = new StringBuffer();
				}
				String fullMetric = sb.append(childAttrKey).toString();
				if(logger.isDebugEnabled()){
					logger.debug(String.format("%s is enabled as a key attribute",  fullMetric));
				}
				result.add(AttributeKey.parseAttributeKey(fullMetric));
			}
		}
		
		return result;
	}

    /**
     * Returns a list of all {@link AdapterKind} collected with corresponding Describe data
     */
    private static List<AdapterKind> getAdapterDescribeData(){
        // Returns null on any failure. Callers treat null as having no adapter kinds.
        try {
            IAdapterKindDescribeDataService describeDataService = AnalyticsMain.analytics.getDataServiceContainer().getDescribeDataService();
            List<AdapterKind> adapterKinds = describeDataService.fetchAll();
            if (logger.isInfoEnabled()) {
                logger.info("Finished loading adapter describe data");
            }
            return adapterKinds;
        } catch (Exception e) {
            logger.error("Failed loading adapter describe data", e);
            return null;
        }
    }

    /**
     * Maps each resource kind that names a capacity model to the matching capacity definition of its adapter kind
     * @param adapterKinds
     * @param capacityDefinitions
     */
    private static void extractCapacityDefinitions(List<AdapterKind> adapterKinds, Map<ResourceKindKey, CapacityDefinition> capacityDefinitions){
        // Process all capacity models per resource
        for (AdapterKind adapterKind : adapterKinds) {
            List<CapacityDefinition> capdefinitions = adapterKind.getCapacityDefinitions();
            List<ResourceKind> resourceKinds = adapterKind.getResourceKinds();
            final String adapterKey =  adapterKind.getKey();

            if (capdefinitions == null ||
                    resourceKinds == null) {
                continue;
            }

            // extract definitions into map
            Map<String, CapacityDefinition> capDefsByKey = new HashMap<String, CapacityDefinition>(capdefinitions.size());
            for (CapacityDefinition capacityDefinition : capdefinitions) {
            	String capDefKey = capacityDefinition == null ? null : capacityDefinition.getKey();
            	if(capDefKey == null) {
            		continue;
            	}
            	
                capDefsByKey.put(capacityDefinition.getKey(), capacityDefinition);
            }

            // now apply capacity models to corresponding resource kinds
            for (ResourceKind resourceKind : resourceKinds) {
            	String capacityModel = resourceKind == null ? null : resourceKind.getCapacityModel();
            	if(capacityModel == null) {
            		continue;
            	}
            	
                // Including the adapter key keeps resource kinds with the same name in different
                // adapter kinds apart.
                ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKey, resourceKind.getKey());
                // A model name with no matching definition stores a null value under this key.
                capacityDefinitions.put(resourceKindKey, capDefsByKey.get(capacityModel));
                if(logger.isDebugEnabled()){
                    logger.debug(String.format("Applying capacity model %s for %s", capacityModel, resourceKindKey));
                }
            }
        }
    }

}
