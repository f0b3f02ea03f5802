/*
 * Keeps alert definitions in two Geode regions, one mapping each active definition id to its
 * evaluation plan and one holding definitions marked deleted, and answers lookups, text searches,
 * filtered and paged queries and localization requests from them. On a miss it reads the
 * definition from the user data store and caches the result. `initialize` must run before any
 * other call, because it binds both regions and the data services that every other method reads.
 * Listener classes push definition name changes and deletions to the alarm DB name table on a
 * separate executor, and `NameSyncTask` periodically rewrites the whole name and resource kind
 * tables.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.impl.AlarmDBNameSqlDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.analytics.alertnote.AlertUserSync;
import com.vmware.vcops.analytics.utils.SymptomAlertDefUtils;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.alertdefinition.AlertDefinitionResult;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefField;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefFilterGroup;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefQuerySpec;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.common.comparator.AlertDefinitionComparator;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches alert definitions with their evaluation plans, provides querying and localization
 * of the cached definitions, and keeps the alert definition names in the DB in sync.
 * 
 */
public class AlertDefinitionCache {
    /**
     * Package-private and static so that the static nested `NameSyncTask` can log through it.
     */
    static Logger logger = LoggerFactory.getLogger(AlertDefinitionCache.class);
    /**
     * Created eagerly when the class loads, so `getInstance` needs no locking; the instance is
     * unusable until `initialize` has set its regions and services.
     */
    private static AlertDefinitionCache instance = new AlertDefinitionCache();

    private AlertDefinitionCache() {
        // Private constructor as this class is implemented as singleton class
    }

    /**
     * Every caller gets the same instance, so the two regions and the services set in `initialize`
     * are shared state across all callers.
     */
    public static AlertDefinitionCache getInstance() {
        return instance;
    }

    /**
     * Active definitions only: the key is the definition id and the value is the evaluation plan,
     * which also carries the `AlertDefinitionData` that the lookup and query methods read.
     */
    private Region<String, AlertEvaluationPlanData> alertIdToEvalPlan;
    /**
     * Definitions whose status marks them deleted, keyed by id; an id normally lives in at most
     * one of the two regions, because `update` removes the plan when it stores a deleted
     * definition.
     */
    private Region<String, AlertDefinitionData> deletedAlertDefs;
    private IUserDataService userDataService = null;
    /**
     * Passed to the localization utility and to `NameSyncTask`, so localized names come from the
     * adapter kind describe data.
     */
    private IAdapterKindDescribeDataService describeDataService;

    /**
     * The order matters: both services are checked before the regions are bound, so a missing bean
     * fails fast with a RuntimeException instead of leaving a partially initialized cache.
     */
    public void initialize(IUserDataService userDataService) {
        logger.info("initialize alert definition cache");
        if (userDataService == null) throw new RuntimeException("Null UserDataService bean");
        this.userDataService = userDataService;
        // Read from the global analytics container, so `AnalyticsMain.analytics` must already be
        // set up when this runs.
        describeDataService = AnalyticsMain.analytics.getDataServiceContainer().getDescribeDataService();
        if (describeDataService == null) throw new RuntimeException("Null AdapterKindDescribeDataService bean");
        // Needs a Geode cache already created and open in this process; otherwise initialization
        // aborts with a RuntimeException.
        Cache instanceCache = CacheFactory.getAnyInstance();
        if (instanceCache == null || instanceCache.isClosed()) {
            throw new RuntimeException("cache can't be null");
        }
        this.alertIdToEvalPlan = instanceCache.getRegion("RC_ALERT_DEFINITION_REGION");
        this.deletedAlertDefs = instanceCache.getRegion("RC_DELETED_ALERT_DEFINITION_REGION");
        IGlobalPersistence p = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        // Registers a change listener with global persistence so that definition changes made
        // elsewhere reach this cache.
        p.registerNotificationListener(new AlertDefinitionChangeListener());
        // The periodic name sync is scheduled only when the alarm DB SQL store is enabled; without
        // it no `NameSyncTask` runs.
        if (PersistenceService.isAlarmDBSqlEnabled()) {
            ScheduledExecutorService scheduler = SpringService.getInstance().
                getBean("alarmDBNameSyncExecutorService", ScheduledExecutorService.class);
            // The first sync runs 60 minutes after initialization and then every 60 minutes, and
            // only when the alarm DB SQL store is enabled.
            scheduler.scheduleAtFixedRate(new NameSyncTask(this, describeDataService), 60, 60, TimeUnit.MINUTES);
        }
        // The alert user sync is initialized last, after both regions and the change listener are
        // in place.
        AlertUserSync.getInstance().initialize();
    }

