/*
 * Keeps symptom definitions in shared Apache Geode regions: active definitions with their derived
 * info, deleted definitions, and two badge indexes. One index maps each metric to its wildcard
 * badge symptoms (adapter kind "ALL", resource kind "All") by severity. The other maps each
 * wildcard symptom to the adapter/resource-kind symptoms that override it. initialize must run
 * first to bind the regions and services. After that, loadCache bulk-fills the regions, getters
 * load misses from the data service, and update/remove keep the regions and the smart-threshold id
 * in step. Shared-region writes use read, copy, compare-and-swap loops with sleeps between
 * attempts. querySymptomDef filters, sorts and pages in memory, and nested listeners and
 * NameSyncTask push names to the alarm name database.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.analytics.AnalyticsMain;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.impl.AlarmDBNameSqlDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.ISymptomDefinitionDataService;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.analytics.utils.SymptomAlertDefUtils;
import com.vmware.vcops.platform.api.model.alarm.query.Filter;
import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;
import com.vmware.vcops.platform.api.model.common.comparator.SymptomDefinitionComparator;
import com.vmware.vcops.platform.api.model.common.result.SymptomDefinitionResult;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.DTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.FaultCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.MessageEventCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.PropertyCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SmartThresholdCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefField;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefFilterGroup;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefQuerySpec;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
 * Singleton: the only instance is created eagerly and its state is filled in later by initialize,
 * so every other method relies on initialize having completed first.
 */
public class SymptomDefinitionCache{
    static Logger logger = LoggerFactory.getLogger(SymptomDefinitionCache.class);
    /**
     * Built at class load with all region and service fields null; getInstance hands out this same
     * object to every caller.
     */
    private static SymptomDefinitionCache instance = new SymptomDefinitionCache();

    private ISymptomDefinitionDataService symptomDefinitionDataService;
    private IAdapterKindDescribeDataService describeDataService;
    /**
     * Active definitions with their derived info; loadCache and update key entries by
     * getUniqueKey, while loadActiveSymptomDefinition(SymptomDefinitionData) and the remove path
     * use getId.
     */
    private Region<String, SymptomDefinitionInfo> symptomDefInfoCache;
    /**
     * Definitions whose status is not active, kept so lookups with queryDeleted and the
     * getAll/localization methods can still return them.
     */
    private Region<String, SymptomDefinitionData> deletedSymptomDefs;
    /**
     * Wildcard badge symptom id to the relation listing which specific adapter/resource-kind
     * symptom overrides it; written only through copy-and-replace so concurrent writers do not
     * lose each other's changes except in the batch path.
     */
    private Region<String, BadgeSymptomRelation> badgeSymptomRelationRegion;
    /**
     * Metric to the set of wildcard badge symptoms for it, normally at most one per severity;
     * stored sets are never mutated in place, only replaced by new sets.
     */
    private Region<MetricKey, Set<AllAllBadgeSymptom>> metricToAllAllBadgeSymptomRegion;
    /**
     * Holds a single id: the most recent definition loaded or updated with a smart threshold
     * condition, and it is reset to null only when that same id is removed.
     */
    private String smartAlertSymptomDefId = null; 
    /**
     * Milliseconds slept between compare-and-swap attempts; with TRIALS at 5 a contended update
     * can block its caller for about five seconds before giving up.
     */
    private static int BACKOFF_TIME = 1000;
    private static int TRIALS = 5;

    private SymptomDefinitionCache() {
    }

    public static SymptomDefinitionCache getInstance() {
        return instance;
    }

    /**
     * Must be called once before any lookup, because until it runs every region field is null and
     * the first region access throws. It fails fast with a RuntimeException if the passed service,
     * the describe service or the Geode cache is missing or closed.
     */
    public void initialize(ISymptomDefinitionDataService sympDefSvc) {
        logger.info("initialize symptom definition cache");
        if (sympDefSvc == null) {
            throw new RuntimeException("Null SymptomDefinitionDataService bean");
        }
        this.symptomDefinitionDataService = sympDefSvc;

        // The describe service comes from the global analytics container rather than a parameter
        // and is later used both for localization and by NameSyncTask.
        this.describeDataService = AnalyticsMain.analytics.getDataServiceContainer().getDescribeDataService();
        if (describeDataService == null) {
            throw new RuntimeException("Null AdapterKindDescribeDataService bean");
        }
        // Region names must match regions already defined in the running cache; getRegion yields
        // null for an undefined name and the failure would only appear on first use.
        final Cache instanceCache = CacheFactory.getAnyInstance();
        if (instanceCache != null && ! instanceCache.isClosed()) {
            this.symptomDefInfoCache = instanceCache.getRegion("RC_SYMPTOM_DEFINITION_INFO_REGION");
            this.deletedSymptomDefs = instanceCache.getRegion("RC_DELETED_SYMPTOM_DEFINITION_REGION");
            this.badgeSymptomRelationRegion = instanceCache.getRegion("BADGE_SYMPTOM_RELATION_REGION");
            this.metricToAllAllBadgeSymptomRegion = instanceCache.getRegion("METRIC_BADGE_SYMPTOM_REGION");
            // The notification listener is registered only after all four regions are bound, so
            // notifications arriving immediately can already reach a usable cache.
            IGlobalPersistence p = (IGlobalPersistence)SpringService.getInstance().getBean("globalPersistence",IGlobalPersistence.class);
            p.registerNotificationListener(new SymptomDefinitionListener());
            // if alarmDB service is enabled
            if (PersistenceService.isAlarmDBSqlEnabled()) {
                // refresh based on 1 hour  
                final ScheduledExecutorService scheduler = SpringService.getInstance()
                        .getBean("alarmDBNameSyncExecutorService",
                                ScheduledExecutorService.class);
                // The first name sync runs 60 minutes after initialize, not at startup, and then
                // every 60 minutes; the singleton is passed so the task reads this cache's
                // regions.
                scheduler.scheduleAtFixedRate(new NameSyncTask(instance, describeDataService),60,60,TimeUnit.MINUTES);
            }
        } else {
            // Reached when no cache exists or it is closed; in either case none of the regions can
            // be bound.
            throw new RuntimeException("cache can't be null");
        }
    }

    /**
     * Blank or null ids return null without touching the region. A miss loads only active
     * definitions, so a deleted id stays a miss and yields null on every call, each time querying
     * the data service again.
     */
    public SymptomDefinitionInfo getSymptomDefinitionInfo(String symptomId) {
        if (StringUtils.isBlank(symptomId)) {
            return null;
        }
        // symptom definition info does not exist. try to load it from data base
        if (symptomDefInfoCache.get(symptomId) == null) {
            this.loadActiveSymptomDefinition(symptomId);
        }
        // Re-reads the region instead of trusting the load: the load uses putIfAbsent, so if
        // another writer stored an entry first, that stored entry is what callers see.
        return symptomDefInfoCache.get(symptomId);
    }
    
