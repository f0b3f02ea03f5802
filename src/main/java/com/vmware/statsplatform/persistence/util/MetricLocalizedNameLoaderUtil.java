package com.vmware.statsplatform.persistence.util;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.vcops.platform.api.model.common.param.ResourceKindAttributeParam;
import com.vmware.vcops.platform.api.model.common.result.ResourceKindAttrInfos;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.controller.ControllerClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Localized metric keys and default units, from the localized names and units of the resource
 * kind attributes; a super metric key reads as the super metric's name. The last node of the key
 * takes the localized name of its attribute and keeps its instance name.
 */
public class MetricLocalizedNameLoaderUtil {

    private final Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> attributes =
            new HashMap<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>>();
    private final Map<MetricKey, String> superMetricNames = new HashMap<MetricKey, String>();
    private final boolean appendUnits;

    /**
     * Asks the controller for the attributes (the given ones, or all when none are given) of the
     * resource kinds of the adapter kinds, with their localized names and units.
     */
    public MetricLocalizedNameLoaderUtil(ControllerClient controllerClient, IUserDataService userDataService,
            Set<String> adapterKinds, Set<String> resourceKinds, Set<AttributeKey> attributeKeys, boolean appendUnits) {
        this(fullNameMaps(controllerClient.getResourceKindAttributes(param(adapterKinds, resourceKinds, attributeKeys))),
                userDataService, appendUnits);
    }

    public MetricLocalizedNameLoaderUtil(
            Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> resourceKindAttrInfos,
            IUserDataService userDataService, boolean appendUnits) {
        this.attributes.putAll(resourceKindAttrInfos);
        this.appendUnits = appendUnits;
        for (SuperMetric superMetric : userDataService.getSuperMetrics()) {
            superMetricNames.put(PlatformConstants.superMetricKeyByUuid(superMetric.getUuid()), superMetric.getName());
        }
    }

    private static ResourceKindAttributeParam param(Set<String> adapterKinds, Set<String> resourceKinds,
            Set<AttributeKey> attributeKeys) {
        ResourceKindAttributeParam param = new ResourceKindAttributeParam();
        param.adapterKinds.addAll(adapterKinds);
        param.resourceKinds.addAll(resourceKinds);
        if (attributeKeys != null) {
            param.attrKeys.addAll(attributeKeys);
        }
        return param;
    }

    private static Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> fullNameMaps(
            ResourceKindAttrInfos infos) {
        Map<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>> result =
                new HashMap<ResourceKindKey, Map<String, ResourceKindAttrInfos.ResourceKindAttribute>>();
        for (Map.Entry<ResourceKindKey, ResourceKindAttrInfos.ResourceKindAttrInfo> entry
                : infos.getResourceKindAttrInfos().entrySet()) {
            result.put(entry.getKey(), ResourceKindAttrInfos.getFullNameKindAttributeMap(entry.getValue()));
        }
        return result;
    }

    private ResourceKindAttrInfos.ResourceKindAttribute attributeOf(ResourceKindKey resourceKindKey, MetricKey metricKey) {
        Map<String, ResourceKindAttrInfos.ResourceKindAttribute> kindAttributes = attributes.get(resourceKindKey);
        return kindAttributes == null ? null : kindAttributes.get(metricKey.getAttribute());
    }

    /** The localized key, the key itself when it has no localized name. */
    public MetricKey getMetricLocalizedKey(ResourceKindKey resourceKindKey, MetricKey metricKey) {
        Pair<MetricKey, String> keyAndUnit = getMetricLocalizedKeyAndUnit(resourceKindKey, metricKey);
        String unit = keyAndUnit.getsecond();
        if (!appendUnits || unit == null || unit.isEmpty()) {
            return keyAndUnit.getfirst();
        }
        MetricKey localized = keyAndUnit.getfirst();
        return rename(localized, localized.getNodes().get(localized.getNodes().size() - 1).name + " (" + unit + ")");
    }

    /** The localized key and the default unit of the metric (null when it has none). */
    public Pair<MetricKey, String> getMetricLocalizedKeyAndUnit(ResourceKindKey resourceKindKey, MetricKey metricKey) {
        String superMetricName = superMetricNames.get(metricKey);
        if (superMetricName != null) {
            return new Pair<MetricKey, String>(rename(metricKey, superMetricName), null);
        }
        ResourceKindAttrInfos.ResourceKindAttribute attribute = attributeOf(resourceKindKey, metricKey);
        if (attribute == null) {
            return new Pair<MetricKey, String>(metricKey, null);
        }
        MetricKey localized = attribute.localizedName == null ? metricKey : rename(metricKey, attribute.localizedName);
        return new Pair<MetricKey, String>(localized, attribute.unit);
    }

    /** The key with its last node named so, keeping its instance name. */
    private static MetricKey rename(MetricKey metricKey, String lastName) {
        MetricKey result = new MetricKey();
        int last = metricKey.getNodes().size() - 1;
        for (int i = 0; i <= last; i++) {
            MetricKey.Node node = metricKey.getNodes().get(i);
            result.getNodes().add(new MetricKey.Node(i == last ? lastName : node.name, node.instName));
        }
        result.setProperty(metricKey.isProperty());
        return result;
    }
}