    /**
     * Bulk warm-up from the store; the ids already cached are left untouched, so entries added
     * earlier by lookups or updates are never overwritten here.
     */
    public void loadCache() {
        Set<AlertDefinitionData> alertDefs = null;
        try {
            // A failure reading the store is only logged; `alertDefs` stays null and the cache is
            // left as it was.
            alertDefs = this.userDataService.getAllAlertDefinitions();
        } catch (Exception e) {
            logger.error("Failed to get alert definitions from KV store", e);
        }
        if (alertDefs != null) {
            for (AlertDefinitionData alertDef : alertDefs) {
                // Deleted definitions go only to the deleted region and never get an evaluation
                // plan.
                if (alertDef.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
                    if (this.deletedAlertDefs.get(alertDef.getAlertDefinitionId()) != null) {
                        continue;
                    }
                    // `putIfAbsent` after the `get` check keeps a value written by another member
                    // or thread between the two calls.
                    this.deletedAlertDefs.putIfAbsent(alertDef.getAlertDefinitionId(), alertDef);
                }
                else {
                    if (this.alertIdToEvalPlan.get(alertDef.getAlertDefinitionId()) != null) {
                        continue;
                    }
                    // If plan creation returns null, the definition is not cached at all, and a
                    // later `getEvalPlan` will try to load it again.
                    AlertEvaluationPlanData evalPlanData = AlertEvaluationPlan.createPlan(alertDef);
                    if (evalPlanData != null) {
                        this.alertIdToEvalPlan.putIfAbsent(alertDef.getAlertDefinitionId(), evalPlanData);
                    }
                }
            }
        }
    }

    /**
     * Reloads a single definition from the store: if the store no longer has it, the id is dropped
     * from both regions; otherwise it goes through `update`.
     */
    public void loadAlertDefinitionToCache(String alertDefId) {
        AlertDefinitionData alertDefData = this.userDataService.getAlertDefinition(alertDefId);
        if (alertDefData == null) {
            delete(alertDefId);
        }
        else {
            update(alertDefData);
        }
    }

    /**
     * Unlike `loadCache`, this overwrites existing entries with `put`, so the newest definition
     * replaces any cached plan.
     */
    public void update(AlertDefinitionData alertDef) {
        if (alertDef == null || alertDef.getAlertDefinitionId() == null) {
            return;
        }
        // A deleted definition is moved out of the active region and into the deleted region, in
        // that order.
        if (alertDef.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
            this.alertIdToEvalPlan.remove(alertDef.getAlertDefinitionId());
            this.deletedAlertDefs.put(alertDef.getAlertDefinitionId(), alertDef);
        }
        else {
            // A non-deleted definition does not touch the deleted region, and if plan creation
            // returns null the previously cached plan stays in place.
            AlertEvaluationPlanData evalPlanData = AlertEvaluationPlan.createPlan(alertDef);
            if (evalPlanData != null) {
                this.alertIdToEvalPlan.put(alertDef.getAlertDefinitionId(), evalPlanData);
            }
        }
    }

    /**
     * Removes the id from both regions and returns the active plan that was removed, or null if
     * there was none; a blank id returns null without touching either region.
     */
    public AlertEvaluationPlanData delete(String alertDefId) {
        if (StringUtils.isBlank(alertDefId)) return null;
        // Removing from the deleted region raises a destroy event for any listener on that region,
        // such as `DeletedAlertDefCacheListener`.
        this.deletedAlertDefs.remove(alertDefId);
        return this.alertIdToEvalPlan.remove(alertDefId);
    }