    /**
     * Cache-only lookup that never calls the data service: the active region is checked first,
     * then the deleted region only when queryDeleted is true. For example, an id present only in
     * the deleted region returns null when queryDeleted is false.
     */
    public SymptomDefinitionData getSymptomDefinitionDataFromCache(String symptomId, boolean queryDeleted) {
        if (StringUtils.isBlank(symptomId)) {
            return null;
        }
        if (symptomDefInfoCache.get(symptomId) != null) {
            return symptomDefInfoCache.get(symptomId).getSymptomDefinition();
        } else {
            if(queryDeleted && deletedSymptomDefs.get(symptomId) != null) {
                return deletedSymptomDefs.get(symptomId);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Full lookup: both regions through getSymptomDefinitionDataFromCache, then the data service,
     * storing the fetched definition in the region that matches its status. A null from the store
     * is returned as null and nothing is cached.
     */
    public SymptomDefinitionData getSymptomDefinitionData(String symptomId) {
        if (StringUtils.isBlank(symptomId)) {
            return null;
        }
        
        SymptomDefinitionData symptomDefinitionData = getSymptomDefinitionDataFromCache(symptomId, true);
        if (symptomDefinitionData != null) {
            return symptomDefinitionData;
        }
        
        try {
            // load the symptom definition data from database to cache too
            symptomDefinitionData = symptomDefinitionDataService.getSymptomDefinition(symptomId);
            if (symptomDefinitionData != null) {          
                // Every status other than STATUS_ACTIVE goes to the deleted region here, whereas
                // loadCache sends only STATUS_DELETED there.
                if (symptomDefinitionData.getStatus() == Constants.DefinitionStatusEnum.STATUS_ACTIVE) {
                    // If building the info throws, the exception reaches the catch below and the
                    // caller gets null even though the definition was fetched.
                    loadActiveSymptomDefinition(symptomDefinitionData);
                } else {
                    // putIfAbsent keeps a deleted entry another writer stored first and never
                    // overwrites it with this copy.
                    deletedSymptomDefs.putIfAbsent(symptomDefinitionData.getId(), symptomDefinitionData);
                }
            }
            return symptomDefinitionData;
        } catch (Exception e) {
            logger.error("Error while loading symptom definition from KV store: " + symptomId, e);
            return null;
        }
    }

    /**
     * Returns a new list each call: active definitions first, skipping null infos or infos without
     * a definition, then deleted definitions when requested, with no de-duplication between the
     * two regions.
     */
    public Collection<SymptomDefinitionData> getAllSymptomDefinitionData(boolean getDeleted) {
        List<SymptomDefinitionData> sympDefDatas = new ArrayList<SymptomDefinitionData>();
        for (SymptomDefinitionInfo info : symptomDefInfoCache.values()) {
            if (info != null && info.getSymptomDefinition() != null) {
                sympDefDatas.add(info.getSymptomDefinition());
            }
        }
        if (getDeleted) {
            for (SymptomDefinitionData data : deletedSymptomDefs.values()) {
                sympDefDatas.add(data);
            }
        }
        return sympDefDatas;
    }
    /**
     * Bulk load from the data service that only adds: ids already in either region are skipped, so
     * repeated calls add new definitions but neither refresh changed ones nor drop ones gone from
     * the store. Any exception from the data service aborts the rest of the load while keeping
     * entries already stored.
     */
    public void loadCache() {
        try {
            List<SymptomDefinitionInfo> akRkBadgeSymptoms = new ArrayList<SymptomDefinitionInfo>();
            
            Collection<SymptomDefinitionData> allSymptomDefs = symptomDefinitionDataService.getAllSymptomDefinitions();
            for (SymptomDefinitionData symptomDef : allSymptomDefs) {
                // Only STATUS_DELETED goes to the deleted region in this pass; any other status is
                // treated as active.
                if (symptomDef.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
                    if(deletedSymptomDefs.get(symptomDef.getId()) != null) {
                        continue; //nothing to do if deleted symptom def is already in cache
                    } else {
                        deletedSymptomDefs.putIfAbsent(symptomDef.getId(), symptomDef);
                    }
                } else {
                    // Active entries are keyed by getUniqueKey here; an existing entry is left as
                    // is, including its badge index state.
                    if(symptomDefInfoCache.get(symptomDef.getUniqueKey()) != null) {
                        continue; // nothing to do if symptom def is already initialized in cache
                    }
                    SymptomDefinitionInfo sympDefInfo = null;
                    // A definition whose info cannot be built is logged and skipped, and the loop
                    // continues with the next definition.
                    try {
                        sympDefInfo = new SymptomDefinitionInfo(symptomDef);
                    } catch (Exception e) {
                        logger.error("Unable to process Symptom Definition: " + symptomDef.getUniqueKey(), e);
                    }
                    if (sympDefInfo != null) {
                        symptomDefInfoCache.putIfAbsent(symptomDef.getUniqueKey(), sympDefInfo);
                        if (sympDefInfo.hasSmartThresholdCondition()) {
                            updateSmartAlertSymptomDef(symptomDef.getUniqueKey());
                        }
                    }
                    // For a badge definition whose info failed to build, processBadgeSymptom
                    // receives null and returns at once, so no badge index is touched for it.
                    if (!symptomDef.isBadgeSymptom()) {
                        continue;
                    }
                    // In loading mode, wildcard symptoms go straight into the metric index while
                    // specific ones are only collected. Linking them after the loop means all
                    // wildcard symptoms in this batch are indexed before lookups, so a specific
                    // symptom listed before its wildcard does not force a reload from the store.
                    processBadgeSymptom(sympDefInfo, akRkBadgeSymptoms, true);
                }
            }
            // The relation region is written only when at least one specific badge symptom was
            // collected.
            if (! akRkBadgeSymptoms.isEmpty())
                processBadgeSymptomRelation(akRkBadgeSymptoms);
        } catch (Exception e) {
            logger.error("Unable to build the Symptom Definition cache", e);
        }
    }

    // loop through all adapter kind/resource kind badge symptom and find its corresponding all,all badge symptom id
    // then add it to badgeSymptomRelationRegion
    private void processBadgeSymptomRelation(List<SymptomDefinitionInfo> akRkBadgeSymptoms) {
        // Groups the new overrides by wildcard id so each relation entry is built once and written
        // with a single put at the end.
        Map<String, BadgeSymptomRelation> relMap = new HashMap<String, BadgeSymptomRelation>();
        for (SymptomDefinitionInfo sympDefInfo : akRkBadgeSymptoms) {
            SymptomDefinitionData sDef =  sympDefInfo.getSymptomDefinition();
            // This lookup can reload wildcard symptoms for the metric from the store when the
            // metric index lacks the severity.
            AllAllBadgeSymptom allSym = this.getAllBadgeSymptomForMetric(sDef.getMetricKey(), sDef.getSeverity());
            if (allSym == null) {
                logger.error("Badge symptom :" + sDef.getId() + " is not added to the badge symptom relation region");
                continue;
            }
            BadgeSymptomRelation rel = relMap.get(allSym.symptomId);
            if (rel == null) {
                // Built from the stored relation (or null when none exists) on first use of each
                // wildcard id, so overrides recorded earlier survive this batch.
                rel = new BadgeSymptomRelation(badgeSymptomRelationRegion.get(allSym.symptomId));
                relMap.put(allSym.symptomId, rel);
            }
            // The override is keyed by the symptom's adapter kind and resource kind pair, so a
            // reader can ask which specific symptom replaces the wildcard for one resource kind.
            rel.addOverriddenSymptom(new ResourceKindKey(sDef.getAdapterKind(), sDef.getResourceKind()), sDef.getId());
        }
        
        for(Map.Entry<String, BadgeSymptomRelation> rel : relMap.entrySet()) {
            // put overwrites any relation already stored under this all,all id with the one built
            // in this pass, which starts from a copy of the stored relation.
            badgeSymptomRelationRegion.put(rel.getKey(), rel.getValue());
        }
    } 
    
    // add symptom defId into the corresponding BadgeSymptomRelation in badgeSymptomRelationRegion
    private boolean addBadgeSymptomRelation(SymptomDefinitionData sympDef, AllAllBadgeSymptom allSym) {
        if (sympDef == null || allSym == null) {
            logger.error("addBadgeSymptomRelation null error. sympDef:" + sympDef + " allSym:" + allSym);
            return false;
        }
        BadgeSymptomRelation rel = null;
        boolean success = false;
        try {
            int retry = 0;
            while (retry < TRIALS) {
                BadgeSymptomRelation prevRel = badgeSymptomRelationRegion.get(allSym.symptomId);
                rel = new BadgeSymptomRelation(prevRel);
                // Rebuilt on every attempt from the freshly read relation, so a retry never writes
                // a relation based on stale data.
                rel.addOverriddenSymptom(new ResourceKindKey(sympDef.getAdapterKind(), sympDef.getResourceKind()), sympDef.getId());
                //if prevRel is null, putIfAbsent else replace,                
                if (prevRel == null) {
                    // putIfAbsent returns the value another writer stored first; non-null means
                    // this attempt lost the race and the loop falls through to the re-check below.
                    prevRel = badgeSymptomRelationRegion.putIfAbsent(allSym.symptomId, rel);
                    if (prevRel == null) {
                        success = true;
                        break;
                    }
                } else {
                   success = badgeSymptomRelationRegion.replace(allSym.symptomId, prevRel, rel);
                   if (success) {
                       logger.info("badge symptom relation replaced successfully for symptomId:"+allSym.symptomId);
                       break;
                   }
                }
               
                // After a lost race the stored value may already be exactly what this call wanted,
                // for example when another thread added the same override. That counts as success
                // instead of retrying. Trace: putIfAbsent loses to relation X; if X differs, sleep
                // and retry, and the next attempt replaces X with X plus this override.
                BadgeSymptomRelation curRel = badgeSymptomRelationRegion.get(allSym.symptomId);
                if (rel.equals(curRel)) {
                    success = true;
                    break;
                }
                
                if (logger.isDebugEnabled())
                    logger.debug("putIfAbsent/replace in badgeSymptomRelationRegion failed on add, retry after " + BACKOFF_TIME + "ms. ");
                // A sleep interrupted by InterruptedException lands in the catch below and the
                // method returns false.
                Thread.sleep(BACKOFF_TIME);

                retry++;
            }
        } catch (Exception e) {
            logger.error("Unable to add to badgeSymptomRelationRegion for symptomId" + allSym.symptomId, e);
            return false;
        }
        
        if(!success) {
            logger.error("after " + TRIALS + " trials had to give up adding to badgeSymptomRelationRegion for symptomId: " + allSym.symptomId);
            return false;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Added to badgeSymptomRelationRegion for symptomId: " + allSym.symptomId);
            }
        }
        return true;
    }
    
    // remove symptom defId from the corresponding BadgeSymptomRelation in badgeSymptomRelationRegion
    private boolean removeBadgeSymptomRelation(String symptomId, SymptomDefinitionData sDef) {
        if(symptomId == null) {
            logger.error("removeBadgeSymptomRelation: symptomId is null");
            return false;
        }
            
        // symptomId could be symptomId of a all,all badge symptom
        if (badgeSymptomRelationRegion.keySet().contains(symptomId)) {
            logger.warn("All All badge symptom has been deleted. symptomId:" + symptomId);
            // Once the entry is gone, getBadgeSymptomRelation returns null or an empty map for
            // this wildcard, so its former overrides no longer resolve.
            badgeSymptomRelationRegion.remove(symptomId);
            return true;
        }
        MetricKey metric = sDef.getMetricKey();
        if (metric == null) {
            logger.error("metric key can't be null in badge symptom");
            return false;
        }
        
        Set<AllAllBadgeSymptom> allSyms = metricToAllAllBadgeSymptomRegion.get(metric);
        if (allSyms == null)
            return false;
        
        String rootSym = null;
        // The loop does not stop at the first match; if two wildcard entries share a severity, the
        // last one in the set's iteration order is used.
        for (AllAllBadgeSymptom allSym : allSyms) {
            if (allSym.severity == sDef.getSeverity()) 
                rootSym = allSym.symptomId;
        }
        
        if (rootSym == null) {
            logger.error("Did not find the root symptom for symptomId:" + symptomId + " with severity:" + sDef.getSeverity() + " in metricToAllAllBadgeSymptomRegion. So symptom not deleted from badgeSymptomRelationRegion");
            return false;
        }
        
        BadgeSymptomRelation rel = null;
        boolean success = false;
        try {
            int retry = 0;
            while (retry < TRIALS) {
                BadgeSymptomRelation prevRel = badgeSymptomRelationRegion.get(rootSym);
                // No relation stored for the wildcard means there is nothing to remove, so the
                // method returns false without retrying.
                if (prevRel == null)  {
                    return false;
                }
                rel = new BadgeSymptomRelation(prevRel);
                // A false result means this id was not recorded as an override, so nothing is
                // written.
                if (!rel.removeOverriddenSymptom(symptomId))
                    return false;
                // Fails when another writer changed the relation since the read; the loop then
                // re-reads and rebuilds before trying again.
                success = badgeSymptomRelationRegion.replace(rootSym, prevRel, rel);
                
                if (success)
                    break;

                if (logger.isDebugEnabled())
                    logger.debug("remove/replace in badgeSymptomRelationRegion failed on remove, retry after " + BACKOFF_TIME + "ms.");
                Thread.sleep(BACKOFF_TIME);

                retry++;
            }
        } catch (Exception e) {
            logger.error("Unable to remove from badgeSymptomRelationRegion for symptomId" + symptomId, e);
            return false;
        }

        if(!success) {
            logger.error("after " + TRIALS + " trials had to give up removing from badgeSymptomRelationRegion for symptomId: " + symptomId);
            return false;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("Removed from badgeSymptomRelationRegion for symptomId: " + symptomId);
            }
        }
        
        return true;
    }
    
    // find the all,all badge symptom for the metric and severity, reloading it from the database if missing
    AllAllBadgeSymptom getAllBadgeSymptomForMetric(MetricKey metric, EventConstants.AlertCriticalityEnum severity) {
        if (metric == null || severity == null)
            return null;
        
        if (metricToAllAllBadgeSymptomRegion == null) {
            logger.error("metricToAllAllBadgeSymptomRegion is null");
            return null;
        }
        
        Set<AllAllBadgeSymptom> rels =  metricToAllAllBadgeSymptomRegion.get(metric);
        if (rels == null || !existAllAllBadgeSymptom(rels, severity)) {
            loadAllBadgeSymptomForMetric(metric);
            rels =  metricToAllAllBadgeSymptomRegion.get(metric);
        }
   
        if (rels == null) {
            logger.error("getAllBadgeSymptomForMetric : null all,all symtpom defs for metric:"+metric);
            return null;
        }
        
        // Returns the first entry whose severity matches; severities are compared by identity,
        // which is exact for enum constants.
        for (AllAllBadgeSymptom sym :rels) 
            if (sym.severity == severity)
                return sym;
        
        logger.error("getAllBadgeSymptomForMetric : not found for metric:"+metric+" severity:"+severity);
        return null;
    }
    
    /**
     * Linear scan used only to decide whether a reload is needed; an empty set returns false and
     * so always triggers a reload.
     */
    private boolean existAllAllBadgeSymptom(Set<AllAllBadgeSymptom> rels, EventConstants.AlertCriticalityEnum severity) {
        for (AllAllBadgeSymptom sym :rels) 
            if (sym.severity == severity)
                return true;
        return false;
    }

    /**
     * Routes a badge symptom by its kinds, with case-sensitive literals. Adapter "ALL" with
     * resource "All" is a wildcard and goes into the metric index. "ALL" with another resource
     * kind, or a specific adapter with "All", is rejected with a log. A specific adapter and
     * resource kind is either collected for the batch link during loadCache or linked to its
     * wildcard at once.
     */
    private void processBadgeSymptom(SymptomDefinitionInfo sympDefInfo,
            List<SymptomDefinitionInfo> akRkBadgeSymptoms, boolean isLoadingCache) {
        if (sympDefInfo == null)
            return;
        SymptomDefinitionData sDef = sympDefInfo.getSymptomDefinition();
        MetricKey metric = sDef.getMetricKey();
        if ("ALL".equals(sDef.getAdapterKind())) {
            if (!"All".equals(sDef
                    .getResourceKind())) {
                logger.error("Badge symptom with All adapter kind and resourceKind:" + sDef.getResourceKind() + " is not supported");
                return;
            }

            // Add-only update; if an equal entry is already in the set, the set is unchanged and
            // nothing is written.
            this.updateMetricToAllAllBadgeSymptomRegion(metric, null, new AllAllBadgeSymptom(sDef
                    .getId(), sDef.getSeverity()));
        } else {
            if ("All".equals(sDef.getResourceKind())) {
                logger.error("Badge symptom with adapter kind:" + sDef.getAdapterKind() + " and All resource kind is not supported");
                return;
            }
            
            // When isLoadingCache is true the symptom is only appended to the caller's list, and
            // the relation region is written later by processBadgeSymptomRelation.
            if (isLoadingCache) {
                if (akRkBadgeSymptoms == null) {
                    logger.error("akRkBadgeSymptoms can't be null when loading cache");
                    return;
                }
                akRkBadgeSymptoms.add(sympDefInfo);
            } else {
                // Immediate path: resolving the wildcard may reload it from the store, and the
                // override is then added with the retrying compare-and-swap.
                AllAllBadgeSymptom allSym = this.getAllBadgeSymptomForMetric(sDef.getMetricKey(), sDef.getSeverity());
                if (allSym == null) {
                    logger.error("Did not find an all,all symptom in metricToAllAllBadgeSymptomRegion for metric:"+sDef.getMetricKey()+" and severity:"+sDef.getSeverity());
                    return;
                }
                boolean added = this.addBadgeSymptomRelation(sDef, allSym);
                if (!added)
                    logger.error("SymptomId:" + sDef.getId() + " not added to badgeSymptomRelationRegion");
            }
        }
    }

    /**
     * Copy-on-write update of one metric's set: a new HashSet is built from the stored one, the
     * remove is applied before the add, then it is stored with putIfAbsent or replace(old, new).
     * Passing the same value for both removes and re-adds it, so it stays present. A remove
     * against a metric with no set still stores an empty set, which getAllBadgeSymptomForMetric
     * then treats as a miss and reloads.
     */
    private void updateMetricToAllAllBadgeSymptomRegion(MetricKey metric, AllAllBadgeSymptom remove, AllAllBadgeSymptom add) {
        int retry = 0;
        try {
            while (retry < TRIALS) {
                Set<AllAllBadgeSymptom> origRel = metricToAllAllBadgeSymptomRegion.get(metric);
                Set<AllAllBadgeSymptom> newRel = new HashSet<AllAllBadgeSymptom>();
                if (origRel != null) {
                    newRel.addAll(origRel);
                }
                // if there is a remove operation
                if (remove != null) {
                    newRel.remove(remove);
                }
                // if there is add(append) operation
                if (add != null) {
                    newRel.add(add);
                }

                if (origRel == null) {
                    if (metricToAllAllBadgeSymptomRegion.putIfAbsent(metric, newRel) == null) {
                        break;
                    }
                } else {
                    /* if the set did not change (e.g. the added symptom is already in the region), no need to
                     * replace
                     */
                    if (newRel.equals(origRel)
                            || metricToAllAllBadgeSymptomRegion.replace(metric, origRel, newRel)) {
                        break;
                    }
                }
                if (logger.isDebugEnabled())
                    logger.debug("putIfAbsent/replace in metricToAllAllBadgeSymptomRegion failed, retry after " + BACKOFF_TIME + "ms. ");
                Thread.sleep(BACKOFF_TIME);

                retry++;
            }
        } catch (Exception e) {
            logger.error("Unable to update metricToAllAllBadgeSymptomRegion for badge metric " + metric, e);
            return;
        }

        // retry only reaches TRIALS when every attempt failed; a break leaves it lower, and an
        // exception has already returned after its own log.
        if (retry >= TRIALS)
            logger.error("After " + TRIALS + " trials had to give up updating metricToAllAllBadgeSymptomRegion for badge metric " + metric);
    }
    
    // get the overriding symptom
    // return null if no override
    public String getBadgeSymptomRelation(String symptomId, ResourceKindKey resourceKindKey) {
        if (symptomId == null || resourceKindKey == null) {
            logger.error("getBadgeSymptomRelation: symptomId or resourceKindKey is null.");
            return null;
        }
        
        BadgeSymptomRelation badgeSymptomRel = badgeSymptomRelationRegion.get(symptomId);
        
        if(badgeSymptomRel == null) {
            return null;
        }

        return badgeSymptomRel.getBadgeSymptomRelation(resourceKindKey);
    }
    
    // get the overriding relation ship for an all all symptom
    public Map<ResourceKindKey, String> getBadgeSymptomRelation(String symptomId) {
        if (symptomId == null) {
            logger.error("getBadgeSymptomRelation: symptomId is null.");
            return Collections.emptyMap();
        }

        BadgeSymptomRelation badgeSymptomRels = badgeSymptomRelationRegion.get(symptomId);
        if (badgeSymptomRels == null) {
            return Collections.emptyMap();
        }

        return badgeSymptomRels.getOverriddenSymptoms();
    }

    /**
     * Used by getSymptomDefinitionInfo on a miss; every failure is logged and swallowed, so the
     * caller simply sees the id still absent.
     */
    private void loadActiveSymptomDefinition(String sympDefId) {
        try {
            SymptomDefinitionData sympDefData = this.symptomDefinitionDataService.getSymptomDefinition(sympDefId);
            if (sympDefData == null) {
                return;
            }
            this.loadActiveSymptomDefinition(sympDefData);
        } catch (Exception e) {
            logger.error("Error while initializing symptom definition info for: " + sympDefId, e);
        }
    }

    /**
     * Maps the metric to its badge, asks the store for all wildcard ("ALL", "All") definitions of
     * that badge, and indexes each one in the metric index. These definitions are not added to the
     * active-definition region here.
     */
    private void loadAllBadgeSymptomForMetric(MetricKey metric) {
        // Outside the try, so an exception while mapping the metric to a badge reaches the caller
        // of getAllBadgeSymptomForMetric.
        Badge badge = Badge.fromMetricKey(metric.getMetric());
        try {
            Collection<SymptomDefinitionData> sympDefDatas = this.symptomDefinitionDataService.getSymptomDefinitionsForBadge("ALL", "All", badge);

            if (sympDefDatas == null || sympDefDatas.isEmpty()) {
                logger.error("Unable to find ALL, ALL symptom def for badge :" + badge);
                return;
            }
            
            // An exception while building one definition's info ends the loop, so the remaining
            // definitions of the badge are not indexed.
            for (SymptomDefinitionData sympDefData : sympDefDatas) {
                SymptomDefinitionInfo sympDefInfo = new SymptomDefinitionInfo(sympDefData);
                if (sympDefInfo != null)
                    processBadgeSymptom(sympDefInfo, null, false);
            }
        } catch (Exception e) {
            logger.error("Error while initializing All,All symptom definition info for: " + metric,
                    e);
        }
    }
    
    /**
     * Refreshes one id from the store. A definition that no longer exists is removed from both
     * regions; an existing one goes through update, which itself branches on status. Store
     * exceptions are not caught here.
     */
    public void loadSymptomDefinitionToCache(final String symDefId) {
        SymptomDefinitionData sympDefData = this.symptomDefinitionDataService.getSymptomDefinition(symDefId);
        if (sympDefData == null) {
            removeSymptomDefinition(symDefId);
        } else {
            this.update(sympDefData);
        }
    }
    
    /**
     * Loads one active definition and its badge links; deleted definitions are refused.
     * putIfAbsent keyed by getId keeps an existing entry, but badge processing still runs, which
     * is harmless because the metric index and relation updates skip unchanged values.
     */
    private void loadActiveSymptomDefinition(SymptomDefinitionData sympDefData) {
        if (sympDefData == null || sympDefData.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cannot load symptom definition " + sympDefData.getId() + " into active definition cache since it has been deleted");
            }
            return;
        }
        SymptomDefinitionInfo sympDefInfo = new SymptomDefinitionInfo(sympDefData);
        if (sympDefInfo != null) {
            symptomDefInfoCache.putIfAbsent(sympDefData.getId(), sympDefInfo);
            if (sympDefInfo.hasSmartThresholdCondition()) {
                updateSmartAlertSymptomDef(sympDefData.getId());
            }
        }
        if (!sympDefData.isBadgeSymptom())
            return;
        // Non-loading mode, so a specific badge symptom is linked to its wildcard immediately
        // instead of being collected.
        processBadgeSymptom(sympDefInfo, null, false);
    }

