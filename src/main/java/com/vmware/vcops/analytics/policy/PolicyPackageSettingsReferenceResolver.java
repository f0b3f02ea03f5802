/*
 * Marks symptoms, metrics and super metrics of a policy package as reference-enabled when other
 * enabled settings depend on them. resolveCrossReference runs three passes in a fixed order:
 * disabled symptoms used by an enabled problem, then metrics and super metrics read by enabled
 * symptom conditions, then metrics and super metrics whose KPI state is enabled. Each pass gathers
 * ids per resource kind and hands them to initReferenceEnabledPackageElements, which writes
 * updated elements back into the settings map. When an element is the same object the computed
 * parent holds, it is copied and its changed entries are cloned, so the changes go to the copies.
 * The problem pass looks up symptom-to-problem links through the user data service.
 */
package com.vmware.vcops.analytics.policy;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomRelationship;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.MetricAttributeData;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.Symptom;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class PolicyPackageSettingsReferenceResolver {
    private final Logger logger = Logger.getLogger(PolicyPackageSettingsReferenceResolver.class);
    /**
     * Used only by getProblemSymptomRelationshipMap to fetch symptom relationships; set once in
     * the constructor.
     */
    private IUserDataService userDataService = null;

    public PolicyPackageSettingsReferenceResolver(IUserDataService userDataService) {
        this.userDataService = userDataService;
    }

    /**
     * packageMap supplies the settings that are changed; computedParentPolicyElementTypeBaseMap
     * supplies the parent's settings, used to look up symptom definitions and to decide which
     * elements are shared and must be copied. The problem pass runs first, so the symptom pass
     * reads symptom settings whose elements may already have been replaced.
     */
    public void resolveCrossReference(Map<PolicyElementType, PolicyElementBase> packageMap,
            Map<PolicyElementType, PolicyElementBase> computedParentPolicyElementTypeBaseMap) {
        // Each lookup casts to PackageSettings, so a value of any other PolicyElementBase subtype
        // fails with ClassCastException, while a missing type gives null.
        PackageSettings problemSettings = (PackageSettings) packageMap.get(PolicyElementType.PROBLEM);
        PackageSettings symptomSettings = (PackageSettings) packageMap.get(PolicyElementType.SYMPTOM);
        PackageSettings metricSettings = (PackageSettings) packageMap.get(PolicyElementType.METRIC_ATTRIBUTE);
        PackageSettings superMetricSettings = (PackageSettings) packageMap.get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);
        PackageSettings computedParentSymptomSettings =
                (PackageSettings) computedParentPolicyElementTypeBaseMap.get(PolicyElementType.SYMPTOM);
        PackageSettings computedParentMetricSettings =
                (PackageSettings) computedParentPolicyElementTypeBaseMap.get(PolicyElementType.METRIC_ATTRIBUTE);
        PackageSettings computedParentSuperMetricSettings =
                (PackageSettings) computedParentPolicyElementTypeBaseMap.get(PolicyElementType.SUPER_METRIC_ATTRIBUTE);
        resolveProblemSymptomReference(problemSettings, symptomSettings, computedParentSymptomSettings);
        resolveSymptomMetricSuperMetricCrossReference(symptomSettings, computedParentSymptomSettings, metricSettings,
                computedParentMetricSettings, superMetricSettings, computedParentSuperMetricSettings);
        // Metrics and super metrics go through the same KPI logic, each paired with its own parent
        // settings.
        resolveMetricKpiState(metricSettings, computedParentMetricSettings);
        resolveMetricKpiState(superMetricSettings, computedParentSuperMetricSettings);
    }

    /**
     * Collects, per resource kind, the disabled symptom ids that at least one enabled problem
     * references, either in the problem element of that kind or in the element under
     * ALL_RESOURCE_KIND_KEY, and reference-enables them. problemSettings is not read at all when
     * no symptom is disabled.
     */
    private void resolveProblemSymptomReference(PackageSettings problemSettings, PackageSettings symptomSettings,
            PackageSettings computedParentSymptomSettings) {
        Map<ResourceKindKey, java.util.Set<String>> disabledSymptoms = getDisabledSymptoms(symptomSettings);
        if (!disabledSymptoms.isEmpty()) {
            Map<ResourceKindKey, java.util.Set<String>> referenceEnableSymptomIds =
                    new HashMap<ResourceKindKey, java.util.Set<String>>();
            // One lookup covers all kinds; the result is keyed by symptom id only, so the same id
            // disabled under two kinds shares one problem set.
            Map<String, java.util.Set<String>> symptomProblemsIds = getProblemSymptomRelationshipMap(disabledSymptoms);
            for (Map.Entry<ResourceKindKey, java.util.Set<String>> entry : disabledSymptoms.entrySet()) {
                ResourceKindKey resourceKindKey = entry.getKey();
                java.util.Set<String> disabledSymptomIds = entry.getValue();
                PackageElement problemPackageElement =
                        (PackageElement) problemSettings.getSettings().get(resourceKindKey);
                // A problem enabled in the all-resource-kind element counts for every kind, so it
                // reference-enables the symptom under whatever kind disabled it.
                PackageElement allResourceKindPackageElement =
                        (PackageElement) problemSettings.getSettings().get(VMConstants.ALL_RESOURCE_KIND_KEY);
                // Each kind appears once in disabledSymptoms, so this starts as null and the set
                // is created lazily on the first match.
                java.util.Set<String> resKindKeyRefEnableSymptomIds = referenceEnableSymptomIds.get(resourceKindKey);
                if (problemPackageElement != null || allResourceKindPackageElement != null)
                    for (String disabledSymptomId : disabledSymptomIds) {
                        java.util.Set<String> problemIds = symptomProblemsIds.get(disabledSymptomId);
                        // Symptoms with no recorded problem relationship are skipped and stay
                        // disabled.
                        if (problemIds != null)
                            for (String problemId : problemIds)
                                if (problemPackageElement != null
                                        &&
                                        problemPackageElement.isPackageEntryStateEnabled(problemId)
                                        ||
                                        allResourceKindPackageElement != null
                                        && allResourceKindPackageElement.isPackageEntryStateEnabled(problemId)) {
                                    logger.debug((new StringBuilder()).append(
                                            "Set symptom state to reference enabled, symptomId: ").append(
                                                    disabledSymptomId).toString());
                                    if (resKindKeyRefEnableSymptomIds == null) {
                                        resKindKeyRefEnableSymptomIds = new HashSet<String>();
                                        referenceEnableSymptomIds.put(resourceKindKey, resKindKeyRefEnableSymptomIds);
                                    }
                                    resKindKeyRefEnableSymptomIds.add(disabledSymptomId);
                                    // One enabled problem is enough; the break leaves the problem
                                    // loop and moves on to the next disabled symptom. Example:
                                    // symptom S links to P1 and P2, P1 is disabled in both
                                    // elements and P2 is enabled under kind K, so S is added under
                                    // K when P2 is checked.
                                    break;
                                }
                    }
            }

            logger.debug((new StringBuilder()).append("Reference enabled symptom count=").append(
                    referenceEnableSymptomIds.size()).toString());
            // Called even when nothing matched; the callee returns at once on an empty map.
            initReferenceEnabledPackageElements(referenceEnableSymptomIds, symptomSettings,
                    computedParentSymptomSettings);
        }
    }

    /**
     * Builds symptom id to problem ids from the stored relationships, keeping only symptoms that
     * have at least one problem.
     */
    private Map<String, java.util.Set<String>> getProblemSymptomRelationshipMap(
            Map<ResourceKindKey, java.util.Set<String>> disabledSymptoms) {
        Map<String, java.util.Set<String>> symptomProblemsIds = new HashMap<String, java.util.Set<String>>();
        if (!disabledSymptoms.isEmpty()) {
            // A set, so an id disabled under several kinds is requested only once.
            java.util.Set<String> disabledSymptomRelashionshipsIds = new HashSet<String>();
            Iterator<java.util.Set<String>> it = disabledSymptoms.values().iterator();
            do {
                if (!it.hasNext())
                    break;
                java.util.Set<String> symptomIds = it.next();
                String symptomId;
                // The body assigns symptomId and the update clause then adds its relationship key,
                // so each id adds exactly one key.
                for (Iterator<String> iterator1 = symptomIds.iterator(); iterator1.hasNext(); disabledSymptomRelashionshipsIds
                        .add(SymptomRelationship.constructUniqueKey(symptomId)))
                    symptomId = iterator1.next();

            } while (true);
            java.util.Set<SymptomRelationship> symptomRelationships =
                    userDataService.getSymptomRelationships(disabledSymptomRelashionshipsIds);
            Iterator<SymptomRelationship> iterator2 = symptomRelationships.iterator();
            do {
                if (!iterator2.hasNext())
                    break;
                SymptomRelationship symptomRelationship = iterator2.next();
                String symptomId = symptomRelationship.getSymptomId();
                java.util.Set<String> symptomProblemIds = symptomRelationship.getProblemIds();
                // Null or empty problem sets are left out, so callers get null for those symptoms
                // and skip them.
                if (symptomProblemIds != null && !symptomProblemIds.isEmpty())
                    symptomProblemsIds.put(symptomId, symptomProblemIds);
            } while (true);
        }
        return symptomProblemsIds;
    }

    /**
     * Returns, per resource kind, the ids of symptom entries whose isEnabled() is false; kinds
     * with no disabled entries are absent, so an empty map means nothing is disabled.
     */
    private Map<ResourceKindKey, java.util.Set<String>> getDisabledSymptoms(PackageSettings symptomSettings) {
        Map<ResourceKindKey, java.util.Set<String>> disabledSymptoms =
                new HashMap<ResourceKindKey, java.util.Set<String>>();
        java.util.Set<Map.Entry<ResourceKindKey, PackageElement>> entryList =
                symptomSettings.getSettings().entrySet();
        java.util.Iterator<Map.Entry<ResourceKindKey, PackageElement>> iterator = entryList.iterator();
        do {
            if (!iterator.hasNext())
                break;
            Map.Entry<ResourceKindKey, PackageElement> entry = iterator.next();
            ResourceKindKey resourceKindKey = entry.getKey();
            PackageElement symptomPackageElement = entry.getValue();
            Iterator<PackageEntry> it = symptomPackageElement.getSettings().values().iterator();
            do {
                if (!it.hasNext())
                    break;
                PackageEntry packageEntry = it.next();
                if (!packageEntry.isEnabled()) {
                    java.util.Set<String> resKindDisabledSymptomIds = disabledSymptoms.get(resourceKindKey);
                    if (resKindDisabledSymptomIds == null) {
                        resKindDisabledSymptomIds = new HashSet<String>();
                        disabledSymptoms.put(resourceKindKey, resKindDisabledSymptomIds);
                    }
                    resKindDisabledSymptomIds.add(packageEntry.getId());
                }
            } while (true);
        } while (true);
        return disabledSymptoms;
    }

    /**
     * For each enabled symptom entry whose definition has a metric key and an HT, DT, ST or
     * PROPERTY condition, finds the metric or super metric attribute it reads and collects it when
     * initResourceKindMetricAttributeIdsToEnable accepts it. Ids are gathered under the resource
     * kind of the symptom element.
     */
    private void resolveSymptomMetricSuperMetricCrossReference(PackageSettings symptomSettings,
            PackageSettings computedParentSymptomSettings, PackageSettings metricSettings,
            PackageSettings computedParentMetricSettings, PackageSettings superMetricSettings,
            PackageSettings computedParentSuperMetricSettings) {
        Map<ResourceKindKey, java.util.Set<String>> metricAttributeIdsToEnable =
                new HashMap<ResourceKindKey, java.util.Set<String>>();
        Map<ResourceKindKey, java.util.Set<String>> superMetricAttributeIdsToEnable =
                new HashMap<ResourceKindKey, java.util.Set<String>>();
        java.util.Set<Map.Entry<ResourceKindKey, PackageElement>> entryList =
                symptomSettings.getSettings().entrySet();
        java.util.Iterator<Map.Entry<ResourceKindKey, PackageElement>> iterator = entryList.iterator();
        do {
            if (!iterator.hasNext())
                break;
            Map.Entry<ResourceKindKey, PackageElement> entry = iterator.next();
            ResourceKindKey resourceKindKey = entry.getKey();
            PackageElement symptomPackageElement = entry.getValue();
            // The condition type and metric key come from the computed parent, not from the
            // package entry; this element is dereferenced for every entry, so the parent needs an
            // element for each symptom kind.
            PackageElement computedParentSymptomPackageElement =
                    (PackageElement) computedParentSymptomSettings.getSettings().get(resourceKindKey);
            // Either may be null when the package has no settings of that type for the kind; the
            // helper then adds nothing.
            PackageElement metricPackageElement = (PackageElement) metricSettings.getSettings().get(resourceKindKey);
            PackageElement superMetricPackageElement =
                    (PackageElement) superMetricSettings.getSettings().get(resourceKindKey);
            // Fresh sets per kind; only non-empty ones are stored after the entry loop.
            java.util.Set<String> resKindMetricAttributeIdsToEnable = new HashSet<String>();
            java.util.Set<String> resKindSuperMetricAttributeIdsToEnable = new HashSet<String>();
            Iterator<PackageEntry> it = symptomPackageElement.getSettings().values().iterator();
            do {
                if (!it.hasNext())
                    break;
                // The cast goes through Object, so it is not checked at compile time and fails at
                // run time for an entry that is not SymptomData.
                SymptomData symptomData = (SymptomData) (Object) it.next();
                Symptom symptom =
                        (Symptom) computedParentSymptomPackageElement.getSettings().get(symptomData.getId());
                // The definition is looked up for every entry, but only enabled symptoms lead to a
                // metric.
                if (symptomData.isEnabled()) {
                    Constants.ConditionTypeEnum conditionType = symptom.getConditionType();
                    MetricKey metricKey = symptom.getMetricKey();
                    // Symptoms with other condition types or without a metric key add nothing.
                    // Super metric keys are recognised by their UUID; for one whose second node is
                    // named "sm_Abc12" the id used is "abc12".
                    if (metricKey != null
                            &&
                            (conditionType == Constants.ConditionTypeEnum.CONDITION_HT
                                    || conditionType == Constants.ConditionTypeEnum.CONDITION_DT
                                    || conditionType == Constants.ConditionTypeEnum.CONDITION_ST
                            || conditionType == Constants.ConditionTypeEnum.CONDITION_PROPERTY))
                        if (PlatformConstants.isSuperMetricUuid(metricKey)) {
                            // super metric ids are taken from the second key node without the "sm_" prefix
                            String superMetricAttributeId =
                                    metricKey.getNodes().get(1).name
                                            .substring("sm_".length()).toLowerCase();
                            initResourceKindMetricAttributeIdsToEnable(superMetricAttributeId,
                                    superMetricPackageElement,
                                    resKindSuperMetricAttributeIdsToEnable);
                            // The continue only moves to the next entry, just as falling out of
                            // the else branch would.
                            continue;
                        } else {
                            // Plain metrics are matched by the key's attribute in lower case, so
                            // an entry stored under a mixed-case id would not be found.
                            String metricAttributeId = metricKey.getAttribute().toLowerCase();
                            initResourceKindMetricAttributeIdsToEnable(metricAttributeId, metricPackageElement,
                                    resKindMetricAttributeIdsToEnable);
                        }
                }
            } while (true);
            // Kinds whose symptoms read no qualifying attribute get no map entry.
            if (!resKindMetricAttributeIdsToEnable.isEmpty())
                metricAttributeIdsToEnable.put(resourceKindKey, resKindMetricAttributeIdsToEnable);
            if (!resKindSuperMetricAttributeIdsToEnable.isEmpty())
                superMetricAttributeIdsToEnable.put(resourceKindKey, resKindSuperMetricAttributeIdsToEnable);
        } while (true);
        // Passing an empty map does nothing, so the emptiness check used for super metrics below
        // has the same effect.
        initReferenceEnabledPackageElements(metricAttributeIdsToEnable, metricSettings,
                computedParentMetricSettings);
        if (!superMetricAttributeIdsToEnable.isEmpty())
            initReferenceEnabledPackageElements(superMetricAttributeIdsToEnable, superMetricSettings,
                    computedParentSuperMetricSettings);
    }

    /**
     * Adds metricAttributeId when the element holds that attribute and it is either disabled, or
     * not an excluded metric and its DT state is missing or disabled. Examples: disabled
     * attribute, added; enabled, not excluded, DT enabled, not added; enabled and excluded, not
     * added; enabled, not excluded, no DT state, added.
     */
    private void initResourceKindMetricAttributeIdsToEnable(String metricAttributeId,
            PackageElement metricPackageElement, java.util.Set<String> resKindMetricAttributeIdsToEnable) {
        MetricAttributeData metricAttributeData =
                metricPackageElement != null ? (MetricAttributeData) metricPackageElement.getSettings().get(
                        metricAttributeId) : null;
        if (metricAttributeData == null)
            return;
        else
        if (!metricAttributeData.isEnabled()
                ||
                !VMConstants.isExcludeMetric(metricAttributeData.getId())
                && (
                metricAttributeData.getDtState() == null || !metricAttributeData.getDtState().isEnabled()))
            resKindMetricAttributeIdsToEnable.add(metricAttributeId);
    }

    /**
     * Reference-enables every metric attribute whose KPI state is enabled, per kind, against the
     * given parent settings.
     */
    private void resolveMetricKpiState(PackageSettings metricSettings, PackageSettings computedParentMetricSettings) {
        Map<ResourceKindKey, java.util.Set<String>> metricAttributeIdsToEnable =
                new HashMap<ResourceKindKey, java.util.Set<String>>();
        resolveMetricKpiState(metricSettings.getSettings(), metricAttributeIdsToEnable);
        initReferenceEnabledPackageElements(metricAttributeIdsToEnable, metricSettings,
                computedParentMetricSettings);
    }

    /**
     * Appends to enabledMetrics, extending a kind's existing set or creating one only when the
     * first KPI-enabled attribute of that kind is found.
     */
    private void resolveMetricKpiState(Map<ResourceKindKey, PackageElement> metricPackageElements,
            Map<ResourceKindKey, java.util.Set<String>> enabledMetrics) {
        java.util.Set<Map.Entry<ResourceKindKey, PackageElement>> entryList = metricPackageElements.entrySet();
        Map.Entry<ResourceKindKey, PackageElement> metricPackage;
        java.util.Iterator<Map.Entry<ResourceKindKey, PackageElement>> iterator = entryList.iterator();
        do {
            if (!iterator.hasNext())
                break;
            metricPackage = iterator.next();
            ResourceKindKey resourceKindKey = metricPackage.getKey();
            PackageElement packageElement = metricPackage.getValue();
            java.util.Set<String> resKindMetricAttributeIdsToEnable = enabledMetrics.get(resourceKindKey);
            Iterator<PackageEntry> it = packageElement.getSettings().values().iterator();
            do {
                if (!it.hasNext())
                    break;
                PackageEntry packageEntry = it.next();
                // Checked only with assertions on; otherwise the cast below throws for a
                // non-metric entry.
                assert packageEntry instanceof MetricAttributeData;
                MetricAttributeData metricAttrData = (MetricAttributeData) packageEntry;
                ObjectState kpiState = metricAttrData.getKpiState();
                if (kpiState != null && kpiState.isEnabled()) {
                    if (resKindMetricAttributeIdsToEnable == null) {
                        resKindMetricAttributeIdsToEnable = new HashSet<String>();
                        enabledMetrics.put(resourceKindKey, resKindMetricAttributeIdsToEnable);
                    }
                    resKindMetricAttributeIdsToEnable.add(metricAttrData.getId());
                }
            } while (true);
        } while (true);
    }

    /**
     * For each resource kind with ids, replaces packageSettings' element for that kind with one
     * whose listed entries are reference-enabled. A kind is skipped when
     * computedParentPackageSettings is null or has no element for it; an empty map does nothing.
     */
    private void initReferenceEnabledPackageElements(
            Map<ResourceKindKey, java.util.Set<String>> packageEntriesToEnable,
            PackageSettings packageSettings, PackageSettings computedParentPackageSettings) {
        if (!packageEntriesToEnable.isEmpty()) {
            java.util.Set<Map.Entry<ResourceKindKey, java.util.Set<String>>> resourceKindEntries =
                    packageEntriesToEnable.entrySet();
            Iterator<Map.Entry<ResourceKindKey, java.util.Set<String>>> iterator = resourceKindEntries.iterator();
            java.util.Set<String> packageEntries;
            do {
                if (!iterator.hasNext())
                    break;
                Map.Entry<ResourceKindKey, java.util.Set<String>> resourceKindEntry = iterator.next();
                ResourceKindKey resourceKindKey = resourceKindEntry.getKey();
                packageEntries = resourceKindEntry.getValue();
                Map<ResourceKindKey, PackageElement> resourceKindPackageElements = packageSettings.getSettings();
                PackageElement packageElement = resourceKindPackageElements.get(resourceKindKey);
                PackageElement computedParentPackageElement =
                        computedParentPackageSettings != null ? (PackageElement) computedParentPackageSettings
                                .getSettings().get(resourceKindKey) : null;
                // Kinds absent from the parent get no change even when ids were collected for
                // them.
                if (computedParentPackageElement == null)
                    continue;
                // The element counts as shared only when it is the very same object as the
                // parent's (==), not merely equal; the result goes back under the same key of the
                // map returned by getSettings().
                resourceKindPackageElements.put(
                        resourceKindKey,
                        initReferenceEnabledPackageElement(packageElement,
                                packageElement == computedParentPackageElement, packageEntries));
            } while (true);
        }
    }

    /**
     * Applies setReferenceEnabledState to each listed entry and returns the element that holds
     * them: the argument itself, or its copy when isComputedPackageElement is true.
     */
    private PackageElement initReferenceEnabledPackageElement(PackageElement packageElement,
            boolean isComputedPackageElement, java.util.Set<String> referenceEnablePackageEntryIds) {
        // an element shared with the computed parent is copied before its entries are changed
        PackageElement newPackageElement = packageElement;
        if (isComputedPackageElement)
            newPackageElement = packageElement.shallowCopy();
        Map<String, PackageEntry> newSettings = newPackageElement.getSettings();
        String packageEntryId;
        for (Iterator<String> iterator = referenceEnablePackageEntryIds.iterator(); iterator.hasNext();) {
            packageEntryId = iterator.next();
            PackageEntry newPackageEntry = newPackageElement.getPackageEntry(packageEntryId);
            if (newPackageEntry != null) {
                // The entry is cloned so the state change does not touch the object the parent
                // element may hold; the clone then replaces it under its own id in the copy.
                if (isComputedPackageElement)
                    newPackageEntry = newPackageEntry.clone();
                newPackageEntry.setReferenceEnabledState();
                // For an unshared element this puts the same entry back under its id, so the map
                // keeps one entry per id.
                newSettings.put(newPackageEntry.getId(), newPackageEntry);
            } else {
                // An id missing from the element is logged and skipped; the remaining ids are
                // still processed.
                logger.error((new StringBuilder()).append("Not existing entry id is referenced: ").append(
                        packageEntryId).append(" , ").append(newPackageElement.getClass().toString()).toString());
            }
        }

        // Callers must store the returned element, since for a shared element it is a new object.
        return newPackageElement;
    }
}
