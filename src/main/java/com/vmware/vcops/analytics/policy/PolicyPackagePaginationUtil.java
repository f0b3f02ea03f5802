/*
 * Builds the flat list of policy package rows shown for problems, symptoms, metrics and
 * properties, super metrics and custom profiles. getPaginatedPolicyPackageData walks the requested
 * element types and hands each type's PackageSettings and the shared search parameter to one
 * per-type builder. Each builder walks resource kinds and their entries, drops entries the filters
 * reject, resolves display names from the caches, localization data and describe data, and appends
 * matching rows to a list the caller supplies. Text search runs last, on the localized row fields.
 * Rows can then be flagged when their key also appears in a set of uncommitted package changes,
 * and localized name tables are cached per source on the instance.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.globaldata.SuperMetric;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.Fault;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.statsplatform.persistence.util.LocalizeResourceKindKeyUtil;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionCache;
import com.vmware.vcops.analytics.recommendation.RecommendationCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.analytics.utils.MetricLocalizedNameLoader;
import com.vmware.vcops.auth.server.AuthorizationServer;
import com.vmware.vcops.common.l10n.LocaleUtils.LocalizationSourceKindEnum;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttribute;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.ProblemData;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.CustomProfileItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.MetricItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.MetricItemType;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.MetricSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.PackageSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.ProblemItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.ProblemSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.SymptomItem;
import com.vmware.vcops.platform.api.model.policy.pkg.pagination.SymptomSearchParam;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomDoubleThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomIntThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringTrigger;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomTrigger;
import com.vmware.vcops.platform.api.model.profile.CustomProfile;
import com.vmware.vcops.platform.api.model.profile.CustomProfileResult;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.MetricKeyReferences;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PolicyPackagePaginationUtil {
    private final static Logger                             logger                   = Logger.getLogger(PolicyPackagePaginationUtil.class);
    /**
     * The same fixed LDUID is passed to every row built here, so rows carry no per-row LDUID.
     */
    private static final LDUID                              DUMMY_LDUID              = new LDUID("dummy");
    /**
     * First node name a metric key must have, compared case-insensitively, for filterMetricKey to
     * drop it.
     */
    private static final String                             BADGE_METRIC_GROUP       = "badge";
    /**
     * Lowercased names of the nine BadgeMetricEnum metrics listed here; a metric key of the form
     * badge|<name> with one of these names is left out of the metric rows.
     */
    private static final String[]                           filterMetricKeyArray     = {
        VMConstants.BadgeMetricEnum.HEALTH.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.HEALTH_STATE.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.HEALTH_CLASSIC.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.RISK.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.RISK_STATE.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.RISK_CLASSIC.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.EFFICIENCY.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.EFFICIENCY_STATE.getMetricKey().getMetricName().toLowerCase(),
        VMConstants.BadgeMetricEnum.EFFICIENCY_CLASSIC.getMetricKey().getMetricName().toLowerCase() };
    /**
     * Set view of the array, so filterMetricKey tests membership by hash lookup instead of
     * scanning the array.
     */
    private static final Set<String>                        filterMetricKeys         = new HashSet<>(
            Arrays.asList(filterMetricKeyArray));

    /**
     * Lowercased metric keys of the ten badges added below; a symptom whose metric attribute
     * matches one of them is skipped unless badge symptoms are requested or debug logging is on.
     */
    public static Set<String>                               badgeMetricKeys          = new HashSet<>();
    static {
        badgeMetricKeys.add(Badge.WORKLOAD.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.ANOMALY.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.FAULT.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.TIME_REMAINING.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.TIME_REMAINING_WHATIF.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.CAPACITY_REMAINING.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.STRESS.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.WASTE.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.DENSITY.getMetricKey().toLowerCase());
        badgeMetricKeys.add(Badge.COMPLIANCE.getMetricKey().toLowerCase());
    }

    private final IUserDataService                          userDataService;
    private final IAdapterKindDescribeDataService           describeDataService;
    private final AlertDefinitionCache                      alertDefinitionCache;
    private final SymptomDefinitionCache                    symptomDefinitionCache;
    private final RecommendationCache                       recommendationCache;
    /**
     * Supplies the localized adapter kind and resource kind text stored on every row and matched
     * by text search.
     */
    private LocalizeResourceKindKeyUtil                     localizeResourceKindKeyUtil;
    /**
     * Localization tables keyed by localization source (a solution id or an adapter kind), filled
     * lazily by getLocalizedNames and never cleared, so each source is loaded once per instance.
     */
    private Map<String, FullFallBackNames>                  localizedNameMap         = new HashMap<>();

    /**
     * ControllerMain.controller must already be set up, because the describe data service is read
     * from it here rather than passed in.
     */
    public PolicyPackagePaginationUtil(IUserDataService userDataService, AlertDefinitionCache alertDefinitionCache, SymptomDefinitionCache symptomDefinitionCache,
            RecommendationCache recommendationCache) {
        this.userDataService = userDataService;
        this.alertDefinitionCache = alertDefinitionCache;
        this.symptomDefinitionCache = symptomDefinitionCache;
        this.recommendationCache = recommendationCache;
        // Also used directly for fault describe lookups in the symptom builder and for
        // adapter-kind localization in getLocalizedNames.
        describeDataService = ControllerMain.controller.getDataServiceContainer().getDescribeDataService();
        localizeResourceKindKeyUtil = new LocalizeResourceKindKeyUtil(describeDataService);
    }

    /**
     * Returns the rows for all requested element types, concatenated in the iteration order of
     * policyElementTypes. The one search parameter is given to every builder, and the problem,
     * symptom, metric and super metric builders each cast it to their own subtype, so it must be
     * an instance of every subtype the requested types need. Types other than the five handled
     * here add nothing. When unCommittedPkgChangeMap is not null, rows are flagged before they are
     * appended.
     */
    public List<PackageItem> getPaginatedPolicyPackageData(Map<PolicyElementType, PolicyElementBase> packageSettingMap,
            Set<PolicyElementType> policyElementTypes, PackageSearchParam packageSearchParam,
            Map<PolicyElementType, PolicyElementBase> unCommittedPkgChangeMap, boolean isCreate, boolean retrieveBadgeSymptom) {
        List<PackageItem> result = new ArrayList<PackageItem>();
        for (PolicyElementType policyElementType : policyElementTypes) {
            // The map value is cast to PackageSettings for every requested type, so each requested
            // type needs an entry of that class in packageSettingMap.
            PackageSettings packageSettings = (PackageSettings) packageSettingMap.get(policyElementType);
            List<PackageItem> packageItems = new ArrayList<PackageItem>();
            if (policyElementType == PolicyElementType.PROBLEM) {
                this.getPaginatedProblemData(packageSettings, packageSearchParam, packageItems);
            } else if (policyElementType == PolicyElementType.SYMPTOM) {
                this.getPaginatedSymptomData(packageSettings, packageSearchParam, packageItems, retrieveBadgeSymptom);
            } else if (policyElementType == PolicyElementType.METRIC_ATTRIBUTE) {
                this.getPaginatedMetricData(packageSettings, packageSearchParam, packageItems);
            } else if (policyElementType == PolicyElementType.SUPER_METRIC_ATTRIBUTE) {
                this.getPaginatedSuperMetricData(packageSettings, packageSearchParam, packageItems);
            } else if (policyElementType == PolicyElementType.CUSTOM_PROFILE) {
                this.getPaginatedCustomProfileData(packageSettings, packageSearchParam, packageItems);
            }
            // Flags are set per type against that type's own uncommitted settings, so a key
            // present under a different element type does not mark the row.
            if (unCommittedPkgChangeMap != null) {
                updateUnCommittedChangeFlag(packageItems, (PackageSettings) unCommittedPkgChangeMap.get(policyElementType), isCreate);
            }

            result.addAll(packageItems);
        }
        return result;
    }

    /**
     * Marks a row as having an uncommitted change when the uncommitted settings hold an entry
     * under the same resource kind with the row's key. Rows whose resource kind has no uncommitted
     * element are left as they are.
     */
    private void updateUnCommittedChangeFlag(List<PackageItem> packageItems, PackageSettings unCommittedPackageSettings, boolean isCreate) {
        for(PackageItem packageItem: packageItems) {
            PackageElement packageElement = unCommittedPackageSettings.getSettings().get(packageItem.getResourceKindKey());
            if(packageElement != null) {
                // When creating, the row key is cast to String and looked up through
                // getPackageEntry; otherwise it is tested against the key set of the element's
                // settings map.
                if (isCreate) {
                    if (packageElement.getPackageEntry((String) packageItem.getKey()) != null) {
                        packageItem.setUncommittedChange(true);
                    }

                } else {
                    if (packageElement.getSettings().keySet().contains(packageItem.getKey())) {
                        packageItem.setUncommittedChange(true);
                    }
                }
            }
        }
    }
    
    /**
     * Adds one ProblemItem per alert-definition entry that passes the resource-kind, criticality,
     * badge, state and automation-state filters and then the text search. A null filter set means
     * no filtering on that field. Entries missing from the alert definition cache are logged and
     * left out.
     */
    private void getPaginatedProblemData(PackageSettings packageSettings, PackageSearchParam pagination,
            List<PackageItem> packageItems) {
        ProblemSearchParam searchParam = (ProblemSearchParam)pagination;
        Set<ResourceKindKey> resourceKindKeys = searchParam.getResourceKindKeys();
        Set<ObjectState> states = searchParam.getStates();
        Set<ObjectState> automationStates = searchParam.getAutomationStates();
        String searchKey = searchParam.getSearchKey();

        Set<AlertCriticalityEnum> criticalities = searchParam.getCriticalities();
        Set<String> badges = searchParam.getBadges();

        // Rows are gathered in a HashSet, so the order they reach packageItems follows hash
        // iteration, not the order of the package settings.
        Set<ProblemItem> problemItems = new HashSet<>();
        for (Entry<ResourceKindKey, PackageElement> packageElementEntry: packageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = packageElementEntry.getKey();
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            for (PackageEntry packageEntry: packageElementEntry.getValue().getSettings().values()) {
                // The entry id is the alert definition id; a cache miss only drops this entry, the
                // walk goes on.
                AlertDefinitionData data = alertDefinitionCache.getAlertDefinition(packageEntry.getId());
                if (data == null) {
                    logger.info("AlertDefinitionData not in cache, id=" + packageEntry.getId());
                    continue;
                }
                ProblemData problemData = (ProblemData)packageEntry;
                // Only the first alert state from the definition's collection supplies severity
                // and impact for filtering and for the row.
                AlertState alertState = data.getAlertStates().iterator().next();
                if (criticalities != null && !criticalities.contains(alertState.getSeverity())) {
                    continue;
                }
                // Badge filtering compares the impact's key, so the requested badge strings must
                // match those keys exactly.
                if (badges != null && !badges.contains(alertState.getImpact().getKey())) {
                    continue;
                }
                if (states != null && !states.contains(problemData.getState())) {
                    continue;
                }
                if (automationStates != null && !automationStates.contains(problemData.getAutomationState())) {
                    continue;
                }

                // A definition with a solution source is localized from that solution's tables
                // (isPakId true); otherwise from its adapter source's tables.
                String solutionSource = data.getSolutionSource();
                String itemName = getLocalizedName(data.isUserDefined(), data.getName(), data.getNameKey(),
                        solutionSource != null ? solutionSource : data.getAdapterSource(), solutionSource != null);

                String actionableRecommendationDescription = null;
                // A recommendation description is looked up only when the automation state is
                // something other than NOT_APPLICABLE; otherwise it stays null and is skipped by
                // text search.
                if (!ObjectState.NOT_APPLICABLE.equals(problemData.getAutomationState())) {
                    Recommendation recommendation = recommendationCache.getAutomatableRecommendation(data);
                    if (recommendation != null) {
                        actionableRecommendationDescription = recommendation.getDescription();
                    } else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("There is no automatable recommendation for alert definition data id: " + data.getId());
                        }
                    }
                }
                // The symptom count shown and searched is the number of symptoms on the alert
                // definition.
                ProblemItem problemItem = new ProblemItem(DUMMY_LDUID, packageEntry.getId(),
                        problemData.getState(), resourceKindKey,
                        localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey),
                        localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
                        itemName, alertState.getImpact(),
                        data.getSymptoms().size(), alertState.getSeverity(),
                        actionableRecommendationDescription, problemData.getAutomationState());
                problemItems.add(problemItem);
            }
        }

        // Nothing passed the filters, so there is nothing to search.
        if (problemItems.isEmpty()) {
            return;
        }
        for (ProblemItem problemItem: problemItems) {
            // A null search key keeps every filtered row; otherwise problemContainSearchKey
            // decides.
            if (searchKey == null) {
                packageItems.add(problemItem);
            } else {
                if (problemContainSearchKey(problemItem, searchKey)) {
                    packageItems.add(problemItem);
                }
            }
        }
    }
    
    /**
     * Adds SymptomItems for symptom-definition entries that pass the resource-kind, criticality,
     * condition-type and state filters. Non-fault rows get localized metric keys and are added
     * first; fault rows are grouped by adapter kind, their trigger value is replaced by the
     * localized fault name, and they are added afterwards. Text search runs on each group after
     * its localization.
     */
    private void getPaginatedSymptomData(PackageSettings packageSettings, PackageSearchParam pagination,
            List<PackageItem> packageItems, boolean retrieveBadgeSymptom) {
        SymptomSearchParam searchParam = (SymptomSearchParam)pagination;
        Set<ResourceKindKey> resourceKindKeys = searchParam.getResourceKindKeys();
        Set<ObjectState> states = searchParam.getStates();
        String searchKey = searchParam.getSearchKey();

        Set<AlertCriticalityEnum> criticalities = searchParam.getCriticalities();
        Set<ConditionTypeEnum> conditionTypes = searchParam.getConditionTypes();
        
        // Adapter and resource kinds of kept rows; they scope the one MetricLocalizedNameLoader
        // built later.
        Set<String> adapterKinds = new HashSet<>();
        Set<String> resourceKinds = new HashSet<>();
        Set<SymptomItem> symptomItems = new HashSet<>();
        // Fault symptoms keyed by adapter kind, so each adapter's describe data is fetched once
        // for all its fault rows.
        Map<String, Set<SymptomItem>> faultSymptomMap = new HashMap<>();

        for (Entry<ResourceKindKey, PackageElement> packageElementEntry: packageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = packageElementEntry.getKey();
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            for (PackageEntry packageEntry: packageElementEntry.getValue().getSettings().values()) {
            	Symptom symptom = (Symptom)packageEntry;

            	MetricKey metricKey = symptom.getMetricKey();
            	// The badge skip applies only when all three hold: the attribute is a badge key,
            	// retrieveBadgeSymptom is false, and debug logging is off. With debug logging on,
            	// badge symptoms are always returned.
            	if (metricKey != null && badgeMetricKeys.contains(
            			metricKey.getAttribute().toLowerCase()) && !retrieveBadgeSymptom && !logger.isDebugEnabled()) {
            		continue;
            	}

                // Cache misses are logged at info and the entry is dropped.
                SymptomDefinitionInfo symptomDefinitionInfo = symptomDefinitionCache.getSymptomDefinitionInfo(packageEntry.getId());
                if (symptomDefinitionInfo == null) {
                    logger.info("SymptomDefinitionInfo not in cache, id=" + packageEntry.getId());
                    continue;
                }
                SymptomDefinitionData data = symptomDefinitionInfo.getSymptomDefinition();
                // Severity, condition type and operator all come from the first symptom state
                // only.
                SymptomState symptomState = data.getSymptomStates().iterator().next();
                if (criticalities != null && !criticalities.contains(symptomState.getSeverity())) {
                    continue;
                }
                if (conditionTypes != null && !conditionTypes.contains(symptomState.getCondition().getType())) {
                    continue;
                }
                // The state filter reads the package entry's state, which is also the state stored
                // on the row.
                if (states != null && !states.contains(packageEntry.getState())) {
                    continue;
                }

                // Same localization source choice as for problems: solution source when present,
                // else adapter source.
                String solutionSource = data.getSolutionSource();
                String itemName = getLocalizedName(data.isUserDefined(), data.getName(), data.getNameKey(),
                        solutionSource != null ? solutionSource : data.getAdapterSource(), solutionSource != null);

                SymptomItem symptomItem = new SymptomItem(DUMMY_LDUID, symptom.getId(),
                        symptom.getState(), resourceKindKey, 
                        localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey),
                        localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
                        itemName,
                        symptom.getConditionType(),
                        symptom.getTrigger(), metricKey,
                        symptomState.getCondition().getOperator(),
                        symptomState.getSeverity(), symptom.isOverrideThreshold(), symptom.getThreshold());

                // Fault rows are held back because their trigger holds a fault key that is
                // localized further down, after the describe data for the adapter is fetched.
                if (Constants.ConditionTypeEnum.CONDITION_FAULT == symptomItem.getConditionType()) {
                    Set<SymptomItem> faultSymptomSet = faultSymptomMap.get(symptomItem.getResourceKindKey().adapterKind);
                    if (faultSymptomSet == null) {
                        faultSymptomSet = new HashSet<SymptomItem>();
                        faultSymptomMap.put(symptomItem.getResourceKindKey().adapterKind, faultSymptomSet);
                    }
                    faultSymptomSet.add(symptomItem);
                } else {
                    symptomItems.add(symptomItem);
                }

                // Recorded for fault and non-fault rows alike, though only the non-fault rows use
                // the loader built from them.
                adapterKinds.add(resourceKindKey.adapterKind);
                resourceKinds.add(resourceKindKey.resourceKind);
            }
        }

        if (!symptomItems.isEmpty()) {
            // Built only when there are non-fault rows, and once per call, covering every adapter
            // and resource kind seen.
            MetricLocalizedNameLoader metricLocalizedNameLoader = new MetricLocalizedNameLoader(adapterKinds,                   
                    resourceKinds, Collections.<AttributeKey>emptySet(), true);

            for (SymptomItem symptomItem: symptomItems) {
                // The row's current localized metric key serves as the lookup key; rows with no
                // metric key keep null and are matched on other fields.
                MetricKey metricKey = symptomItem.getLocalizedMetricKey();
                if (metricKey != null) {
                    MetricKey localizedMetricKey = metricLocalizedNameLoader.getMetricLocalizedKey(symptomItem.getResourceKindKey(), metricKey);
                    symptomItem.setLocalizedMetricKey(localizedMetricKey);
                }
                // Non-fault rows are searched after their metric key is localized, so a search
                // matches the localized metric text.
                if (searchKey == null) {
                    packageItems.add(symptomItem);
                } else {
                    if (symptomContainSearchKey(symptomItem, searchKey)) {
                        packageItems.add(symptomItem);
                    }
                }
            }
        }

        // Replaces each fault row's trigger value with the localized fault name, matching the
        // trigger text against the adapter's fault keys ignoring case.
        for (Entry<String, Set<SymptomItem>> entry : faultSymptomMap.entrySet()) {
            String adapterKindStr = entry.getKey();
            // Adapters with no describe data or no faults are skipped; their fault rows keep the
            // raw key but are still added below.
            AdapterKind adapterDescribe = describeDataService.fetchWillNotModify(entry.getKey());
            if (adapterDescribe == null) {
                continue;
            }
            List<Fault> faults = adapterDescribe.getFaults();
            if (faults == null || faults.isEmpty()) {
                continue;
            }
            Set<SymptomItem> faultSymptomItems = entry.getValue();
            for (SymptomItem symptomItem : faultSymptomItems) {
                // Fault rows are assumed to carry a SymptomStringTrigger whose value is the fault
                // key.
                String key = ((SymptomStringTrigger)symptomItem.getTrigger()).getVal();
                for (Fault fault : faults) {
                    // The first fault whose key matches wins; for example a trigger value "abc"
                    // matches a fault key "ABC", its name key is localized, and the loop stops.
                    if (fault.getKey().equalsIgnoreCase(key)) {
                        int nameKey = fault.getNameKey();
                        // Fault names are localized as built-in names of the adapter kind (not
                        // user-defined, not a solution), falling back to the raw key when no
                        // localized name exists.
                        String localizedName = getLocalizedName(false, key, nameKey, adapterKindStr, false);
                        ((SymptomStringTrigger) symptomItem.getTrigger()).setVal(localizedName);
                        break;
                    }
                }
            }
        }

        // Fault rows are appended after all non-fault rows and searched on their now-localized
        // trigger value.
        for (Set<SymptomItem> faultSymptomItems : faultSymptomMap.values()) {
            for (SymptomItem symptomItem: faultSymptomItems) {
                if (searchKey == null) {
                    packageItems.add(symptomItem);
                } else {
                    if (symptomContainSearchKey(symptomItem, searchKey)) {
                        packageItems.add(symptomItem);
                    }
                }
            }
        }
     }

    /**
     * True when the key has exactly two nodes, the first is "badge" in any case, and the
     * lowercased second is in filterMetricKeys. Keys with any other node count are never filtered.
     */
    private boolean filterMetricKey(MetricKey metricKey) {
        MetricKey.NodeList nodeList = metricKey.getNodes();
        if (nodeList.size() == 2 && nodeList.get(0).name.equalsIgnoreCase(BADGE_METRIC_GROUP) &&
                filterMetricKeys.contains(nodeList.get(1).name.toLowerCase())) {
            return true;
        }
        return false;
    }
    
    /**
     * Adds MetricItems for plain metric and property entries that are not hidden, not super
     * metrics, of a requested item type, in the requested states, and not one of the filtered
     * badge metrics. Kept rows get localized metric keys from one loader, then pass through text
     * search.
     */
    private void getPaginatedMetricData(PackageSettings packageSettings, PackageSearchParam pagination,
            List<PackageItem> packageItems) {
        MetricSearchParam searchParam = (MetricSearchParam)pagination;
        Set<ResourceKindKey> resourceKindKeys = searchParam.getResourceKindKeys();
        Set<ObjectState> states = searchParam.getStates();
        String searchKey = searchParam.getSearchKey();

        Set<ObjectState> kpiStates = searchParam.getKpiStates();
        Set<ObjectState> dtStates = searchParam.getDtStates();
        // Asking for MANUAL_ENABLED also admits REFERENCE_ENABLED entries; the sets from the
        // search parameter are extended in place, so the caller's object sees the extra state
        // afterwards.
        if (states != null && states.contains(ObjectState.MANUAL_ENABLED)) {
        	states.add(ObjectState.REFERENCE_ENABLED);
        }
        if (kpiStates != null && kpiStates.contains(ObjectState.MANUAL_ENABLED)) {
        	kpiStates.add(ObjectState.REFERENCE_ENABLED);
        }
        if (dtStates != null && dtStates.contains(ObjectState.MANUAL_ENABLED)) {
        	dtStates.add(ObjectState.REFERENCE_ENABLED);
        }
        Set<MetricItemType> metricItemTypes = searchParam.getMetricItemTypes();
        // When item types are given but include neither METRIC nor PROPERTY, no entry here could
        // match, so the walk is skipped.
        if (metricItemTypes != null && !metricItemTypes.contains(MetricItemType.METRIC)
                && !metricItemTypes.contains(MetricItemType.PROPERTY)) {
            return;
        }
        Set<String> adapterKinds = new HashSet<>();
        Set<String> resourceKinds = new HashSet<>();

        Set<MetricItem> metricItems = new HashSet<>();
        for (Entry<ResourceKindKey, PackageElement> packageElementEntry: packageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = packageElementEntry.getKey();
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            for (PackageEntry packageEntry: packageElementEntry.getValue().getSettings().values()) {
                MetricAttribute metricAttribute = (MetricAttribute)packageEntry;
                String id = metricAttribute.getId();
                // Hidden attributes never appear, whatever the filters.
                if (metricAttribute.isHidden()) {
                    continue;
                }
                // Super metric ids are left to the super metric builder, which names them from
                // user data.
                if (PlatformConstants.isSuperMetricUuid(MetricKey.parseMetricKey(id))) {
                    continue;
                }
                if (metricItemTypes != null) {
                    // Skips the entry when it is not a wanted kind. Example: types {PROPERTY} and
                    // a non-property attribute; the first clause is true since METRIC is absent,
                    // the second is true since the attribute is not a property, so it is skipped.
                    if ((!metricItemTypes.contains(MetricItemType.METRIC) || metricAttribute.isProperty()) &&
                            (!metricItemTypes.contains(MetricItemType.PROPERTY) || !metricAttribute.isProperty())) {
                        continue;
                    }
                }
                if (states != null && !states.contains(metricAttribute.getState())) {
                    continue;
                }
                if (kpiStates != null && !kpiStates.contains(metricAttribute.getKpiState())) {
                    continue;
                }
                if (dtStates != null && !dtStates.contains(metricAttribute.getDtState())) {
                    continue;
                }
                // The row's metric key is resolved from the raw id before the badge filter is
                // applied.
                MetricKey metricKey = MetricKeyReferences.getMetricKey(id);
                if (filterMetricKey(metricKey)) {
                    continue;
                }

                // The resolved key is passed as both metric key and localized key; the localized
                // one is replaced after the loader runs.
                MetricItem metricItem = new MetricItem(DUMMY_LDUID, id, metricAttribute.getState(),
                        resourceKindKey, localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey),
                        localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
                        metricKey, metricKey,
                        metricAttribute.isProperty() ? MetricItemType.PROPERTY : MetricItemType.METRIC,
                        metricAttribute.getKpiState(),
                        metricAttribute.getDtState());
                metricItems.add(metricItem);
                adapterKinds.add(resourceKindKey.adapterKind);
                resourceKinds.add(resourceKindKey.resourceKind);
            }
        }

        // With no rows, the localization loader is not built.
        if (metricItems.isEmpty()) {
            return;
        }

        // One loader covers every adapter and resource kind seen, so localization costs one load
        // per call rather than one per row.
        MetricLocalizedNameLoader metricLocalizedNameLoader = new MetricLocalizedNameLoader(adapterKinds,
                resourceKinds, Collections.<AttributeKey>emptySet(), true);

        for (MetricItem metricItem: metricItems) {
            MetricKey localizedMetricKey = metricLocalizedNameLoader.getMetricLocalizedKey(metricItem.getResourceKindKey(),
                    metricItem.getMetricKey());
            metricItem.setLocalizedMetricKey(localizedMetricKey);
            // Search runs against the localized metric key set just above.
            if (searchKey == null) {
                packageItems.add(metricItem);
            } else {
                if (metricContainSearchKey(metricItem, searchKey)) {
                    packageItems.add(metricItem);
                }
            }
        }
    }
    
    /**
     * Adds MetricItems of type SUPER_METRIC, named from the super metrics held in user data. There
     * is no localization step: the key is built from the fixed group "Super Metric" and the super
     * metric's name.
     */
    private void getPaginatedSuperMetricData(PackageSettings packageSettings, PackageSearchParam pagination,
            List<PackageItem> packageItems) {
        MetricSearchParam searchParam = (MetricSearchParam)pagination;
        Set<ResourceKindKey> resourceKindKeys = searchParam.getResourceKindKeys();
        Set<ObjectState> states = searchParam.getStates();
        String searchKey = searchParam.getSearchKey();

        Set<ObjectState> kpiStates = searchParam.getKpiStates();
        Set<ObjectState> dtStates = searchParam.getDtStates();
        // Same in-place widening as in the metric builder: MANUAL_ENABLED also admits
        // REFERENCE_ENABLED.
        if (states != null && states.contains(ObjectState.MANUAL_ENABLED)) {
        	states.add(ObjectState.REFERENCE_ENABLED);
        }
        if (kpiStates != null && kpiStates.contains(ObjectState.MANUAL_ENABLED)) {
        	kpiStates.add(ObjectState.REFERENCE_ENABLED);
        }
        if (dtStates != null && dtStates.contains(ObjectState.MANUAL_ENABLED)) {
        	dtStates.add(ObjectState.REFERENCE_ENABLED);
        }
        Set<MetricItemType> metricItemTypes = searchParam.getMetricItemTypes();
        // When item types are given without SUPER_METRIC, no super metric rows are produced.
        if (metricItemTypes != null && !metricItemTypes.contains(MetricItemType.SUPER_METRIC)) {
            return;
        }
        // Loaded once per call before the walk; every entry is named from this snapshot.
        Map<UUID, String> superMetricIdToNameMap = getSuperMetricIdToNameMap();

        for (Entry<ResourceKindKey, PackageElement> packageElementEntry: packageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = packageElementEntry.getKey();
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            for (PackageEntry packageEntry: packageElementEntry.getValue().getSettings().values()) {
                MetricAttributeData metricAttributeData = (MetricAttributeData)packageEntry;
                if (states != null && !states.contains(metricAttributeData.getState())) {
                    continue;
                }
                if (kpiStates != null && !kpiStates.contains(metricAttributeData.getKpiState())) {
                    continue;
                }
                if (dtStates != null && !dtStates.contains(metricAttributeData.getDtState())) {
                    continue;
                }

                // The entry id must be a UUID string, since UUID.fromString throws
                // IllegalArgumentException otherwise. Ids with no matching super metric are
                // dropped.
                String name = superMetricIdToNameMap.get(UUID.fromString(packageEntry.getId()));
                if (name == null) {
                    continue;
                }
                // For a super metric named "CPU Sum", for example, the key has the two nodes
                // "Super Metric" and "CPU Sum", and search matches on that key's text.
                MetricKey metricKey = new MetricKey(new String[] {"Super Metric", name});

                MetricItem metricItem = new MetricItem(DUMMY_LDUID, packageEntry.getId(), packageEntry.getState(),
                        resourceKindKey, localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey),
                        localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
                        metricKey, metricKey, MetricItemType.SUPER_METRIC,
                        metricAttributeData.getKpiState(),
                        metricAttributeData.getDtState());
                
                if (searchKey == null) {
                    packageItems.add(metricItem);
                } else {
                    if (metricContainSearchKey(metricItem, searchKey)) {
                        packageItems.add(metricItem);
                    }
                }
            }
        }
    }
    
    /**
     * Adds CustomProfileItems for entries that pass the resource-kind and state filters and whose
     * id names a known custom profile. Only the base search parameter fields are read, so no cast
     * is needed here.
     */
    private void getPaginatedCustomProfileData(PackageSettings packageSettings, PackageSearchParam pagination,
            List<PackageItem> packageItems) {
        Set<ResourceKindKey> resourceKindKeys = pagination.getResourceKindKeys();
        Set<ObjectState> states = pagination.getStates();
        String searchKey = pagination.getSearchKey();

        Map<UUID, String> customProfileIdToNameMap = getCustomProfileIdToNameMap();
        // With no custom profiles known, no entry could be named, so the walk is skipped.
        if (customProfileIdToNameMap.isEmpty()) {
            return;
        }
        for (Entry<ResourceKindKey, PackageElement> packageElementEntry: packageSettings.getSettings().entrySet()) {
            ResourceKindKey resourceKindKey = packageElementEntry.getKey();
            if (resourceKindKeys != null && !resourceKindKeys.contains(resourceKindKey)) {
                continue;
            }
            for (PackageEntry packageEntry: packageElementEntry.getValue().getSettings().values()) {
                if (states != null && !states.contains(packageEntry.getState())) {
                    continue;
                }

                // Entry ids are parsed as UUIDs; a non-UUID id throws, and an id with no known
                // profile is dropped.
                String name = customProfileIdToNameMap.get(UUID.fromString(packageEntry.getId()));
                if (name == null) {
                    continue;
                }

                CustomProfileItem customProfileItem = new CustomProfileItem(DUMMY_LDUID, packageEntry.getId(), packageEntry.getState(),
                        resourceKindKey, localizeResourceKindKeyUtil.getLocalizedAdapterKind(resourceKindKey),
                        localizeResourceKindKeyUtil.getLocalizedResourceKind(resourceKindKey),
                        name);
                if (searchKey == null) {
                    packageItems.add(customProfileItem);
                } else {
                    if (customProfileContainSearchKey(customProfileItem, searchKey)) {
                        packageItems.add(customProfileItem);
                    }
                }
            }
        }
    }
    
    /**
     * Maps each super metric UUID to its name; if two share a UUID, the later one in the list
     * wins.
     */
    private Map<UUID, String> getSuperMetricIdToNameMap() {
        List<SuperMetric> superMetrics = userDataService.getSuperMetrics();
        Map<UUID, String> idToNameMap = new HashMap<>();

        for (SuperMetric superMetric: superMetrics) {
            idToNameMap.put(superMetric.getUuid(), superMetric.getName());
        }
        return idToNameMap;
    }
    
    /**
     * Maps each custom profile id to its name, or returns an empty map when the service returns no
     * result, which makes the caller add nothing.
     */
    private Map<UUID, String> getCustomProfileIdToNameMap() {
        Map<UUID, String> idToNameMap = new HashMap<>();

        CustomProfileResult result = ControllerMain.controller.getCustomProfileService().getAllCustomProfiles();
        if(result == null) {
            return idToNameMap;
        }
        for (CustomProfile customProfile: result.getCustomProfiles()) {
            idToNameMap.put(customProfile.getId(), customProfile.getName());
        }
        return idToNameMap;
    }
    
    /**
     * True when the key occurs in the name, localized adapter or resource kind, recommendation
     * description, or the decimal symptom count. Text fields are lowercased but the key is used as
     * given, so it must already be lower case to match them. A count of 12 matches the key "1" or
     * "2" as well as "12".
     */
    private boolean problemContainSearchKey(ProblemItem problemItem, String searchKey) {
        return problemItem.getName().toLowerCase().contains(searchKey) ||
                problemItem.getLocalizedAdapterKind().toLowerCase().contains(searchKey) ||
                problemItem.getLocalizedResourceKind().toLowerCase().contains(searchKey) ||
                (problemItem.getActionableRecommendationDescription() != null && 
                        problemItem.getActionableRecommendationDescription().toLowerCase().contains(searchKey)) ||
                        String.valueOf(problemItem.getSymptomCount()).contains(searchKey);
    }
    
    /**
     * Tries name and kinds, then the localized metric key, then a string trigger value, then the
     * threshold. The key is compared as given against lowercased text, so it must already be lower
     * case to match text fields.
     */
    private boolean symptomContainSearchKey(SymptomItem symptomItem, String searchKey) {
        if (symptomItem.getName().toLowerCase().contains(searchKey) ||
                symptomItem.getLocalizedAdapterKind().toLowerCase().contains(searchKey) ||
                symptomItem.getLocalizedResourceKind().toLowerCase().contains(searchKey)) {
            return true;
        }
        // Rows with no metric key skip this test and go on to trigger and threshold.
        if (symptomItem.getLocalizedMetricKey() != null && symptomItem.getLocalizedMetricKey().toString().toLowerCase().contains(searchKey)) {
            return true;
        }
        
        // For fault rows the trigger value holds the localized fault name by the time this runs.
        SymptomTrigger symptomTrigger = symptomItem.getTrigger();
        if (symptomTrigger instanceof SymptomStringTrigger) {
        	SymptomStringTrigger trigger = ((SymptomStringTrigger) symptomTrigger);
        	String val = trigger.getVal();
        	if (val != null && val.toLowerCase().contains(searchKey)) {
        		return true;
        	}
        }
        
        // The threshold branch returns its own result, so once a typed threshold with a value is
        // reached no further field is tried.
        SymptomThreshold symptomThreshold = symptomItem.getThreshold();
        if (symptomThreshold instanceof SymptomDoubleThreshold) {
            Double val = ((SymptomDoubleThreshold)symptomThreshold).getVal();
            if (val != null) {
                // Doubles are matched on their String.valueOf form; 85.0 gives "85.0", which
                // contains "85" but not "85.00".
                return String.valueOf(val).contains(searchKey);
            }
        } else if (symptomThreshold instanceof SymptomStringThreshold) {
        	String val = ((SymptomStringThreshold) symptomThreshold).getVal();
        	if (val != null) {
        		return val.toLowerCase().contains(searchKey);
        	}
        } else if (symptomThreshold instanceof SymptomIntThreshold) {
        	// Int thresholds always decide the result, since the value is converted straight to
        	// text.
        	return String.valueOf(((SymptomIntThreshold) symptomThreshold).getVal()).contains(searchKey);
        }
        
        return false;
    }
    
    /**
     * Matches the key against the localized adapter and resource kinds and the localized metric
     * key's text; the localized key must be set before this is called.
     */
    private boolean metricContainSearchKey(MetricItem metricItem, String searchKey) {
        return metricItem.getLocalizedAdapterKind().toLowerCase().contains(searchKey) ||
                metricItem.getLocalizedResourceKind().toLowerCase().contains(searchKey) ||
                metricItem.getLocalizedMetricKey().toString().toLowerCase().contains(searchKey);
    }
    
    /**
     * Matches the key against the profile name and the localized adapter and resource kinds.
     */
    private boolean customProfileContainSearchKey(CustomProfileItem customProfileItem, String searchKey) {
        return customProfileItem.getName().toLowerCase().contains(searchKey) ||
                customProfileItem.getLocalizedAdapterKind().toLowerCase().contains(searchKey) ||
                customProfileItem.getLocalizedResourceKind().toLowerCase().contains(searchKey);
    }
    
    /**
     * Gives the display name: user-defined items keep their own name; others use the short
     * description for nameKey from the source's localization table, then the long one, and fall
     * back to the raw name when neither is found.
     */
    private String getLocalizedName(boolean isUserDefined, String name, Integer nameKey, String localizationSource, boolean isPakId) {
        String itemName = null;
        if (isUserDefined) {
            itemName = name;
        } else {
            FullFallBackNames localizedNames = getLocalizedNames(localizationSource, isPakId);
            assert (localizedNames != null);
            // Example: if nameKey 7 has no short description but a long one, the long one is
            // returned; if the key has no entry at all, the raw name is used.
            LocalizedName localizedName = localizedNames.getLocalizedName(nameKey);
            if (localizedName != null) {
                itemName = localizedName.getShortDescription();
                if (itemName == null) {
                    itemName = localizedName.getLongDescription();
                }
            }
        }
        if (itemName == null) {
            itemName = name;
        }
        return itemName;
    }
    
    /**
     * Returns the localization table for a source, loading it on first use and caching it in
     * localizedNameMap. A null source is neither loaded nor cached, and the map lookup returns
     * null for it.
     */
    private FullFallBackNames getLocalizedNames(String localizationSource, boolean isPakId) {
        FullFallBackNames localizedNames = localizedNameMap.get(localizationSource);
        if (localizedNames == null && localizationSource != null) {
            // A solution source is read from the solution localization data; any other source is
            // treated as an adapter kind and read from its describe data.
            if (isPakId) {
                localizedNames = AuthorizationServer.getLocalizationDataService().getFullFallBackNames(LocalizationSourceKindEnum.SOLUTION,
                        localizationSource);
            } else {
                AdapterKind adapterKind = describeDataService.fetchWillNotModify(localizationSource);
                if (adapterKind == null) {
                    // An adapter source with no describe data throws, which aborts the whole
                    // listing call.
                    throw new RuntimeException("Failed to fetch adapter kind " + localizationSource);
                }
                localizedNames = adapterKind.getLangNamesUtil().getFullFallBackNames();
            }
            assert (localizedNames != null);
            // Cached per source, so later rows from the same adapter or solution reuse the table
            // without another fetch.
            localizedNameMap.put(localizationSource, localizedNames);
        }
        return localizedNames;
    }
}