    /**
     * Applies a changed definition. A deleted one is removed from the active region, including its
     * badge index entries, and then stored in the deleted region, overwriting any earlier copy. An
     * active one overwrites its entry keyed by getUniqueKey, and badge index regions are not
     * touched on that branch. If building the info fails, the previous active entry stays in
     * place.
     */
    public void update(SymptomDefinitionData sympDefData) {
        if (sympDefData.getStatus() == Constants.DefinitionStatusEnum.STATUS_DELETED) {
            // Must run before the definition is treated as deleted, because badge cleanup reads
            // the active entry to find the metric, severity and kinds.
            this.removeActiveSymptomDefinition(sympDefData.getId());
            deletedSymptomDefs.put(sympDefData.getId(), sympDefData);
        } else {
            SymptomDefinitionInfo sympDefInfo = null;
            try {
                sympDefInfo = new SymptomDefinitionInfo(sympDefData);
            } catch (Exception e) {
                logger.error("Unable to process Symptom Definition: " + sympDefData.getUniqueKey(), e);
            }
            if (sympDefInfo != null) {
                symptomDefInfoCache.put(sympDefData.getUniqueKey(), sympDefInfo);
                // The tracked smart-threshold id is changed here only when the new version has
                // such a condition.
                if (sympDefInfo.hasSmartThresholdCondition()) {
                    updateSmartAlertSymptomDef(sympDefData.getUniqueKey());
                }
            }
        }
    }

