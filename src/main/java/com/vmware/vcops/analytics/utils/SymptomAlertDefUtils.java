/*
 * Converts persisted symptom and alert definition records into API definition objects and fills in
 * display names for adapter kind, adapter source, solution source and resource kind. For symptoms
 * it also fills in localized metric keys and units on metric- and property-based conditions. Each
 * bulk method makes two passes. The first collects the solution sources, adapter kinds and
 * resource kinds the records refer to and caches their name tables in local maps. The second
 * converts each record and resolves names through the single-item helpers, which read those maps.
 * The sentinels adapter kind "ALL" and resource kind "All" resolve through the name table of the
 * "vCenter Operations Adapter" entry, and nothing is kept between calls.
 */
package com.vmware.vcops.analytics.utils;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.common.util.Pair;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.ResourceKind;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttrGroup;
import com.vmware.statsplatform.persistence.metadata.ResourceKindAttribute;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.vcops.common.l10n.LocaleUtils;
import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.DTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MetricEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SmartThresholdCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Only static helpers; the logger is the only static state, and every cache lives inside a single
 * call.
 */
public class SymptomAlertDefUtils{

    private static final Logger logger = Logger.getLogger(SymptomAlertDefUtils.class);

    /**
     * Fetches one adapter kind describe and returns its full fallback name table; an unknown kind
     * throws a RuntimeException instead of returning null.
     */
    public static AdapterKindLanguageNamesUtil.FullFallBackNames getLocalizedNameMap(IAdapterKindDescribeDataService describeDataService,String adapterKindStr)
    {
        AdapterKind adapterKind = describeDataService.fetchWillNotModify(adapterKindStr);
        if (adapterKind == null)
            throw new RuntimeException("Cannot fetch adapter kind "+adapterKindStr);
        return adapterKind.getLangNamesUtil().getFullFallBackNames();
    }

    /**
     * Returns the display name of an adapter kind, or null after logging when none is found, so
     * callers keep the converted object's own value. The "ALL" sentinel is upper case, unlike the
     * resource kind sentinel "All". It resolves only if ak2NameMap holds an entry keyed "vCenter
     * Operations Adapter". In the bulk methods that entry exists only when some record names that
     * adapter kind as its adapter kind or adapter source. A null adapterKindStr fails at the
     * equals call.
     */
    public static String getLocalizedAdapterKind(IAdapterKindDescribeDataService describeDataService, Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2NameMap, String adapterKindStr)
    {
        if (adapterKindStr.equals("ALL"))
        {
            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak2NameMap.get("vCenter Operations Adapter");
            if (localizedNames == null)
            {
                logger.error("Cannot get localized name map for vCenter Operations Adapter");
                return null;
            }
            LocalizedName name = localizedNames.getLocalizedName(VMConstants.ALL_ADAPTER_KIND_NAME_KEY);
            if (name != null && name.getShortDescription() != null)
                return name.getShortDescription();
            else
            {
                logger.error("Cannot get localized name for adapterkind ALL");
                return null;
            }
        }
        else
        {
            // Unlike the "ALL" branch, this goes to the describe service on every call rather than
            // to the cached map. The returned map is then read with the same key that was
            // requested.
            Map<String,String> localizedAdapterNames = describeDataService.getAdapterKindNames(adapterKindStr, (String) null);
            String localizedAdapterKind = localizedAdapterNames.get(adapterKindStr);
            if (localizedAdapterKind == null)
            {
                logger.error("Cannot get localized name for adapterkind "+adapterKindStr);
            }
            return localizedAdapterKind;
        }
    }

