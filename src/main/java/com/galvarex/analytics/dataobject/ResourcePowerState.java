/*
 * Caches, for each adapter kind and resource kind pair, which attribute reports power state and
 * which of its values mean "off" or "on". The single shared instance starts empty, and its
 * services are null until init runs. init looks up the data services and then rebuilds the whole
 * map from every adapter kind, while updatePowerStateCache refreshes the kinds of one adapter.
 * Both paths run only when the clear-alarms-on-power-off setting is enabled. Every read and write
 * locks the map itself, so readers wait until a rebuild has finished.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.PlatformConstants.PowerStateEnum;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Caches powerstate attribute and its "off" and "on" values per resource kind.
 */
public class ResourcePowerState {
    private static final Logger logger = Logger.getLogger(ResourcePowerState.class);
    private IAdapterKindDescribeDataService describeDataService;
    /**
     * Keyed by adapter kind key plus resource kind key. An entry exists only for kinds whose power
     * state has an alias, a matching attribute, and at least one off value and one on value.
     */
    private Map<ResourceKindKey, PowerStateData> powerStateMap;
    private IResourceDataService resourceDataService;

    private static ResourcePowerState instance = new ResourcePowerState();

    private ResourcePowerState() {
        powerStateMap = new HashMap<>();
    }

    public static ResourcePowerState getInstance() {
        return instance;
    }

    /**
     * Returns null when the kind has no entry, for example when the feature is disabled or the
     * kind defines no power state.
     */
    public PowerStateData getPowerState(ResourceKindKey resourceKindKey) {
        synchronized (powerStateMap) {
            return powerStateMap.get(resourceKindKey);
        }
    }