    /**
     * Lazy loader: on a miss it builds the plan from the store, then reads the region again, so it
     * returns null when the definition is missing, deleted or gives no plan.
     */
    public AlertEvaluationPlanData getEvalPlan(String alertDefId) {
        if (StringUtils.isBlank(alertDefId)) return null;
        if (this.alertIdToEvalPlan.get(alertDefId) == null) loadAlertDefinitionEvalPlan(alertDefId);
        return this.alertIdToEvalPlan.get(alertDefId);
    }

    /**
     * Searches the active plans first, then, only when `queryDeleted` is true, the deleted region;
     * it never goes to the store.
     */
    public AlertDefinitionData getAlertDefinitionFromCache(String alertDefId, boolean queryDeleted) {
        if (StringUtils.isBlank(alertDefId)) return null;
        if (alertIdToEvalPlan.get(alertDefId) != null) return alertIdToEvalPlan.get(alertDefId).getAlertDefinition();
        if (queryDeleted && deletedAlertDefs.get(alertDefId) != null) return deletedAlertDefs.get(alertDefId);
        return null;
    }

    /**
     * Cache first, including deleted definitions; on a miss the store result is returned even when
     * no plan could be built, and store exceptions are logged and give null.
     */
    public AlertDefinitionData getAlertDefinition(String alertDefId) {
        if (StringUtils.isBlank(alertDefId)) return null;
        AlertDefinitionData alertDefData = getAlertDefinitionFromCache(alertDefId, true);
        if (alertDefData != null) { return alertDefData; }
        try {
            // if alert def is not in the cache, query from KV store
            alertDefData = userDataService.getAlertDefinition(alertDefId);
            if (alertDefData != null) {
                // Only the ACTIVE status gets a plan; a definition with any other status is filed
                // in the deleted region.
                if (alertDefData.getStatus() == Constants.DefinitionStatusEnum.STATUS_ACTIVE) {
                    AlertEvaluationPlanData evalPlanData = AlertEvaluationPlan.createPlan(alertDefData);
                    if (evalPlanData != null) {
                        this.alertIdToEvalPlan.putIfAbsent(alertDefId, evalPlanData);
                    }
                }
                else {
                    this.deletedAlertDefs.putIfAbsent(alertDefId, alertDefData);
                }
            }
            return alertDefData;
        } catch (Exception e) {
            logger.error("Error while retrieving alert definition from KV store: " + alertDefId, e);
        }
        return null;
    }

    /**
     * Falls back to the data service only when reading the active region throws; the fallback
     * keeps non-null entries whose status is not deleted, so both paths return active definitions
     * only.
     */
    public Collection<AlertDefinitionData> getAllAlertDefinitionWithRetry(IUserDataService dataService) {
        Collection<AlertDefinitionData> alertDefDatas = new ArrayList<AlertDefinitionData>();
        try {
            alertDefDatas = getAllAlertDefinitions(false);
        } catch (Exception e) {
            logger.warn("Failed to get alert definitions from cache, try to get them through data service");
            // An exception thrown by this fallback call is not caught here and propagates to the
            // caller.
            Collection<AlertDefinitionData> allDefs = dataService.getAllAlertDefinitions();
            alertDefDatas = new ArrayList<AlertDefinitionData>();
            if (allDefs != null) {
                for (AlertDefinitionData data : allDefs) {
                    if (data != null && data.getStatus() != Constants.DefinitionStatusEnum.STATUS_DELETED) {
                        alertDefDatas.add(data);
                    }
                }
            }
        }
        return alertDefDatas;
    }

    /**
     * Builds a new list on each call, with the active definitions first and then, if `getDeleted`
     * is true, every entry of the deleted region.
     */
    public Collection<AlertDefinitionData> getAllAlertDefinitions(boolean getDeleted) {
        List<AlertDefinitionData> alertDefDatas = new ArrayList<AlertDefinitionData>();
        for (AlertEvaluationPlanData planData : alertIdToEvalPlan.values()) {
            if (planData != null && planData.getAlertDefinition() != null) {
                alertDefDatas.add(planData.getAlertDefinition());
            }
        }
        if (getDeleted) {
            for (AlertDefinitionData data : deletedAlertDefs.values()) {
                alertDefDatas.add(data);
            }
        }
        return alertDefDatas;
    }