    /**
     * Returns the removed active info, or null when the id was not active.
     */
    public SymptomDefinitionInfo removeSymptomDefinition(String symptomId) {
        SymptomDefinitionInfo symptomDefinitionInfo = this.removeActiveSymptomDefinition(symptomId);
        // always remove symptomId from deleted definition, so that if
        // symptomId is reused, no cache inconsistency would happen
        deletedSymptomDefs.remove(symptomId);
        return symptomDefinitionInfo;
    }

    // Removes only ACTIVE symptom definition
    private SymptomDefinitionInfo removeActiveSymptomDefinition(String symptomId) {
        if (symptomId == null || symptomId.isEmpty())
            return null;

        if (!symptomDefInfoCache.containsKey(symptomId)) {
            return null;
        }

        // Runs before the entry is removed because removeBadgeSymptom reads this same entry to
        // learn the symptom's metric, severity and kinds.
        this.removeBadgeSymptom(symptomId);

        SymptomDefinitionInfo symptomDefinitionInfo =  symptomDefInfoCache.remove(symptomId);
        // Clears the tracked smart-threshold id only when it equals the removed id.
        clearSmartAlertSymptomDef(symptomId);
        return symptomDefinitionInfo;
    }

    /**
     * Non-badge definitions are left alone. A wildcard is first dropped from its metric's set,
     * then its relation entry is removed. A specific symptom is removed from its wildcard's
     * override list.
     */
    private void removeBadgeSymptom(String symptomId) {
        SymptomDefinitionInfo sDefInfo = symptomDefInfoCache.get(symptomId);
        if (symptomId == null)
            return;

        if (!sDefInfo.getSymptomDefinition().isBadgeSymptom())
            return;

        SymptomDefinitionData sDef = sDefInfo.getSymptomDefinition();
        if ("ALL".equals(sDef.getAdapterKind())
                && "All".equals(sDef
                        .getResourceKind())) {
            this.updateMetricToAllAllBadgeSymptomRegion(sDef.getMetricKey(), new AllAllBadgeSymptom(sDef.getId(), sDef.getSeverity()), null);
        }
        removeBadgeSymptomRelation(symptomId, sDef);
    }
    
