package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.KPIPredictionAlert;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.analytics.dataobject.ProblemAlertManager;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.ContributingAlarmData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.SymptomSetContributingAlarm;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

/**
 * Implements loading active alert into cache.
 * 
 * 
 */
public class ActiveAlertsAsyncLoader extends CacheAsyncLoaderBase {
    private static final Logger logger = Logger.getLogger(ActiveAlertsAsyncLoader.class);
    /**
     * Contributing alarm ids are resolved to cached events through this loader's getAlarm, which
     * runs its own assertCacheLoaded.
     */
    private final ActiveAlarmsAsyncLoader alarmsLoader;
    // active alerts by resource ID, keyed by alert type
    private final Map<Integer, Map<String, Object>> alertsByResource;

    public ActiveAlertsAsyncLoader(Map<Integer, AnalyticsFastLoaderCache.ResourceInfo> resourceInfos, ExecutorService executorService, ActiveAlarmsAsyncLoader alarmsLoader) {
        super(resourceInfos, executorService);
        assert(alarmsLoader != null);
        this.alarmsLoader = alarmsLoader;
        // Pre-sized to the number of resources being loaded.
        alertsByResource = new HashMap<>(resourceInfos.size());
    }

    @Override
    protected void doLoad() {
        loadActiveAlerts();
    }

    /**
     * load active alerts
     */
    private void loadActiveAlerts() {
        logger.info("loadActiveAlerts started");
        IAlertDataService alertSvc = (IAlertDataService) SpringService.getBean(
                SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);

        List<XDBDocumentID> resUuids  = new ArrayList<>();
        // Resources are queried by document id. Results are stored by internal id, the key the
        // getters take.
        for(AnalyticsFastLoaderCache.ResourceInfo resInfo : resourceInfos.values()) {
            XDBDocumentID docId = resInfo.cachedData.getDocId();
            resUuids.add(docId);
        }
        
        long time = System.currentTimeMillis();
        Map<XDBDocumentID, Set<AlertData>> results = alertSvc.getAllActiveAlerts(resUuids, null);
        logger.debug("loadActiveAlerts:getAllActiveAlerts took " + (System.currentTimeMillis() - time) + " ms.");
        // A null result leaves the cache empty, so every getter returns null.
        if(results != null) {
            time = System.currentTimeMillis();
            for (Map.Entry<XDBDocumentID, Set<AlertData>> alertEntry : results.entrySet()) {
                XDBDocumentID resId = alertEntry.getKey();
                // Every resource present in the results gets a map, even if none of its alerts is
                // a problem alert. Getters then return null for the key rather than for the
                // resource.
                Map<String, Object> currentResourceAlerts = new HashMap<String, Object>();
                alertsByResource.put(resId.getInternalId(), currentResourceAlerts);
                constructAlertBaseAndPutToMap(currentResourceAlerts, alertEntry.getValue());
            }
            logger.debug("loadActiveAlerts:loop took " + (System.currentTimeMillis() - time) + " ms.");
        }
        logger.info("loadActiveAlerts finished");
    }