    /**
     * The services must be fetched before the cache is loaded, because non-property attributes use
     * resourceDataService to convert their values.
     */
    public void init() {
        resourceDataService = SpringService.getInstance().getBean("resourceDataService", IResourceDataService.class);
        describeDataService = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class);
        loadPowerStateCache();
    }

    private void loadPowerStateCache() {
        // When the setting is off, the map is left as it is, so lookups on a fresh instance return
        // null.
        if (AnalyticsMain.analytics.getAnalyticsConfiguration().isClearAlarmsOnPowerOffEnabled()) {
            synchronized (powerStateMap) {
                // Clearing and rebuilding under one lock means a concurrent getPowerState sees
                // either the old map or the complete new one.
                powerStateMap.clear();
                List<AdapterKind> adapters = describeDataService.fetchAll();
                if (adapters != null) {
                    for (AdapterKind adapterKind : adapters) {
                        if (adapterKind != null)
                            updatePowerStateCacheInt(adapterKind);
                    }
                }
            }
        }
    }

    /**
     * Only puts entries for this adapter's kinds and never removes any, so an entry for a kind
     * that no longer qualifies keeps its last value.
     */
    public void updatePowerStateCache(AdapterKind adapter) {
        if (AnalyticsMain.analytics.getAnalyticsConfiguration().isClearAlarmsOnPowerOffEnabled() && adapter != null) {
            synchronized (powerStateMap) {
                updatePowerStateCacheInt(adapter);
            }
        }
    }

    /**
     * Updates powerstate "off" data when adapter is updated
     */
    private void updatePowerStateCacheInt(AdapterKind adapter) {
        assert (adapter != null);
        if (adapter.getResourceKinds() == null) {
            return;
        }

        // OFF, STANDBY and SUSPENDED all count as powered off, while ON and UNKNOWN count as
        // powered on.
        List<PowerStateEnum> offList = Arrays.asList(PowerStateEnum.OFF, PowerStateEnum.STANDBY, PowerStateEnum.SUSPENDED);
        List<PowerStateEnum> onList = Arrays.asList(PowerStateEnum.ON, PowerStateEnum.UNKNOWN);
        for (ResourceKind resourceKind : adapter.getResourceKinds()) {
            if (resourceKind == null) {
                continue;
            }
            if (resourceKind.getPowerState() == null || resourceKind.getPowerState().getAlias() == null) {
                continue;
            }
            PowerStateData powerStateData = new PowerStateData();
            MetricKey metricKey = resourceKind.getPowerState().getAlias();
            // The metric string may be a pipe-separated group path, which getResourceKindAttribute
            // resolves.
            String attributeKey = metricKey.getMetric();
            ResourceKindAttribute resourceKindAttribute = getResourceKindAttribute(resourceKind, attributeKey);
            if (resourceKindAttribute == null) {
                logger.error("Unable to find ResourceKindAttribute of attributekey: " + attributeKey);
                continue;
            }
            Set<String> offValue = resourceKind.getPowerState().getPowerStateValue(offList);
            Set<String> onValue = resourceKind.getPowerState().getPowerStateValue(onList);
            // Both sets are required; a kind with only off or only on values gets no entry.
            if (offValue.isEmpty() || onValue.isEmpty()) {
                continue;
            }
            powerStateData.setMetricKey(metricKey);
            // For a property, the attribute id is set to -1 and the raw strings are kept beside
            // their numeric forms. For example, off values {"poweredOff", "0"} give the double set
            // {0.0}.
            if (resourceKindAttribute.isProperty()) {
                powerStateData.setProperty(true);
                powerStateData.setAttributeId(-1);
                powerStateData.setPowerOffStringValue(offValue);
                powerStateData.setPowerOnStringValue(onValue);
                powerStateData.setPowerOffDoubleValue(propertyStringToDoubleList(offValue));
                powerStateData.setPowerOnDoubleValue(propertyStringToDoubleList(onValue));
            } else {
                // For a metric, the attribute id comes from AnalyticsEngine, and only the double
                // sets are filled.
                int attributeId = AnalyticsEngine.getOrCreateAttributeKeyId(metricKey);
                powerStateData.setProperty(false);
                powerStateData.setAttributeId(attributeId);
                powerStateData.setPowerOffDoubleValue(attributeStringToDoubleList(offValue));
                powerStateData.setPowerOnDoubleValue(attributeStringToDoubleList(onValue));
            }
            // A later resource kind with the same key pair replaces the earlier entry.
            powerStateMap.put(new ResourceKindKey(adapter.getKey(), resourceKind.getKey()), powerStateData);
        }
    }

    /*
     * For property string, convert raw string to double
     * This is needed because symptoms may use threshold comparison operators which operate on double often.
     * 
     * Power state may take ON and OFF values that cannot be converted to double,
     * so caution is required.
     * 
     * Best effort basically. 
     */
    private Set<Double> propertyStringToDoubleList(Set<String> values) {
        // A null or empty input gives an immutable empty set.
        if (values != null && !values.isEmpty()) {
            Set<Double> valueDouble = new HashSet<Double>();
            for (String value : values) {
                try {
                    // Strings that do not parse are dropped silently, so the result may be empty
                    // even when the input is not.
                    Double doubleValue = Double.valueOf(value);
                    valueDouble.add(doubleValue);
                } catch (NumberFormatException e) {
                }
            }
            return valueDouble;
        } else {
            return Collections.emptySet();
        }
    }

    /*
     * For attributes, strings may represent AttributeId
     * so in addition to the same conversion done for property same-valued strings
     * we need to figure if numscale is used
     */
    private Set<Double> attributeStringToDoubleList(Set<String> values) {
        if (values != null && !values.isEmpty()) {
            Set<Double> valueDouble = new HashSet<Double>();
            for (String value : values) {
                try {
                    Double doubleValue = Double.valueOf(value);
                    valueDouble.add(doubleValue);
                } catch (NumberFormatException e) {
                }
            }
            // Besides values that parse directly, every integer that resourceDataService returns
            // for these strings is added as a double. For example, {"1", "Off"} yields 1.0 plus
            // whatever integer is mapped to "Off".
            Map<String, Integer> stringIntegerMap = resourceDataService.getIntegersForStrings(values);
            for (Integer valueInt : stringIntegerMap.values()) {
                valueDouble.add((double) valueInt);
            }
            return valueDouble;
        } else {
            return Collections.emptySet();
        }

    }

    /**
     * Retrieves ResourceKindAttribute from ResourceKind using attributeKey
     */
    private ResourceKindAttribute getResourceKindAttribute(ResourceKind resourceKind, String attributeKey) {
        // split attribute key if it represents group attributes
        // else check for matching metric and nonmetric attributes in resourceKind
        String[] attrKeys = attributeKey.split("\\|");
        // A key with no pipe is matched against the flat attribute list. If that list is null, the
        // key falls through to the group search, which returns null for a single segment.
        if (attrKeys.length == 1 && resourceKind.getResourceAttributes() != null) {
            for (ResourceKindAttribute resourceKindAttribute : resourceKind.getResourceAttributes()) {
                if (attributeKey.equals(resourceKindAttribute.getKey())) {
                    return resourceKindAttribute;
                }
            }
            return null;
        }
        // For example, "cpu|usage" looks for a group "cpu" and then a child attribute "usage"
        // inside it.
        return findResourceKindAttribute(resourceKind.getResourceGroups(), attrKeys);
    }

    private ResourceKindAttribute findResourceKindAttribute(List<ResourceKindAttrGroup> resourceGroups, String[] attrKeys) {
        // At least a group segment and an attribute segment are needed.
        if (attrKeys.length < 2) {
            return null;
        }
        for (ResourceKindAttrGroup resourceKindAttrGroup : resourceGroups) {
            // Only the first group whose key matches is searched; other groups with the same key
            // are never tried.
            if (attrKeys[0].equals(resourceKindAttrGroup.getKey())) {
                if (attrKeys.length == 2) {
                    for (ResourceKindAttribute resourceKindAttribute : resourceKindAttrGroup.getChildAttributes()) {
                        if (resourceKindAttribute.getKey().equals(attrKeys[1])) {
                            return resourceKindAttribute;
                        }
                    }
                    return null;
                }
                // For "a|b|c", group "a" matches and the search recurses into its child groups
                // with ["b", "c"], where "c" is looked up as a child attribute of group "b".
                String[] remainingList = Arrays.copyOfRange(attrKeys, 1, attrKeys.length);
                return findResourceKindAttribute(resourceKindAttrGroup.getChildGroups(), remainingList);
            }
        }
        return null;
    }
}