    /**
     * Returns the display name of a resource kind, or null after logging. "All" uses the "vCenter
     * Operations Adapter" names, as in the adapter kind helper. Any other kind needs a
     * ResourceKindNames entry for its adapter kind. Example: adapter kind "ALL" with resource kind
     * "Host" finds no "ALL" entry, because the bulk methods never fetch "ALL". The lookup logs and
     * returns null.
     */
    public static String getLocalizedResourceKind(Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> ak2NameMap, Map<String,ResourceKindNames> ak2resKindMap, String adapterKind, String resourceKind)
    {

        if (resourceKind.equals("All"))
        {

            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak2NameMap.get("vCenter Operations Adapter");
            if (localizedNames == null)
            {
                logger.error("Cannot get localized name map for adapter vCenter Operations Adapter");
                return null;
            }
            LocalizedName name = localizedNames.getLocalizedName(VMConstants.ALL_RESOURCE_KIND_NAME_KEY);
            if (name != null && name.getShortDescription() != null)
                return name.getShortDescription();
            else
            {
                logger.error("Cannot get localized name for resourcekind All");
                return null;
            }
        }
        else
        {
            ResourceKindNames rkn = ak2resKindMap.get(adapterKind);
            if (rkn == null)
            {
                logger.error("Cannot get localized resourcekind names for adapter "+adapterKind);
                return null;
            }
            // May still be null when the adapter's table has no name for this resource kind;
            // callers then leave the name unset.
            return  rkn.getResourceKindName(new ResourceKindKey(adapterKind, resourceKind));
        }
    }

    /**
     * Name table for every resource kind of one adapter kind, with the remaining two arguments
     * passed as null.
     */
    public static ResourceKindNames getLocalizedResourceKinds(IAdapterKindDescribeDataService describeDataService,String adapterKindStr)
    {
        return describeDataService.getResourceKindNames(adapterKindStr, null, (String) null);
    }

    /**
     * Loader limited to the given adapter and resource kinds, with an empty attribute key set; the
     * meaning of the boolean is defined by the loader.
     */
    public static MetricLocalizedNameLoader getLocalizedNameLoader(Set<String> adapterKinds, Set<String> resourceKinds) {
        return new MetricLocalizedNameLoader(adapterKinds,resourceKinds, Collections.<AttributeKey>emptySet(),true);
    }

    /**
     * Flattens a resource kind's attribute tree into one list: direct attributes first, then each
     * group's attributes depth-first through the group overload. A null kind or null lists give an
     * empty list, never null. Example: attributes [a] and group G with [b] and child group H with
     * [c] give [a, b, c].
     */
    public static List<ResourceKindAttribute> getResourceKindAttributes(ResourceKind rk) {
        List<ResourceKindAttribute> rkal = new ArrayList<ResourceKindAttribute>();
        if( rk == null )
            return rkal;
        if(rk.getResourceAttributes() != null )
            rkal.addAll(rk.getResourceAttributes());
        if(rk.getResourceGroups() == null )
            return rkal;
        for( ResourceKindAttrGroup subGroup : rk.getResourceGroups() )
        {
            rkal.addAll(getResourceKindAttributes(subGroup));
        }
        return rkal;
    }


    /**
     * Same depth-first flattening for a group: its own attributes, then each child group in order.
     * Recursion goes one level per nesting level, so a group that contained itself would never
     * terminate.
     */
    public static List<ResourceKindAttribute> getResourceKindAttributes(ResourceKindAttrGroup group) {
        List<ResourceKindAttribute> rkal = new ArrayList<ResourceKindAttribute>();
        if( group == null )
            return rkal;
        if(group.getChildAttributes() != null )
            rkal.addAll(group.getChildAttributes());
        if(group.getChildGroups() == null )
            return rkal;
        for( ResourceKindAttrGroup subGroup : group.getChildGroups() )
        {
            rkal.addAll(getResourceKindAttributes(subGroup));
        }
        return rkal;
    }