    /**
     * Used only by `getEvalPlan`; on a missing or deleted definition it logs a warning and caches
     * nothing, so each later miss for that id queries the store again.
     */
    private void loadAlertDefinitionEvalPlan(String alertDefId) {
        if (StringUtils.isBlank(alertDefId)) return;
        try {
            // if alert def is not in the cache, query from KV store
            AlertDefinitionData alertDefData = this.userDataService.getAlertDefinition(alertDefId);
            if (alertDefData == null || alertDefData.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
                logger.warn("Cannot create alert definition evaluation plan since the definition doesn't exist or is marked as deleted: "
                        + alertDefId);
                return;
            }
            AlertEvaluationPlanData evalPlanData = AlertEvaluationPlan.createPlan(alertDefData);
            if (evalPlanData != null) {
                // `putIfAbsent` keeps a plan that another thread or member stored after
                // `getEvalPlan` saw the miss.
                this.alertIdToEvalPlan.putIfAbsent(alertDefId, evalPlanData);
            }
        } catch (Exception e) {
            logger.error("Error while retrieving alert definition from KV store: " + alertDefId, e);
        }
    }

    /**
     * Look up a specific string in the cache. Return alert def id if found.
     * @param matchString string to be matched
     * @return
     *     Collection of alert id if string is found
     */
    public Set<String> searchInfo(String matchString) {
        // A null match string gives an immutable empty set; an empty string matches every active
        // definition with a non-null description.
        if (matchString == null) {
            return Collections.emptySet();
        }
        // Lowercasing both sides makes the match case-insensitive; for example "cpu" matches a
        // description containing "High CPU usage".
        String matchStrLower = matchString.toLowerCase();
        Set<String> matchKeys = new HashSet<String>();
        // Only active definitions are searched; the deleted region is not.
        for (Map.Entry<String, AlertEvaluationPlanData> entry : this.alertIdToEvalPlan.entrySet()) {
            AlertEvaluationPlanData planData = entry.getValue();
            // search for description, case-insensitive
            String description = planData.getAlertDefinition().getDescription();
            if (description != null && description.toLowerCase().contains(matchStrLower)) {
                matchKeys.add(entry.getKey());
            }
        }
        return matchKeys;
    }

    /**
     * Errors are reported through the result object, not by exceptions: a null spec or an
     * unsupported filter operator adds an error message and returns the result without
     * definitions.
     */
    public AlertDefinitionResult queryAlertDef(AlertDefQuerySpec querySpec) {
        AlertDefinitionResult adr = new AlertDefinitionResult();
        if (querySpec == null) {
            adr.addErrorMessage("Null alert definition queryspec.");
            return adr;
        }
        // Gets all definitions from cache
        Map<String, AlertDefinition> map = getLocalizedAlertDefinitions(null, querySpec.isQueryDeleted());
        ArrayList<AlertDefinition> results = new ArrayList<AlertDefinition>();
        for (AlertDefinition ad : map.values()) {
            // The same result object is passed into every check, so an error from any definition
            // is collected there, and `anyFailure` below then stops the query.
            boolean res = checkAlertDefinitionByFilter(adr, ad, (AlertDefFilterGroup)querySpec.getFilterGroup());
            if (res) {
                results.add(ad);
            }
        }
        if (adr.anyFailure()) {
            // Error occurred, terminate
            return adr;
        }
        // The total count is set before paging, so it counts every matching definition, not just
        // the page returned.
        adr.setTotalCount(results.size());
        // make sure sort and paging are both present
        if (querySpec.getSortCriterias() != null && !querySpec.getSortCriterias().isEmpty() && querySpec.getFrom() >= 0
                && querySpec.getCount() >= 0) {
            querySpec.getFrom();
            int end = querySpec.getFrom() + querySpec.getCount();
            // Sorting and paging happen only when sort criteria are given and both `from` and
            // `count` are non-negative; otherwise every match is returned in the order the map
            // yields them.
            AlertDefinitionComparator comparator = new AlertDefinitionComparator(querySpec.getSortCriterias());
            Collections.sort(results, comparator);
            // The page is the half-open index range from `from` to `from + count`; for example
            // from=10 and count=5 keeps sorted positions 10 to 14, and count=0 gives an empty
            // page.
            results = range(results, querySpec.getFrom(), querySpec.getFrom() + querySpec.getCount());
        }
        adr.setAlertDefinition(results);
        return adr;
    }