    /**
     * Runs a query fully in memory over the localized definitions (active, plus deleted when
     * requested). Each definition is kept if the filter group accepts it, then results are sorted
     * when criteria are given and paged. A null spec or any recorded filter error returns a result
     * holding only error messages.
     */
    public SymptomDefinitionResult querySymptomDef(SymptomDefQuerySpec querySpec) {
        SymptomDefinitionResult sdr = new SymptomDefinitionResult();
        if (querySpec == null) {
            sdr.addErrorMessage("Null symptom definition queryspec.");
            return sdr;
        }
        Map<String, SymptomDefinition> map = getLocalizedSymptomDefinitions(null, querySpec.isQueryDeleted());
        ArrayList<SymptomDefinition> results = new ArrayList<SymptomDefinition>();
        boolean includeWildcardsInResult = querySpec.isIncludeWildcardInResult();
 

        for (SymptomDefinition sd: map.values()) {
            boolean res = checkSymptomDefinitionByFilter(sdr, sd, querySpec.getFilterGroup(),
                    includeWildcardsInResult);
            if (res) {
                results.add(sd);
            }
        }

        // Filter errors are recorded per definition, so an unsupported operator adds its message
        // once for each definition checked.
        if (sdr.anyFailure()) {
            return sdr;
        }

        // The total is the match count before paging, so a client can page through results with a
        // stable total.
        sdr.setTotalCount(results.size());

        if (querySpec.getSortCriterias() != null && !querySpec.getSortCriterias().isEmpty()) {
            SymptomDefinitionComparator comparator = new SymptomDefinitionComparator(querySpec.getSortCriterias());
            Collections.sort(results, comparator);
        }
            
        // Paging applies only when both from and count are non-negative. For example, from=10 and
        // count=5 keep items 10 to 14, while count=0 keeps none.
        if (querySpec.getFrom() >= 0 && querySpec.getCount() >= 0) {
            results = range(results, querySpec.getFrom(), querySpec.getFrom() + querySpec.getCount());
        }
        sdr.setSymptomDefinitions(results);

        return sdr;
    }