    /**
     * Returns the converted symptoms keyed by id; when ids repeat, the last record wins. A null
     * describe service throws before any work. An empty collection yields an empty map, but the
     * localization bean is still fetched.
     */
    public static Map<String, SymptomDefinition> getLocalizedSymptomDefinition(Collection<SymptomDefinitionData> sda, IAdapterKindDescribeDataService describeDataService) {
        Map<String, SymptomDefinition> results = new HashMap<String, SymptomDefinition>();
        if( describeDataService == null )
            throw new RuntimeException("AdapterKindDescribeDataService is null.");

        Set<String> adapterKinds = new HashSet<String>();
        Set<String> resourceKinds = new HashSet<String>();
        Map<String,  AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = new HashMap<String,   AdapterKindLanguageNamesUtil.FullFallBackNames>();
        Map<String,  AdapterKindLanguageNamesUtil.FullFallBackNames> sk2nameMap = new HashMap<String,   AdapterKindLanguageNamesUtil.FullFallBackNames>();
        Map<String,ResourceKindNames> ak2resKindMap = new HashMap<String, ResourceKindNames>();

        SpringService.getInstance();
        LocalizationDataService localizationDataService = (LocalizationDataService)SpringService.getBean(SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE,LocalizationDataService.class);

        // First pass. Each distinct solution source is fetched once. When its names are null, the
        // failure is logged and the source stays out of sk2nameMap, so later lookups give null
        // names.
        for (SymptomDefinitionData ad : sda) {

            String solutionSource = ad.getSolutionSource();
            if (StringUtils.isNotBlank(solutionSource))
            {
                if (!sk2nameMap.containsKey(solutionSource))
                {
                    AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames =localizationDataService.getFullFallBackNames(LocaleUtils.LocalizationSourceKindEnum.SOLUTION,solutionSource);
                    if(localizedNames != null)
                        sk2nameMap.put(solutionSource, localizedNames);
                    else
                    logger.error(LocalizedMsg._tr("Cannot fetch localizedNames for solution %1.",solutionSource));
                }
            }

            if(StringUtils.isNotBlank(ad.getAdapterSource()))
                adapterKinds.add(ad.getAdapterSource());

            // "ALL" is never fetched as an adapter kind; its name comes from the "vCenter
            // Operations Adapter" entry instead.
            if( !ad.getAdapterKind().equals("ALL"))
            {
                adapterKinds.add(ad.getAdapterKind());
            }
            // Every record contributes a resource kind to the name loader. "All" is loaded as
            // "vSphere World", the same kind used for the metric lookups further down.
            if( !ad.getResourceKind().equals("All"))
            {
                resourceKinds.add(ad.getResourceKind());
            }
            else
                // "All" resource kinds are looked up via the vSphere World kind
                resourceKinds.add("vSphere World");
        }

        MetricLocalizedNameLoader nameLoader = getLocalizedNameLoader(adapterKinds,resourceKinds);
        if (nameLoader == null)
            logger.error("Failed to get Metric localized name loader");

        // The containsKey guards only matter if the fetched list repeats a key, since the maps
        // start empty.
        List<AdapterKind> adapterDescribes = describeDataService.fetchWillNotModify(adapterKinds);
        for (AdapterKind ak : adapterDescribes)
        {
            if (!ak2nameMap.containsKey(ak.getKey()))
            {
                AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak.getLangNamesUtil().getFullFallBackNames();
                // This assert only runs with assertions enabled; otherwise a null table would be
                // stored.
                assert localizedNames != null;
                ak2nameMap.put(ak.getKey(), localizedNames);
            }
            if (!ak2resKindMap.containsKey(ak.getKey()))
            {
                ResourceKindNames res = getLocalizedResourceKinds(describeDataService, ak.getKey());
                if (res != null)
                    ak2resKindMap.put(ak.getKey(), res);
                else
                    logger.error("Cannot fetch localized resource names for adapter"+ak.getKey());
            }
        }

        // Second pass. When a solution source is set, its names take priority over the adapter
        // source's. When both are blank, the adapter source lookup uses a key never stored, so
        // localizedNames is null.
        for (SymptomDefinitionData value : sda) {

            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames;

            if( StringUtils.isNotBlank(value.getSolutionSource()) )
                localizedNames = sk2nameMap.get(value.getSolutionSource());
            else
                localizedNames = ak2nameMap.get(value.getAdapterSource());

            // The setters below overwrite names only when a lookup succeeds, so a failed lookup
            // keeps whatever conversion produced.
            SymptomDefinition sd = value.convertToSymptomDefinition(describeDataService, localizedNames, null);
            results.put(sd.getId(), sd);

            String localizedAdapterKindName = getLocalizedAdapterKind(describeDataService, ak2nameMap,sd.getAdapterKind());
            if( localizedAdapterKindName != null )
                sd.setAdapterKindName(localizedAdapterKindName);

            if( sd.getAdapterSource() != null)
            {
                String localizedAdapterSourceName = getLocalizedAdapterKind(describeDataService,ak2nameMap,sd.getAdapterSource());
                if( localizedAdapterSourceName != null )
                    sd.setAdapterSourceName(localizedAdapterSourceName);
            }

            // The solution display name comes straight from the localization service on each
            // record, not from sk2nameMap.
            if( sd.getSolutionSource() != null )
                sd.setSolutionSourceName(localizationDataService.getLocalizedSolutionName(sd.getSolutionSource()));

            String localizedResourceKindName = getLocalizedResourceKind(ak2nameMap,ak2resKindMap,sd.getAdapterKind(),sd.getResourceKind());
            if( localizedResourceKindName != null )
                sd.setResourceKindName(localizedResourceKindName);

            // Conditions are taken from the source record's states, not from sd, and are updated
            // in place. Only the five listed condition types get localized keys; other types and
            // null states are skipped.
            if( nameLoader != null )
            {
                for( SymptomState state : value.getSymptomStates() )
                {
                    if(state == null)
                        continue;
                    Condition condition = state.getCondition();

                    if(condition instanceof HTCondition || condition instanceof DTCondition
                    || condition instanceof PropertyCondition || condition instanceof SmartThresholdCondition || condition instanceof MetricEventCondition)
                    {
                        String adapterKindToLookup = sd.getAdapterKind();
                        String resourceKindToLookup = sd.getResourceKind();

                        // The sentinels are mapped to concrete kinds for the loader: "ALL" becomes
                        // "VMWARE" and "All" becomes "vSphere World".
                        if( adapterKindToLookup.equals("ALL") )
                            adapterKindToLookup = "VMWARE";

                        if (resourceKindToLookup.equals("All") )
                            resourceKindToLookup = "vSphere World";

                        ResourceKindKey resourceKindKey = new ResourceKindKey(adapterKindToLookup, resourceKindToLookup);
                        if (condition.getKey() != null)
                        {
                            // The key and the target key are localized separately. Each is set
                            // only when the loader returns a pair with a non-null metric key, and
                            // its unit is copied from the pair's second value, which may be null.
                            Pair<MetricKey, String> localizedKeyAndUnit = nameLoader.getMetricLocalizedKeyAndUnit(resourceKindKey, condition.getKey());
                            if (localizedKeyAndUnit != null && localizedKeyAndUnit.getfirst() != null) {
                                condition.setLocalizedMetricKey(localizedKeyAndUnit.getfirst());
                                condition.setUnit(localizedKeyAndUnit.getsecond());
                            }

                        }

                        if (condition.getTargetKey() != null)
                        {
                            Pair<MetricKey, String> localizedTargetKeyAndUnit = nameLoader.getMetricLocalizedKeyAndUnit(resourceKindKey, condition.getTargetKey());
                            if (localizedTargetKeyAndUnit != null && localizedTargetKeyAndUnit.getfirst() != null) {
                                condition.setLocalizedTargetKey(localizedTargetKeyAndUnit.getfirst());
                                condition.setTargetUnit(localizedTargetKeyAndUnit.getsecond());
                            }
                        }


                    }
                }
            }

        }
        return results;
    }