    // TODO Condition is brittle (especially with regard to multiple attribute
    // alerts. Need to refactor.
    private void constructAlertBaseAndPutToMap(Map<String, Object> alertsByType, Set<AlertData> alerts) {
        // Only problem alert types are cached. Alerts of any other type, or with no type, are
        // dropped.
        for (AlertData alert : alerts) {
            CommonConstants.AlertTypeEnum alertType = alert.getTypeEnum();
            alert.getSubType();
            String alertKey = null;
            
            if (alertType != null) {
                switch (alertType) {
                case ALERT_TYPE_PROBLEM:
                case ALERT_TYPE_APPLICATION_PROBLEM:
                case ALERT_TYPE_VIRTUALIZATION_PROBLEM:
                case ALERT_TYPE_HARDWARE_PROBLEM:
                case ALERT_TYPE_STORAGE_PROBLEM:
                case ALERT_TYPE_NETWORK_PROBLEM:
                    // All six problem types share one key, so they are aggregated into a single
                    // set per resource.
                    alertKey = ProblemAlertManager.getUniqueKey();
                    @SuppressWarnings("unchecked")
                    Set<AlertBase> set = (Set<AlertBase>) alertsByType.get(alertKey);
                    if (set == null) {
                        set = new HashSet<AlertBase>();
                        alertsByType.put(alertKey, set);
                    }
                    constructProblemAlertSet(set, alert);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Map alert to attributes that triggerred it.
     * Content of map is Map<Attribute Key Id, Alert>
     * 
     * @param map
     * @param ad
     */
    @SuppressWarnings({ "unused", "rawtypes", "unchecked" })
    private void constructAttributeToKPIPredictionAlertMap(Map<Integer, AlertBase> map, AlertData ad) {
        KPIPredictionAlert customAlert = new KPIPredictionAlert();
        customAlert.setAlertID(ad.getId());
        customAlert.setCriticality(ad.getAlertLevel().getLevel());
        customAlert.setResourceId(ad.getResourceID().getInternalId());
        customAlert.setStartDate(ad.getStartTimeUTC());
        customAlert.setUpdateDate(ad.getUpdateTimeUTC());
        customAlert.setStatus(ad.getStatus().getStatus());
        customAlert.setType(ad.getType());
        customAlert.setSubtype(ad.getSubType());
        customAlert.setInfo(ad.getInfo());

        Integer attrKeyId = ad.getAttributeKeyID();
        // An alert without an attribute key id is logged and not put into the map.
        if(attrKeyId == null) {
            logger.error("Failed to load attributre level alert " + ad.getId() + ". Attribute key id is missing");
            return;
        }
        customAlert.setAttributeKeyId(attrKeyId);

        // Active Alarms List
        long maxCancelTime = Long.MIN_VALUE;
        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms(); 
        // Assuming there's only one symptom set, TODO still need to look into this part?
        if(symptomSetContributingAlarms == null || symptomSetContributingAlarms.isEmpty()) {
            logger.warn("AlarmsMap is missing for Alert by ID " + ad.getId());
        } else if(symptomSetContributingAlarms.size() != 1) {
            logger.warn("The alarmMap should be of size 1 for Alert by ID " + ad.getId());
        } else {
            Collection<ContributingAlarmData> contributingAlarms = symptomSetContributingAlarms.get(0).getContributingAlarms();
            if (contributingAlarms == null || contributingAlarms.size() == 0 ) {
                logger.warn("Alarms are missing for Alert by ID " + ad.getId());
            } else {
                for (ContributingAlarmData contributingAlarm : contributingAlarms) {
                    EventBase event = alarmsLoader.getAlarm(contributingAlarm.getAlarmID());
                    if(event != null) {
                        customAlert.addActiveAlarm((symptomSetContributingAlarms.get(0)).getSymptomSetUUID(),
                                        (symptomSetContributingAlarms.get(0)).isActive(),
                                        (symptomSetContributingAlarms.get(0)).getStatistics(),
                                        event.getxAlarmID(),
                                        contributingAlarm.getSymptomDefIds(), 
                                        event.getResId());
                        // Prediction time is treated as minutes. Example: start 1,000,000 ms with
                        // prediction 5 gives 1,000,000 + 300,000 = 1,300,000 ms. The latest such
                        // time across alarms wins.
                        long estCancelTime = event.getStartDate() + (contributingAlarm.getPredictionTimeUTC() * 60 * 1000);
                        if(maxCancelTime < estCancelTime) {
                            maxCancelTime = estCancelTime;
                        }
                    }
                }
            }
        }
        
        customAlert.updateCancelTime(maxCancelTime);
        ((Map) map).put(customAlert.getAttributeKeyId(), customAlert);
    }

    /**
     * Map alert to the single alarm that triggered it.
     * Content of map is Map<Alarm, Alert>
     * 
     * @param map
     * @param ad
     */
    @SuppressWarnings("unused")
    private void constructAlarmToAlertMap(Map<EventBase, AlertBase> map, AlertData ad) {
        AlertBase customAlert = AlertData.alertFromAlertData(ad);

        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms(); 
        // Mapping needs exactly one symptom set holding exactly one contributing alarm. Otherwise
        // a warning is logged and nothing is mapped.
        if(symptomSetContributingAlarms.size() != 1) {
            logger.warn("There must be exactly 1 alarm for Alert by ID " + ad.getId());
            return;
        }
        Collection<ContributingAlarmData> contributingAlarms = symptomSetContributingAlarms.get(0).getContributingAlarms();
        if (contributingAlarms != null && contributingAlarms.size() == 1) {
            for (ContributingAlarmData contributingAlarm : contributingAlarms) {
                EventBase event = alarmsLoader.getAlarm(contributingAlarm.getAlarmID());
                // An alarm missing from the alarm cache is skipped silently, leaving the alert
                // unmapped.
                if(event != null) {
                    map.put(event, customAlert);
                }
            }
        } else {
            logger.warn("There must be exactly 1 alarm for Alert by ID " + ad.getId());
        }
    }
    
    /**
     * Map alert to attributes that triggered it.
     * Content of map is Map<Attribute Key Id, Alert>
     * 
     * @param map
     * @param ad
     */
    private void constructAttributeToAlertMap(Map<Integer, AlertBase> map, AlertData ad) {
        // TODO This does the same thing as constructProblemAlertSet.
        // Revisit and consolidate.
        AlertBase customAlert = AlertData.alertFromAlertData(ad);

        Integer attrKeyId = ad.getAttributeKeyID();
        if(attrKeyId == null) {
            logger.error("Failed to load attributre level alert " + ad.getId() + ". Attribute key id is missing");
            return;
        }

        // Active Alarms List
        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms(); 
        // Missing alarms only cause a warning; the alert is still mapped by attribute key id.
        if(symptomSetContributingAlarms == null || symptomSetContributingAlarms.size() == 0) {
            logger.warn("Alarms are missing for Alert by ID " + ad.getId());
        }
        map.put(attrKeyId, customAlert);
    }

    /**
     * Add the alert to the set of alerts for this resource. 
     * @param set
     * @param ad
     */
    private void constructProblemAlertSet(Set<AlertBase> set, AlertData ad) {
        AlertBase customAlert = AlertData.alertFromAlertData(ad);
        
        List<SymptomSetContributingAlarm> symptomSetContributingAlarms = ad.getSymptomSetContributingAlarms(); 
        // Missing alarms only cause a warning; the alert is still added.
        if(symptomSetContributingAlarms == null || symptomSetContributingAlarms.size() == 0) {
            logger.warn("Alarms are missing for Alert by ID " + ad.getId());
        }
        
        // Duplicates are collapsed according to AlertBase equality.
        set.add(customAlert);
    }

    /**
     * Get all attribute level alerts for a given resource that were triggered by
     * EventBase type alarms (faults, heartbeat, etc). @see getActiveAttributeAlertsForResource
     * to get alerts triggered by value events.
     * 
     * @param resourceId
     *            is the resource for which the alerts need to be found
     */
    @SuppressWarnings("unchecked")
    public Map<EventBase, AlertBase> getActiveOneToOneAlertsForResource(Integer resourceId, String key) {
        assertCacheLoaded();
        Map<EventBase, AlertBase> retVal = null;
        Map<String, Object> activeAlertsByType = alertsByResource.get(resourceId);
        if (activeAlertsByType != null) {
            // The cast is unchecked, so a wrong key surfaces as ClassCastException at the caller's
            // use.
            retVal = (Map<EventBase, AlertBase>) activeAlertsByType.get(key);
        }
        return retVal;
    }

    public AlertBase getActiveAlertForResourceByType(Integer resourceId, String key) {
        assertCacheLoaded();
        AlertBase retVal = null;
        Map<String, Object> activeAlertsByType = alertsByResource.get(resourceId);
        if (activeAlertsByType != null) {
            // Only valid for keys that store a single AlertBase. The problem key holds a Set and
            // fails this cast.
            retVal = (AlertBase) activeAlertsByType.get(key);
        }
        return retVal;
    }

    /**
     * Get problem alerts of the given type for the provided resource id.
     * Problem alerts are aggregated so that all of the same type are mapped to the same key.
     * 
     * @param resourceId
     *            is the resource for which the alerts need to be found.
     * @param key
     *            is the alert type (see ProblemAlertManager.getUniqueKey() method)
     * 
     * @return the set of problem type alerts, or null if not alerts found
     */
    @SuppressWarnings("unchecked")
    public Set<AlertBase> getActiveProblemAlertsForResource(int resourceId, String key) {
        assertCacheLoaded();
        Set<AlertBase> retVal = null;
        Map<String, Object> activeAlertsByType = alertsByResource.get(resourceId);
        if (activeAlertsByType != null) {
            // Use ProblemAlertManager.getUniqueKey() as the key. Returns null when the resource or
            // key is absent.
            retVal = (Set<AlertBase>) activeAlertsByType.get(key);
        }
        return retVal;
    }

    /**
     * Get all attribute level alerts for a given resource that were triggered by
     * ValueEvent type alarms. @see getActiveOneToOneAlertsForResource to
     * get alerts triggered by other types of alarms (faults, heartbeat, etc)
     * 
     * @param resourceId
     *            is the resource for which the alerts need to be found
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<Integer, AlertBase> getActiveAttributeAlertsForResource(Integer resourceId, String key) {
        assertCacheLoaded();
        Map<Integer, AlertBase> retVal = null;
        Map<String, Object> activeAlertsByType = alertsByResource.get(resourceId);
        if (activeAlertsByType != null) {
            retVal = (Map<Integer, AlertBase>) activeAlertsByType.get(key);
        }
        return retVal;
    }
}