    /**
     * Evaluates one definition against a filter group, recursing into nested groups. AND starts at
     * true and OR at false, so an empty AND group matches and an empty OR group does not. Field
     * names are compared case-insensitively. A Filter whose field matches no known name, and any
     * other IFilter type, leaves the result unchanged.
     */
    private boolean checkSymptomDefinitionByFilter(SymptomDefinitionResult adr, SymptomDefinition sd, SymptomDefFilterGroup filterGroup, boolean includeWildcardsInResult){
        FilterGroup.CompoundOperator operator = filterGroup.getOperator();
        if ( (!FilterGroup.CompoundOperator.AND.equals(operator)) && (!FilterGroup.CompoundOperator.OR.equals(operator))) {
            adr.addErrorMessage("Only And/Or operators are supported for filters");
            return false;
        }
        // Each field block below stops the filter loop as soon as the result is decided: the first
        // true for OR, the first false for AND.
        boolean res = (operator.equals(FilterGroup.CompoundOperator.AND))?true:false;
        
        for (final IFilter filter: filterGroup.getFilters()) {
            if (filter instanceof Filter) {
                final Filter ft = (Filter)filter;
                SymptomDefField sdf = (SymptomDefField) ft.getField();
                // OR matches if any state's condition type passes the filter; AND needs every
                // state's type to pass. For example, states of type HT and DT with a filter for HT
                // give true under OR and false under AND.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.symptomType.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        Set<SymptomState> symptomStates = sd.getSymptomStates();
                        for (SymptomState symptomState : symptomStates) {
                            final Constants.ConditionTypeEnum symptomType = symptomState.getCondition().getType();
                            res = res || sdf.filterField(ft, symptomType);
                            if (res) {
                                // This break ends only the loop over states; later filters are
                                // still visited but cannot change a decided OR result.
                                break;
                            }
                        }
                    } else {
                        Set<SymptomState> symptomStates = sd.getSymptomStates();
                        for (SymptomState symptomState : symptomStates) {
                            final Constants.ConditionTypeEnum symptomType = symptomState.getCondition().getType();
                            res = res && sdf.filterField(ft, symptomType);
                            if (!res) {
                                break;
                            }
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.id.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getId());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getId());
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.name.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getName());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getName());
                        if (!res) {
                            break;
                        }
                    }
                }
                // With includeWildcardsInResult set, a definition whose adapter kind is the
                // wildcard "ALL" passes any adapter-kind filter. For example, a filter for adapter
                // kind X still accepts an "ALL" definition.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.adapterKind.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getAdapterKind()) || (includeWildcardsInResult && sd.getAdapterKind().equals("ALL"));
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && (sdf.filterField(ft, sd.getAdapterKind()) || (includeWildcardsInResult && sd.getAdapterKind().equals("ALL")));
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.adapterKindName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getAdapterKindName());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getAdapterKindName());
                        if (!res) {
                            break;
                        }
                    }
                }
                // Same wildcard rule as adapter kind, but the resource-kind wildcard literal is
                // "All" with different casing.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.resourceKind.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getResourceKind()) || (includeWildcardsInResult && sd.getResourceKind().equals("All"));
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && (sdf.filterField(ft, sd.getResourceKind()) || (includeWildcardsInResult && sd.getResourceKind().equals("All")));
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.resourceKindName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getResourceKindName());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getResourceKindName());
                        if (!res) {
                            break;
                        }
                    }
                }
                // Uses the severity of the last state in the set's iteration order, so a
                // definition whose states have different severities is tested on only one of them;
                // with no states the filter sees null.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.criticality.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        EventConstants.AlertCriticalityEnum severity = null;
                        for (SymptomState ss : sss) {
                            severity = ss.getSeverity();
                        }
                        res = res || sdf.filterField(ft, severity);
                        if (res) {
                            break;
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        EventConstants.AlertCriticalityEnum severity = null;
                        for (SymptomState ss : sss) {
                            severity = ss.getSeverity();
                        }
                        res = res && sdf.filterField(ft, severity);
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.userDefined.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.isUserDefined());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.isUserDefined());
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.isBadgeSymptom.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.isBadgeSymptom());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.isBadgeSymptom());
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.adapterSource.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getAdapterSource());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getAdapterSource());
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.adapterSourceName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getAdapterSourceName());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getAdapterSourceName());
                        if (!res) {
                            break;
                        }
                    }
                }
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.solutionSourceName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        res = res || sdf.filterField(ft, sd.getSolutionSourceName());
                        if (res) {
                            break;
                        }
                    } else {
                        res = res && sdf.filterField(ft, sd.getSolutionSourceName());
                        if (!res) {
                            break;
                        }
                    }
                }
                // Takes the metric key of the last state whose condition is a hard threshold,
                // dynamic threshold, property or smart threshold condition; with none, the filter
                // is applied to null.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.key.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String key = null;
                        for (SymptomState ss : sss) {
                            Condition condition = ss.getCondition();
                            if (condition instanceof HTCondition || condition instanceof DTCondition || condition instanceof PropertyCondition || condition instanceof SmartThresholdCondition) {
                                key = ss.getCondition().getKey().toString();
                            }
                        }
                        res = res || sdf.filterField(ft, key);
                        if (res) {
                            break;
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String key = null;
                        for (SymptomState ss : sss) {
                            Condition condition = ss.getCondition();
                            if (condition instanceof HTCondition || condition instanceof DTCondition || condition instanceof PropertyCondition || condition instanceof SmartThresholdCondition) {
                                key = ss.getCondition().getKey().toString();
                            }
                        }
                        res = res && sdf.filterField(ft, key);
                        if (!res) {
                            break;
                        }
                    }
                }
                // Same state selection as the key filter, but compares the localized metric key
                // instead of the raw key.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.keyName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String key = null;
                        for (SymptomState ss : sss) {
                            Condition condition = ss.getCondition();
                            if (condition instanceof HTCondition || condition instanceof DTCondition || condition instanceof PropertyCondition || condition instanceof SmartThresholdCondition) {
                                key = ss.getCondition().getLocalizedMetricKey().toString();
                            }
                        }
                        res = res || sdf.filterField(ft, key);
                        if (res) {
                            break;
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String key = null;
                        for (SymptomState ss : sss) {
                            Condition condition = ss.getCondition();
                            if (condition instanceof HTCondition || condition instanceof DTCondition || condition instanceof PropertyCondition || condition instanceof SmartThresholdCondition) {
                                key = ss.getCondition().getLocalizedMetricKey().toString();
                            }
                        }
                        res = res && sdf.filterField(ft, key);
                        if (!res) {
                            break;
                        }
                    }
                }
                // OR passes if any message-event state's text matches. AND checks states in
                // iteration order and stops at the first non-message state without changing the
                // result. Trace: states [message that matches, HT] give true; if the HT state
                // comes first, the result stays true without checking any message.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.eventMessage.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
                                String eventMessage = ((MessageEventCondition)ss.getCondition()).getEventMsg();
                                res = res || sdf.filterField(ft, eventMessage);
                                if (res) {
                                    break;
                                }
                            }
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
                                String eventMessage = ((MessageEventCondition)ss.getCondition()).getEventMsg();
                                res = res && sdf.filterField(ft, eventMessage);
                                if (!res) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
                // Uses the localized event type and subtype of the last message-event state; with
                // no such state the filter is applied to null.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.eventTypeSubtype.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String str = null;
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
                                str = ((MessageEventCondition)ss.getCondition()).getLocalizedEventTypeSubType();
                            }
                        }
                        res = res || sdf.filterField(ft, str);
                        if (res) {
                            break;
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        String str = null;
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_MSG_EVENT) {
                                str = ((MessageEventCondition)ss.getCondition()).getLocalizedEventTypeSubType();
                            }
                        }
                        res = res && sdf.filterField(ft, str);
                        if (!res) {
                            break;
                        }
                    }
                }
                // Same pattern as the event message filter, with the same stop at the first
                // non-fault state under AND.
                if (sdf.getFieldName().equalsIgnoreCase(SymptomDefField.faultName.getFieldName())) {
                    if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_FAULT) {
                                String faultName = ((FaultCondition)ss.getCondition()).getFaultName();
                                res = res || sdf.filterField(ft, faultName);
                                if (res) {
                                    break;
                                }
                            }
                        }
                    } else {
                        SymptomDefinition sym = sd;
                        Set<SymptomState> sss = sym.getSymptomStates();
                        for (SymptomState ss : sss) {
                            if (ss.getCondition().getType() == Constants.ConditionTypeEnum.CONDITION_FAULT) {
                                String faultName = ((FaultCondition)ss.getCondition()).getFaultName();
                                res = res && sdf.filterField(ft, faultName);
                                if (!res) {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            } else if (filter instanceof SymptomDefFilterGroup) {
                final SymptomDefFilterGroup symptomDefFilterGroup = (SymptomDefFilterGroup) filter;
                if (operator.equals(FilterGroup.CompoundOperator.OR)) {
                    res = res || checkSymptomDefinitionByFilter(adr, sd, symptomDefFilterGroup, includeWildcardsInResult);
                    if (res) {
                        break;
                    }
                } else {
                    res = res && checkSymptomDefinitionByFilter(adr, sd, symptomDefFilterGroup, includeWildcardsInResult);
                    if (!res) {
                        break;
                    }
                }
            } else {
                continue;
            }
        }
        return res;
    }

    /**
     * Returns all badge symptoms that override the given symptoms
     *
     * @param allAllBadgeSymptoms a collection of IDs
     * @return a Map of "OverriddingSymptomId" -> "OverriddenSymptomId"
     */
    public Map<String, String> getOverridingBadgeSymptomDefinitions(Collection<String> allAllBadgeSymptoms) {
        Map<String, String> result = new HashMap<String, String>();
        for (String allAllBadgeSymptom : allAllBadgeSymptoms) {
            final BadgeSymptomRelation badgeSymptomRelation = badgeSymptomRelationRegion.get(allAllBadgeSymptom);
            if (badgeSymptomRelation != null) {
                final Collection<String> overridingSymptoms = badgeSymptomRelation.getOverriddenSymptoms().values();
                for(String os: overridingSymptoms) {
                    result.put(os, allAllBadgeSymptom);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the half-open slice [start, end) as a new list. For example, start 2 and end 5 over
     * ten items give items 2, 3 and 4, and an end past the size gives the tail. If from plus count
     * overflowed int in the caller, end is negative and the result is empty.
     */
    private ArrayList<SymptomDefinition> range(ArrayList<SymptomDefinition> sdc, int start, int end) {
        ArrayList<SymptomDefinition> results = new ArrayList<SymptomDefinition>();
        if (start >= end) 
            return results;
        
        if (sdc == null || sdc.isEmpty()) 
            return results;
        int count = 0;
        for (SymptomDefinition sd: sdc) {
            if (count >= end)
                break;
            if (count >= start)
                results.add(sd);
            count++;
        }
        return results;
    }

    /**
     * Includes deleted definitions.
     */
    public Map<String, SymptomDefinition> getLocalizedSymptomDefinitions(Collection<String> ids) {
        return getLocalizedSymptomDefinitions(ids, true);
    }
    
    /**
     * Null ids select every cached definition, active first. Otherwise each id is looked up in the
     * cache only, with no store access, and unknown ids are dropped. An empty selection returns an
     * immutable empty map without calling the localization utility.
     */
    public Map<String, SymptomDefinition> getLocalizedSymptomDefinitions(Collection<String> ids,
            boolean queryDeleted) {
        ArrayList<SymptomDefinitionData> sda = new ArrayList<SymptomDefinitionData>();
        if (ids == null) {
            for(Map.Entry<String, SymptomDefinitionInfo> entry : symptomDefInfoCache.entrySet()) {
                SymptomDefinitionInfo info = entry.getValue();
                if (info != null && info.getSymptomDefinition() != null) {
                    sda.add(info.getSymptomDefinition());
                }
            }
            if (queryDeleted) {
                sda.addAll(deletedSymptomDefs.values());
            }
        } else {
            for (String id : ids) {
                SymptomDefinitionData sd = this.getSymptomDefinitionDataFromCache(id, queryDeleted);
                if (sd != null) {
                    sda.add(sd);
                }
            }
        }
        if (sda.isEmpty()) {
            return Collections.emptyMap();
        }
        return SymptomAlertDefUtils.getLocalizedSymptomDefinition(sda,describeDataService);
    }
    
    /**
     * Only one id is tracked; when several definitions have smart threshold conditions, this is
     * whichever was loaded or updated last, or null after that one was removed.
     */
    public String getSmartAlertSymptomDefId() {
        return smartAlertSymptomDefId;
    }
    
    private void updateSmartAlertSymptomDef(String symptomDefinitionId) {
        smartAlertSymptomDefId = symptomDefinitionId;
    }
    
    private void clearSmartAlertSymptomDef(String symptomDefinitionId) {
        if ( (symptomDefinitionId != null) && symptomDefinitionId.equals(smartAlertSymptomDefId)) {
            smartAlertSymptomDefId = null;
        }
    }
    
    /**
     * Geode cache listener for entries holding SymptomDefinitionInfo. It writes names of
     * user-defined or user-renamed definitions to the alarm name database on create, and on
     * updates that change the name. The database call runs on an executor, off the thread that
     * delivers the cache event. Both beans are resolved when the listener object is constructed,
     * so they must exist by then.
     */
    public static class SymptomDefinitionCacheListener extends
            CacheListenerAdapter<String, SymptomDefinitionInfo> {
 
        private ExecutorService executors = SpringService.getInstance().getBean(
                "alarmDBNameUpdateExecutorService", ExecutorService.class);
        private AlarmDBNameSqlDataService nameService = SpringService.getInstance().getBean(
                "alarmDBNameDataService", AlarmDBNameSqlDataService.class);
        
        @Override
        public void afterCreate(EntryEvent<String, SymptomDefinitionInfo> event) {
            // The id and name are read into final locals before submitting, so the task writes the
            // values as of this event even if the entry changes again.
            SymptomDefinitionData sympDefData = event.getNewValue().getSymptomDefinition();
            // only sync user defined or user renamed symptoms to alarmDBNameDataService database
            if (sympDefData == null || !SymptomDefinitionCache.isUserDefinedOrNameModified(sympDefData)) {
                return;
            }
            final String sympDefId = sympDefData.getUniqueKey();
            final String name = sympDefData.getName();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.updateSymptomName(sympDefId, name);
                }
            });
        }

        @Override
        public void afterUpdate(EntryEvent<String, SymptomDefinitionInfo> event) {
            // Updates where either side lacks a definition are ignored.
            SymptomDefinitionData sympDefOld = event.getOldValue().getSymptomDefinition();
            SymptomDefinitionData sympDefNew = event.getNewValue().getSymptomDefinition();
            if (sympDefOld == null || sympDefNew == null) {
                return;
            }

            // only sync user defined or user renamed symptoms
            if (!SymptomDefinitionCache.isUserDefinedOrNameModified(sympDefNew)) {
                return;
            }

            String nameOld = sympDefOld.getName();
            final String nameNew = sympDefNew.getName();
            // name not changed, do nothing
            if (nameNew == null || nameNew.equals(nameOld)) {
                return;
            }
            final String sympDefIdNew = sympDefNew.getUniqueKey();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.updateSymptomName(sympDefIdNew, nameNew);
                }
            });
        }
    }
    
    /**
     * Geode cache listener for entries holding SymptomDefinitionData. When an entry is destroyed,
     * for example by removeSymptomDefinition, it deletes that definition's name row on the
     * executor.
     */
    public static class DeletedSymptomDefCacheListener extends
            CacheListenerAdapter<String, SymptomDefinitionData> {
 
        private ExecutorService executors = SpringService.getInstance().getBean(
                "alarmDBNameUpdateExecutorService", ExecutorService.class);
        private AlarmDBNameSqlDataService nameService = SpringService.getInstance().getBean(
                "alarmDBNameDataService", AlarmDBNameSqlDataService.class);

        @Override
        public void afterDestroy(EntryEvent<String, SymptomDefinitionData> event) {
            SymptomDefinitionData sympDefData = event.getOldValue();
            // The old value can be unavailable on a destroy event; without it there is no id to
            // delete, so the event is ignored.
            if (sympDefData == null)
                return;
            final String sympDefId = sympDefData.getUniqueKey();
            executors.execute(new Runnable() {
                @Override
                public void run() {
                    nameService.deleteSymptomDefinition(sympDefId);
                }
            });
        }
    }
    
    /**
     * Determine whether a symptom definition name needs to be synced to the alarms database:
     * true if it is user defined, or if it was modified by the user and its name is not an integer.
     */
    private static boolean isUserDefinedOrNameModified(SymptomDefinitionData sympDefData){
        if (sympDefData.isUserDefined()) {
            return true;
        }
        
        if (sympDefData.isModifiedByUser() && !isInteger(sympDefData.getName())) {
            return true;
        }
        return false;
    }
    
    /*
     * Utility to test whether one string represents a valid integer
     */
    private static boolean isInteger(String value) {
        // A null name or a value outside int range, such as "99999999999", throws
        // NumberFormatException and so counts as not an integer.
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }
    
    /**
     * Periodic full name sync. It builds one id-to-(locale-to-name) map from the names every
     * adapter kind describes, then overlays user-defined or user-renamed definitions from both
     * cache regions. The whole map is written in one bulk call. The name service bean is resolved
     * in the constructor, so it must exist when the task is created.
     */
    public static class NameSyncTask implements Runnable {
        private SymptomDefinitionCache cache;
        private IAdapterKindDescribeDataService adapterDescribeDataSrv;
        private AlarmDBNameSqlDataService nameService;
        
        public NameSyncTask(SymptomDefinitionCache cache,
                IAdapterKindDescribeDataService adapterDescribeDataSrv) {
            this.cache = cache;
            this.adapterDescribeDataSrv = adapterDescribeDataSrv;
            nameService = SpringService.getInstance().getBean(
                    "alarmDBNameDataService", AlarmDBNameSqlDataService.class);
        }
        
        @Override
        public void run() {
            if (logger.isDebugEnabled()) {
                logger.debug("update symptom definition localization table");
            }
            Map<String, Map<String, String>> sympDefNames = new HashMap<String, Map<String, String>>();
            for (AdapterKind adapterKind: adapterDescribeDataSrv.fetchAllWillNotModify()) {
                // When two adapter kinds report the same id, the later one in fetch order replaces
                // the earlier entry.
                sympDefNames.putAll(adapterDescribeDataSrv.getSymptomDefinitionNames(adapterKind));
            }
                        
            // read user defined symptom definition names from cache
            for (SymptomDefinitionData sympDefData : cache.getAllSymptomDefinitionData(true)) {
                if (SymptomDefinitionCache.isUserDefinedOrNameModified(sympDefData)) {
                    Map<String, String> localeToName = new HashMap<String, String>();
                    // A single "*" locale entry stands for the one user-given name of the
                    // definition across locales.
                    localeToName.put("*", sympDefData.getName());
                    sympDefNames.put(sympDefData.getUniqueKey(), localeToName);
                }
            }
            nameService.updateSymptomNames(sympDefNames);
        }
    }
}