    /**
     * Same two-pass flow as the symptom method, keyed by alert id. There is no metric name loader,
     * so "All" resource kinds are simply left out of resourceKinds.
     */
    public static Map<String, AlertDefinition> getLocalizedAlertDefinition(Collection<AlertDefinitionData> ada, IAdapterKindDescribeDataService describeDataService) {
        Map<String, AlertDefinition> results = new HashMap<String, AlertDefinition>();
        if( describeDataService == null )
            throw new RuntimeException("AdapterKindDescribeDataService is null.");

        SpringService.getInstance();
        LocalizationDataService localizationDataService = (LocalizationDataService)SpringService.getBean(SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE,LocalizationDataService.class);

        Map<String, AdapterKindLanguageNamesUtil.FullFallBackNames> sk2nameMap = new HashMap<String,   AdapterKindLanguageNamesUtil.FullFallBackNames>();
        Set<String> adapterKinds = new HashSet<String>();
        Set<String> resourceKinds = new HashSet<String>();
        // First pass: caches solution names once per distinct source and collects the adapter
        // kinds to describe, skipping the "ALL" sentinel.
        for (AlertDefinitionData ad : ada) {

            String solutionSource = ad.getSolutionSource();
            if (StringUtils.isNotBlank(solutionSource))
            {
                if (!sk2nameMap.containsKey(solutionSource))
                {
                    AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames =localizationDataService.getFullFallBackNames(LocaleUtils.LocalizationSourceKindEnum.SOLUTION,solutionSource);
                    if(localizedNames != null)
                        sk2nameMap.put(solutionSource, localizedNames);
                    else
                        logger.error(LocalizedMsg._tr("Cannot fetch localizedNames for solution %1.",solutionSource));
                }
            }


            if(StringUtils.isNotBlank(ad.getAdapterSource()))
                adapterKinds.add(ad.getAdapterSource());
            if( !ad.getAdapterKind().equals("ALL"))
            {
                adapterKinds.add(ad.getAdapterKind());
            }
            if( !ad.getResourceKind().equals("All"))
            {
                resourceKinds.add(ad.getResourceKind());
            }
        }


        List<AdapterKind> adapterDescribes = describeDataService.fetchWillNotModify(adapterKinds);
        // Both caches are keyed by adapter kind key and are filled only for kinds the describe
        // service returned.
        Map<String,  AdapterKindLanguageNamesUtil.FullFallBackNames> ak2nameMap = new HashMap<String, AdapterKindLanguageNamesUtil.FullFallBackNames>();
        HashMap<String,ResourceKindNames> ak2resKindMap = new HashMap<String,ResourceKindNames>();
        for (AdapterKind ak : adapterDescribes)
        {
            if (!ak2nameMap.containsKey(ak.getKey()))
            {
                AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames = ak.getLangNamesUtil().getFullFallBackNames();
                assert localizedNames != null;
                ak2nameMap.put(ak.getKey(), localizedNames);
            }
            if (!ak2resKindMap.containsKey(ak.getKey()))
            {
                ResourceKindNames res = getLocalizedResourceKinds(describeDataService,ak.getKey());
                if (res != null)
                    ak2resKindMap.put(ak.getKey(),res);
                else
                    logger.error("Cannot fetch localized resource names for adapter " + ak.getKey());
            }
        }

        for (AlertDefinitionData value : ada) {

            AdapterKindLanguageNamesUtil.FullFallBackNames localizedNames;

            // Solution source names take priority over adapter source names, and either may be
            // null when the earlier fetch failed.
            if( StringUtils.isNotBlank(value.getSolutionSource()) )
                localizedNames = sk2nameMap.get(value.getSolutionSource());
            else
                localizedNames = ak2nameMap.get(value.getAdapterSource());

            // Alert conversion takes only the name table; the describe service is not passed.
            AlertDefinition ad = value.convertToAlertDefinition(localizedNames);
            results.put(ad.getId(), ad);

            String localizedAdapterKindName = getLocalizedAdapterKind(describeDataService, ak2nameMap,ad.getAdapterKind());
            if( localizedAdapterKindName != null )
                ad.setAdapterKindName(localizedAdapterKindName);

            if( ad.getAdapterSource() != null)
            {
                String localizedAdapterSourceName = getLocalizedAdapterKind(describeDataService,ak2nameMap,ad.getAdapterSource());
                if( localizedAdapterSourceName != null )
                    ad.setAdapterSourceName(localizedAdapterSourceName);
            }

            if(ad.getSolutionSource() != null)
                ad.setSolutionSourceName(localizationDataService.getLocalizedSolutionName(ad.getSolutionSource()));

            // An alert with adapter kind "ALL" and a concrete resource kind gets no resource kind
            // name, because "ALL" has no entry in ak2resKindMap.
            String localizedResourceKindName = getLocalizedResourceKind(ak2nameMap,ak2resKindMap,ad.getAdapterKind(),ad.getResourceKind());
            if( localizedResourceKindName != null )
                ad.setResourceKindName(localizedResourceKindName);
        }
        return results;
    }
}