    /**
     * Evaluates one filter group against one definition: AND starts from true and returns false at
     * the first failing filter, OR starts from false and returns true at the first passing one. So
     * an empty AND group passes and an empty OR group fails.
     */
    @SuppressWarnings("rawtypes")
    private boolean checkAlertDefinitionByFilter(AlertDefinitionResult adr, AlertDefinition ad, AlertDefFilterGroup filterGroup) {
        FilterGroup.CompoundOperator operator = filterGroup.getOperator();
        // Any operator other than AND or OR, including null, adds an error to `adr` and makes this
        // group fail.
        if (!FilterGroup.CompoundOperator.AND.equals(operator) && !FilterGroup.CompoundOperator.OR.equals(operator)) {
            adr.addErrorMessage("Only And/Or operators are supported for filters");
            return false;
        }
        boolean res;
        if (operator.equals(FilterGroup.CompoundOperator.AND)) {
            res = true;
        }
        else {
            res = false;
        }
        // A filter whose field name matches none of the blocks below leaves `res` unchanged, so
        // under AND it counts as passing and under OR as not passing.
        for (IFilter filter : filterGroup.getFilters()) {
            // Nested groups recurse with the same result object, so their errors are collected
            // too, and a nested result short-circuits the parent exactly as a plain filter does.
            if (filter instanceof AlertDefFilterGroup) {
                AlertDefFilterGroup alertDefFilterGroup = (AlertDefFilterGroup)filter;
                // Recurse to another filter group
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || checkAlertDefinitionByFilter(adr, ad, alertDefFilterGroup);
                    if (res) return res;
                }
                else {
                    res = res && checkAlertDefinitionByFilter(adr, ad, alertDefFilterGroup);
                    if (!res) return res;
                }
                continue;
            }
            // Entries that are neither a nested group nor a `Filter` are skipped without affecting
            // the result.
            if (!(filter instanceof Filter)) {
                continue;
            }
            Filter ft = (Filter)filter;
            // Checks for each of the filter fields
            AlertDefField adf = (AlertDefField)ft.getField();
            // Field names are compared case-insensitively, and each block applies `filterField` to
            // the matching getter; for example an AND group with an id filter that passes and a
            // name filter that fails returns false at the name block.
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.id.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getId());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getId());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.name.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getName());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getName());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.description.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getDescription());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getDescription());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.adapterKind.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAdapterKind());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAdapterKind());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.adapterKindName.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAdapterKindName());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAdapterKindName());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.resourceKindName.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getResourceKindName());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getResourceKindName());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.adapterSourceName.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAdapterSourceName());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAdapterSourceName());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.solutionSourceName.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getSolutionSourceName());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getSolutionSourceName());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.resourceKind.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getResourceKind());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getResourceKind());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.alert_type.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAlertType());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAlertType());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.alert_subType.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAlertSubType());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAlertSubType());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.userDefined.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.isUserDefined());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.isUserDefined());
                    if (!res) return res;
                }
            }
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.adapterSource.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, ad.getAdapterSource());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, ad.getAdapterSource());
                    if (!res) return res;
                }
            }
            // Impact is read from the first alert state the set's iterator returns; if there is no
            // state or that state has no impact, the filter is skipped rather than counted as
            // failing.
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.impact.getFieldName())) {
                Set<AlertState> alss = ad.getAlertStates();
                Impact impact = null;
                Iterator iterator = alss.iterator();
                if (iterator.hasNext()) {
                    AlertState as = (AlertState)iterator.next();
                    impact = as.getImpact();
                }
                if (impact == null) {
                    continue;
                }
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || adf.filterField(ft, impact.getKey());
                    if (res) return res;
                }
                else {
                    res = res && adf.filterField(ft, impact.getKey());
                    if (!res) return res;
                }
            }
            // Symptom ids also come from the first alert state only; under OR one matching symptom
            // is enough, under AND every symptom must match, and an empty symptom set leaves `res`
            // unchanged.
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.symptom.getFieldName())) {
                Set<AlertState> alss = ad.getAlertStates();
                Set<String> ss = null;
                Iterator iterator = alss.iterator();
                if (iterator.hasNext()) {
                    AlertState as = (AlertState)iterator.next();
                    ss = as.getSymptoms().getSymptoms();
                }
                if (ss == null) {
                    continue;
                }
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    // The inner `break` only leaves the symptom loop; the `return` after it ends
                    // the group evaluation.
                    for (String s : ss) {
                        res = res || adf.filterField(ft, s);
                        if (res) break;
                    }
                    if (res) return res;
                }
                else {
                    for (String s : ss) {
                        res = res && adf.filterField(ft, s);
                        if (!res) break;
                    }
                    if (!res) return res;
                }
            }
            // Recommendation ids follow the same first-state rule as symptoms: one match suffices
            // under OR, all must match under AND.
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.recommendation.getFieldName())) {
                Set<AlertState> alss = ad.getAlertStates();
                Collection<String> ss = null;
                Iterator iterator = alss.iterator();
                if (iterator.hasNext()) {
                    AlertState as = (AlertState)iterator.next();
                    ss = as.getRecommendationIds();
                }
                if (ss == null) {
                    continue;
                }
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    for (String s : ss) {
                        res = res || adf.filterField(ft, s);
                        if (res) break;
                    }
                    if (res) return res;
                }
                else {
                    for (String s : ss) {
                        res = res && adf.filterField(ft, s);
                        if (!res) break;
                    }
                    if (!res) return res;
                }
            }
            // Unlike impact, a definition without alert states is not skipped here: `filterField`
            // is called with a null severity.
            if (adf.getFieldName().equalsIgnoreCase(AlertDefField.criticality.getFieldName())) {
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    Set<AlertState> alss = ad.getAlertStates();
                    EventConstants.AlertCriticalityEnum severity = null;
                    Iterator iterator = alss.iterator();
                    if (iterator.hasNext()) {
                        AlertState as = (AlertState)iterator.next();
                        severity = as.getSeverity();
                    }
                    res = res || adf.filterField(ft, severity);
                    if (res) return res;
                }
                else {
                    Set<AlertState> alss = ad.getAlertStates();
                    EventConstants.AlertCriticalityEnum severity = null;
                    Iterator iterator = alss.iterator();
                    if (iterator.hasNext()) {
                        AlertState as = (AlertState)iterator.next();
                        severity = as.getSeverity();
                    }
                    res = res && adf.filterField(ft, severity);
                    if (!res) return res;
                }
            }
        }
        // Reached only when no short-circuit fired: true for AND when every filter passed, false
        // for OR when none did.
        return res;
    }

    /**
     * Copies the elements at positions from `start` up to but not including `end`; the `end` check
     * stops the scan early, so elements past the page are not visited.
     */
    private ArrayList<AlertDefinition> range(ArrayList<AlertDefinition> adc, int start, int end) {
        ArrayList<AlertDefinition> results = new ArrayList<AlertDefinition>();
        // If `from + count` passes `Integer.MAX_VALUE`, the sum wraps to a negative `end`, and
        // this check then returns an empty page.
        if (start >= end) return results;
        if (adc == null || adc.isEmpty()) return results;
        int count = 0;
        for (AlertDefinition sd : adc) {
            if (count >= end) break; // short circuit logic
            if (count >= start) results.add(sd);
            count++;
        }
        return results;
    }

    /**
     * Get localized alert definitions in cache, including deleted ones.
     * 
     * @return map of localized alert definitions keyed by definition IDs
     */
    public Map<String, AlertDefinition> getLocalizedAlertDefinitions(Collection<String> ids) {
        // Passes true, so deleted definitions are included.
        return getLocalizedAlertDefinitions(ids, true);
    }

    /**
     * Get localized alert definitions in cache based on query parameter.
     * @param queryDeleted Indicate if it needs to retrieve deleted alert defs
     * @return Map of localized alert definitions keyed by definition IDs
     */
    public Map<String, AlertDefinition> getLocalizedAlertDefinitions(Collection<String> ids, boolean queryDeleted) {
        // With null ids, the deleted definitions (when requested) come first and then the active
        // ones; with given ids, each id is looked up through `getAlertDefinitionFromCache`, and
        // ids not found are skipped.
        ArrayList<AlertDefinitionData> sda = new ArrayList<AlertDefinitionData>();
        if (ids == null) {
            // all alert defs
            if (queryDeleted) sda.addAll(deletedAlertDefs.values());
            for (Map.Entry<String, AlertEvaluationPlanData> entry : alertIdToEvalPlan.entrySet()) {
                AlertEvaluationPlanData plan = entry.getValue();
                if (plan == null) continue; // Should never happen.
                AlertDefinitionData alertDefData = plan.getAlertDefinition();
                if (alertDefData == null) continue; // Should never happen.
                sda.add(alertDefData);
            }
        }
        else {
            // query each alert def in cache by its id
            for (String id : ids) {
                AlertDefinitionData sd = getAlertDefinitionFromCache(id, queryDeleted);
                if (sd != null) sda.add(sd);
            }
        }
        // Returns an immutable empty map without calling the localization utility when nothing was
        // found.
        if (sda.isEmpty()) return Collections.emptyMap();
        return SymptomAlertDefUtils.getLocalizedAlertDefinition(sda, describeDataService);
    }

    /**
     * Listener for the active plan region that writes new or renamed names to the alarm DB table;
     * the writes run on a separate executor so that cache event threads do not wait on the
     * database.
     */
    public static class AlertDefinitionCacheListener extends CacheListenerAdapter<String, AlertEvaluationPlanData> {
        /**
         * Both beans are fetched when the listener object is created, so the Spring context must
         * already be available at that point.
         */
        private ExecutorService executors = SpringService.getInstance().
            getBean("alarmDBNameUpdateExecutorService", ExecutorService.class);
        private AlarmDBNameSqlDataService nameService = SpringService.getInstance().
            getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);

        @Override
        public void afterCreate(EntryEvent<String, AlertEvaluationPlanData> event) {
            // Only definitions that pass `isUserDefinedOrNameModified` are written, so the names
            // of unmodified built-in definitions stay with the describe-based sync in
            // `NameSyncTask`.
            AlertDefinitionData alertDefData = event.getNewValue().getAlertDefinition();
            if (alertDefData == null) {
                return;
            }
            // only user defined or user modified alert definition names are put into the DB
            if (!isUserDefinedOrNameModified(alertDefData)) {
                return;
            }
            // The id and name are copied into final locals for the Runnable, so the task writes
            // the values seen when the event fired.
            final String alertDefId = alertDefData.getAlertDefinitionId();
            final String name = alertDefData.getName();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.updateAlertName(alertDefId, name);
                }
            });
        }

        @Override
        public void afterUpdate(EntryEvent<String, AlertEvaluationPlanData> event) {
            // Both the old and the new definition must be present; the DB is written only when the
            // new name is non-null and differs from the old one.
            AlertDefinitionData alertDefOld = event.getOldValue().getAlertDefinition();
            AlertDefinitionData alertDefNew = event.getNewValue().getAlertDefinition();
            if (alertDefOld == null || alertDefNew == null) {
                return;
            }
            // only user defined or user modified alert definition names are put into the DB
            if (!isUserDefinedOrNameModified(alertDefNew)) {
                return;
            }
            String nameOld = alertDefOld.getName();
            final String nameNew = alertDefNew.getName();
            if (nameNew == null || nameNew.equals(nameOld)) {
                return;
            }
            final String alertDefIdNew = alertDefNew.getAlertDefinitionId();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.updateAlertName(alertDefIdNew, nameNew);
                }
            });
        }
    }

    /**
     * Listener for the deleted region: when an entry is destroyed, for example by `delete`, the
     * definition's row is removed from the alarm DB name table on the executor.
     */
    public static class DeletedAlertDefCacheListener extends CacheListenerAdapter<String, AlertDefinitionData> {
        private ExecutorService executors = SpringService.getInstance().
            getBean("alarmDBNameUpdateExecutorService", ExecutorService.class);
        private AlarmDBNameSqlDataService nameService = SpringService.getInstance().
            getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);

        @Override
        public void afterDestroy(EntryEvent<String, AlertDefinitionData> event) {
            AlertDefinitionData alertDefData = event.getOldValue();
            if (alertDefData == null) {
                return;
            }
            final String alertDefId = alertDefData.getAlertDefinitionId();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.deleteAlertDefinition(alertDefId);
                }
            });
        }
    }

    /**
     * True for any user-defined definition; for a user-modified definition it is true only when
     * the name does not parse as an int, so "1234" is not counted while "Disk latency" and a null
     * name are.
     */
    private static boolean isUserDefinedOrNameModified(AlertDefinitionData alertDefData) {
        if (alertDefData.isUserDefined()) {
            return true;
        }
        // a user modified definition whose name is a plain integer is not treated as renamed
        if (alertDefData.isModifiedByUser() && !isInteger(alertDefData.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Parses with `Integer.parseInt`, so a sign and digits inside int range count; " 12", "1.5", a
     * value over `Integer.MAX_VALUE` and null all give false.
     */
    private static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Tasks to refresh alert definition and resource kind DB 
     */
    public static class NameSyncTask implements Runnable {
        /**
         * The cache is read on every run, so each sync picks up the definitions cached at that
         * moment.
         */
        private AlertDefinitionCache cache;
        private IAdapterKindDescribeDataService adapterDescribeDataSrv;
        private AlarmDBNameSqlDataService nameService;

        /**
         * The name service bean is looked up once, when the task is built in `initialize`, and
         * reused on every scheduled run.
         */
        public NameSyncTask(AlertDefinitionCache cache, IAdapterKindDescribeDataService adapterDescribeDataSrv) {
            this.cache = cache;
            this.adapterDescribeDataSrv = adapterDescribeDataSrv;
            this.nameService = SpringService.getInstance().
                getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);
        }

        @Override
        public void run() {
          // Everything is caught and logged, because a `scheduleAtFixedRate` task that throws is
          // not run again.
          try {
            // Both maps are keyed by definition or resource kind id, with each value mapping a
            // locale to a name.
            Map<String, Map<String, String>> alertDefNames = new HashMap<String, Map<String, String>>();
            Map<String, Map<String, String>> resKindNames = new HashMap<String, Map<String, String>>();

            for (AdapterKind adapterKind : adapterDescribeDataSrv.fetchAllWillNotModify()) {
                // `putAll` lets a later adapter kind replace an earlier entry with the same key.
                alertDefNames.putAll(adapterDescribeDataSrv.getAlertDefinitionNames(adapterKind));
                resKindNames.putAll(adapterDescribeDataSrv.getResourceKindNames(adapterKind));
            }
            // overwrite the names with user defined or user modified ones
            for (AlertDefinitionData alertDefData : cache.getAllAlertDefinitions(true)) {
                // Deleted definitions are included too; user-defined or renamed ones replace the
                // describe-derived localized names with a single entry under the "*" locale key
                // holding the current name.
                if (isUserDefinedOrNameModified(alertDefData)) {
                    Map<String, String> localeToName = new HashMap<String, String>();
                    localeToName.put("*", alertDefData.getName());
                    alertDefNames.put(alertDefData.getAlertDefinitionId(), localeToName);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("refresh alert definition localization table");
            }
            // Definition names are written before resource kind names; an exception from the first
            // call skips the second until the next run.
            nameService.updateAlertNames(alertDefNames);

            if (logger.isDebugEnabled()) {
                logger.debug("refresh resource kind localization table");
            }
            nameService.batchResourceKinds(resKindNames);
          } catch (Exception e) {
            // A failed run changes nothing in the schedule; the next sync runs after the usual
            // 60-minute period.
            logger.error("Failed to sync alert definition and resource kind names", e);
          }
        }
    }
}
