/*
 * Persists alerts and their contributing alarms through sharded alert and alarm data services,
 * using one shared instance. storeAlert builds a new AlertData record from an AlertBase, mapping
 * the integer resource id to a document id. updateAlert and the two cancelAlert overloads fetch
 * stored records, change them and write them back. buildAlertAlarmMap copies an alert's alarm and
 * symptom details into the record and is shared by the insert and update paths. Other methods move
 * suspended alerts back to the assigned state and truncate both stores.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.KPIPredictionAlert;
import com.galvarex.alive.common.dataobject.events.PredictorEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.ContributingAlarmData;
import com.vmware.statsplatform.persistence.alert.ControlStateData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alert.SymptomSetContributingAlarm;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.vcops.platform.api.model.alarm.dataobject.NonTriggeredSymptom;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class AlertDistributorServer {
    private static final Logger logger = Logger.getLogger(AlertDistributorServer.class);
    /**
     * Created when the class initializes, so the constructor's bean lookups run then, and
     * SpringService must already be able to supply both beans.
     */
    private static AlertDistributorServer instance = new AlertDistributorServer();
	/**
	 * Sharding client used for every alert read and write here, except the local-slice query in
	 * getLocalExpiredSuspendedAlerts.
	 */
	private IAlertDataService alertSvc = null;
    /**
     * Maps the integer resource ids carried by AlertBase to the document ids that AlertData
     * stores.
     */
    private IResourceDataCachingService resourceDataCachingService;

    private AlertDistributorServer() {
    	alertSvc = (IAlertDataService)SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT);
    	resourceDataCachingService = SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
    }

    public static AlertDistributorServer getInstance() {
        return instance;
    }

	/**
	 * Fills alert's contributing-alarm data from base in one of two shapes. Prediction alerts add
	 * one flat entry per predictor event. Other alerts get one SymptomSetContributingAlarm per
	 * symptom-set UUID key in the alarms map, with its symptoms split into triggered alarms and
	 * non-triggered symptoms. When that map is null nothing is set, so on the update path the
	 * stored record keeps its earlier symptom sets.
	 */
	private void buildAlertAlarmMap(AlertData alert, AlertBase base) {
		if(base instanceof KPIPredictionAlert){
			Collection<ValueEvent> events = ((KPIPredictionAlert)base).getLastPredictorAlarms();
			for (ValueEvent event : events) {
				boolean trigger = false;
				// The null check means a prediction alert with no trigger alarm marks every entry
				// as not triggering.
				if (base.getTriggerAlarmID() != null && base.getTriggerAlarmID().equals(event.getxAlarmID())) {
					trigger = true;
				}
				// The cast treats each event as a PredictorEvent, which carries the probability
				// and prediction time copied below.
				PredictorEvent predictor = (PredictorEvent) event;
				ContributingAlarmData cad = new ContributingAlarmData();
				cad.setAlarmID(predictor.getxAlarmID());
				cad.setResourceId(predictor.getResId());
				cad.setSymptomDefIds(Collections.singletonList(predictor.getSymptomDefinitionId()));
				cad.setProbability(predictor.getProbability());
				cad.setSymptomID(predictor.getxSymptomID());
				cad.setPredictionTimeUTC(predictor.getTimeOffSet());
				cad.setTrigger(trigger);
				// Every prediction entry goes under the fixed key "UNKNOWN" rather than a
				// symptom-set UUID.
				alert.addContributingAlarm("UNKNOWN", cad);
			}
		}
		else{
			
			List<SymptomSetContributingAlarm> symptomSetAlarms = new ArrayList<>();
			
			Map<String, AlertBase.SymptomSetAlarmSymptomDef> map = base.getAlarmsMap();
			if (map != null) {
				for (Map.Entry<String, AlertBase.SymptomSetAlarmSymptomDef> alarmEntry : map
						.entrySet()) {
					SymptomSetContributingAlarm symptomSetAlarm = new SymptomSetContributingAlarm();
					symptomSetAlarm.setSymptomSetUUID(alarmEntry.getKey());

					// The sets are attached before they are filled, so the loop below fills the
					// symptom set's own collections. A null value leaves both sets empty.
					Set<ContributingAlarmData> cads = new HashSet<>();
					Set<NonTriggeredSymptom> ntss = new HashSet<>();
					symptomSetAlarm.setContributingAlarms(cads);
					symptomSetAlarm.setNonTriggeredSymptoms(ntss);

					AlertBase.SymptomSetAlarmSymptomDef set = alarmEntry.getValue();

					if (set != null) {
						for (AlertBase.AlarmSymptomDef alarm : set.getAlarmSymptoms()) {

							// A non-triggered symptom keeps only the first symptom definition id,
							// plus the metric key and resource.
							if (!alarm.isTriggered()) {
								NonTriggeredSymptom nts = new NonTriggeredSymptom(alarm.getSymptomDefIds().get(0),
										alarm.getMetricKey(), alarm.getResourceId());
								ntss.add(nts);
							} else {
								try {
									ContributingAlarmData cad = new ContributingAlarmData();
									cad.setAlarmID(alarm.getAlarmId());
									cad.setResourceId(alarm.getResourceId());
									cad.setSymptomDefIds(alarm.getSymptomDefIds());
									// The trigger flag is true only for the alarm whose id equals
									// base's trigger alarm id. An exception here, such as one from
									// a null alarm id, is logged and drops only this alarm.
									cad.setTrigger(alarm.getAlarmId().equals(base.getTriggerAlarmID()));
									cads.add(cad);
								} catch (Exception e) {
									logger.error("Failed to process contributing alarm", e);
								}
							}
						}
					}

					// The entry is added even when its value is null, giving empty collections and
					// no statistics or active flag.
					symptomSetAlarms.add(symptomSetAlarm);
					if (set != null) {
						symptomSetAlarm.setStatistics(set.getStatistics());
						symptomSetAlarm.setActive(set.isEvalResult());
					}
				}
				alert.setSymptomSetContributingAlarms(symptomSetAlarms);
			}
		}
	}
	
	/**
	 * Logs and returns null for a null alert, a missing resource id, an id the cache cannot map, a
	 * null insert result or an insert exception. Nothing is written in the first three cases. On
	 * success the inserted id is also set on the passed AlertBase.
	 */
	public XDBDocumentID storeAlert(final AlertBase alert) {
		if (alert == null) {
			logger.error("Could not save alert, no alert");
			return null;
		}
		if (alert.getResourceId() == null) {
			logger.error("Could not save alert, no resource id");
			return null;
		}
		
		int resId = alert.getResourceId();
		logger.info("storeAlert(" + alert.getAlertID() + ") for resource: " + resId + ", info: " + alert.getInfo() +
				", CancelDate: " + alert.getCancelDate());
		
		// Example: internal id 42 with no mapping in the caching service ends the save here and
		// returns null.
		XDBDocumentID docId = resourceDataCachingService.getIdByIntegerId(resId);

		if (docId == null) {
			logger.error("Could not save alert, no doc id found for internal id " + resId);
			return null;
		}
		
		AlertData alertData = new AlertData();
		
		alertData.setResourceID(docId);
		alertData.setAttributeKeyID(alert.getAttributeKeyId());
		// Status, criticality and type are converted from the AlertBase's raw values by lookup
		// helpers on the enum classes.
		alertData.setStatus(EventConstants.AlertStatusEnum.getAlertStatusByValue(alert.getStatus()));
		alertData.setAlertLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality()));
		alertData.setType(CommonConstants.AlertTypeEnum.getAlertTypeEnumByType(alert.getType()));
		alertData.setSubType(alert.getSubtype());		
		alertData.setInfo(alert.getInfo());
		alertData.setStartTimeUTC(alert.getStartDate());
		alertData.setUpdateTimeUTC(alert.getUpdateDate());
		alertData.setCancelTimeUTC(alert.getCancelDate());
		alertData.setControlState(alert.getControlState());
		alertData.setSuspendUntilUTC(alert.getSuspendUntilUTC());
		// Skipped when null, so the record keeps the definition id that a new AlertData starts
		// with.
		if (alert.getAlertDefinitionId() != null) {
			alertData.setAlertDefinitionId(alert.getAlertDefinitionId());
		}
		alertData.setImpact(alert.getImpact());
		// Build the internal mapping representation of this alert.
		buildAlertAlarmMap(alertData, alert);
		

		XDBDocumentID alertID = null;
		try {
			alertID = alertSvc.insert(alertData);
			if(alertID == null) {
				logger.error("Could not save alert to data service");
				return null;
			}
		} catch (Exception e) {
			logger.error("Caught exception when attempting to save alert: " + e.getMessage(), e);
			return null;
		}
		
		if (alertID != null) {
			alert.setAlertID(alertID);
			if (logger.isInfoEnabled()) {
				logger.info("New alert stored [" + alertID + " - type: " + alert.getType() + 
						", subtype: " + alert.getSubtype() + "]");
			}
		}
		// The returned id is read from alertData after the insert, while insert's return value is
		// what was set on the AlertBase.
		return alertData.getId();
	}
	
	/**
	 * Update an existing alert or Cancel an alert.
	 * 
	 * @param alert - AlertBase passed in with xAlertID to update. This method does not have the capability
	 *                to insert new alerts into the persistence layer.
	 */
	public boolean updateAlert(AlertBase alert) {
		// Any exception, including one from a null alert, is logged and leads to the false at the
		// end.
		try {
			
			if(alert.getAlertID() == null) {
				logger.error("Could not update alert, no alert associated with input AlertBase");
				return false;
			}

			// The lookup uses both the resource id and the alert id. A missing record returns
			// false with nothing written.
			AlertData ad = alertSvc.getAlertByResource(alert.getResourceId(), alert.getAlertID());
			if (ad == null) {
				logger.error("Could not find alert by id: " + alert.getAlertID());				
				return false;
			}

			// A nonzero cancel time means the record is already cancelled, so this method never
			// reopens or changes a cancelled alert.
			if (ad.getCancelTimeUTC() != 0) {
				if(logger.isDebugEnabled()) {
					logger.debug("Alert " + ad.getId() + " already cancelled.");
				}
				return false;
			}

			// When either the type or the subtype equals 10, the stored alarm details stay as they
			// are and only the fields below change.
			if (alert.getType() != 10 && alert.getSubtype() != 10) {
				buildAlertAlarmMap(ad, alert);
			}

			// Only criticality, update time, cancel time, type and a non-null info are copied;
			// status, control state and impact keep their stored values. A nonzero cancel date
			// cancels the alert, and the log line then reports Canceled.
			ad.setAlertLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(alert.getCriticality()));
			ad.setUpdateTimeUTC(alert.getUpdateDate());
			ad.setCancelTimeUTC(alert.getCancelDate());
			ad.setType(CommonConstants.AlertTypeEnum.getAlertTypeEnumByType(alert.getType()));
			if(alert.getInfo() != null) {
				ad.setInfo(alert.getInfo());
			}

			alertSvc.update(ad);
			logger.info(((ad.getCancelTimeUTC() != 0) ? "Canceled" : "Updated") + 
					" alert [id: " + ad.getId() + " type: " + ad.getType() + " subtype: " + ad.getSubType() + "].");
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Cancel the alerts with the provided IDs together with their contributing alarms. Will retain a copy of the alerts.
	 */
	public boolean cancelAlert(final List<XDBDocumentID> alertIDs, final long cancelTime) {
		// This is a Boolean rather than a boolean so that a null result from the transaction can
		// be checked below.
		Boolean success = false;
		try {
			// All fetches and updates for the list run inside one PersistenceService transaction
			// through this Callable.
			success = PersistenceService.executeInTransaction(new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					IAlarmDataService alarmSvc = (IAlarmDataService)SpringService.getInstance().getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT);
					// The first id that cannot be fetched makes the callable return false at once,
					// and later ids in the list are not processed.
					for (XDBDocumentID id : alertIDs) {
						AlertData ad = alertSvc.fetchById(id);
						if(ad == null) {
							logger.error("Could not fetch alert id: " + id);
							return false;
						}
						ad.setCancelTimeUTC(cancelTime);
						if (ad.getSymptomSetContributingAlarms() != null) {
							// Tracks alarms already cancelled for this alert, so an alarm listed
							// under several symptom sets is fetched and updated only once. The set
							// starts empty for each alert.
							Set<XDBDocumentID> alarmsCancelled = new HashSet<>();
							for (SymptomSetContributingAlarm symptomSetContributingAlarm : ad.getSymptomSetContributingAlarms()) {
								for (ContributingAlarmData cad : symptomSetContributingAlarm.getContributingAlarms()) {
									if (alarmsCancelled.contains(cad.getAlarmID())) {
										continue;
									}
									AlarmData alarm = alarmSvc.fetchById(cad.getAlarmID());
									if (alarm != null) {
										// Only alarms filed on the alert's own resource get the
										// cancel time. Alarms on other resources, and alarms that
										// cannot be found, are logged and left unchanged.
										if (alarm.getResourceId().equals(ad.getResourceID())) {
											alarm.setCancelTimeUTC(cancelTime);
											alarmSvc.update(alarm);
											alarmsCancelled.add(cad.getAlarmID());
										} else {
											logger.warn("Alert("+ad.getId()+") contained an alarm("+alarm.getId()+") for a different resource than the alert was filed on ("+ad.getResourceID()+")");
										}
									} else {
										logger.warn("Could not find alarm " + cad.getAlarmID() + " for alert " + id);
									}
								}
							}
						}
						// The alert is written after its alarms. It gets the new cancel time, but
						// its status stays as stored.
						alertSvc.update(ad);
					}
					return true;
				}
				
			});
			
		} catch(RuntimeException rex) {
			// A RuntimeException from the transaction leaves success false, so the method returns
			// false.
			logger.error("Caught exception while cancelling alerts ("+alertIDs+") ", rex);
		}
		
		if(success != null) {
			return success;
		}
		return false;
	}
	
	/**
	 * Cancel the alert with the provided ID. Will retain a copy of the alert.
	 * 
	 */
	public boolean cancelAlert(AlertBase alert, long cancelTime) {
		// Sets the cancel time and the canceled status on the stored record only. Unlike the list
		// overload, it does not touch contributing alarms. A null alert, a missing alert id, no
		// stored record or an exception each give false.
		if (alert == null) {
			logger.error("Could not cancel Alert, non passed");
			return false;
		}
		XDBDocumentID alertID = alert.getAlertID();
		if(alertID == null) {
			logger.error("Could not cancel Alert " + alert + ", no xAlertID");
			return false;
		}
			
		try {
			AlertData ad = alertSvc.getAlertByResource(alert.getResourceId(), alertID);
			if (ad == null) {
				logger.error("Unable to cancel alert. AlertData returned is null. alertId :" + alertID.getUUID());
				return false;
			}

			ad.setCancelTimeUTC(cancelTime);
			ad.setStatus(EventConstants.AlertStatusEnum.ALERT_STATUS_CANCELED);
		
			alertSvc.update(ad);
			return true;
		} catch (Exception e) {
			logger.error("Unable to cancel alert: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Resumes the suspended alerts returned for the given time by moving them back to the assigned state.
	 */
	public boolean restoreSuspendedAlertsBySuspendTime(long time) {
		// An exception on any alert stops the loop and returns false. Alerts handled before it
		// have already been written.
		try {
			List<AlertData> alerts = alertSvc.getSuspendedAlerts(time);
			for (AlertData ad : alerts) {
				SortedSet<ControlStateData> csdList = ad.getControlStateHistory();
				ControlStateData csd = null;
				if (csdList != null) {
					// The history is a sorted set, so last() gives the final control state in its
					// ordering.
					csd = csdList.last();
				}
				if (csd != null && csd.getEndTimeUTC() == 0) { // close the still open control state
					csd.setEndTimeUTC(time);
				} else {
					// With no open state, the user account is cleared, so the new assigned state
					// carries a null user. When an open state was closed, the current user is
					// kept.
					String admin = null;
					ad.setUserAccountID(admin);
				}
	
				// Each alert gets a new assigned state that starts at the given time. It is
				// appended to the history and also set as the current state before the update.
				// Example: time 5000 closes an open state at 5000 and opens the assigned one at
				// 5000.
				ControlStateData newCsd = new ControlStateData();
				newCsd.setControlState(CommonConstants.AlertStateEnum.ALERT_STATE_ASSIGNED);
				newCsd.setStartTimeUTC(time);
				newCsd.setNotes("");
				newCsd.setUserID(ad.getUserAccountID());
				ad.addControlState(newCsd);
				ad.setControlState(CommonConstants.AlertStateEnum.ALERT_STATE_ASSIGNED);
				alertSvc.update(ad);				
			}
		} catch (Exception e) {
			logger.error("failed to resotre suspended alerts: " + e.getMessage(), e);
			return false;
		}

		return true;
	}
	
	/**
	 * Queries the local alert service bean instead of alertSvc. Returns null when that bean is
	 * missing or the query throws, so callers must handle null as well as an empty list.
	 */
	public List<AlertData> getLocalExpiredSuspendedAlerts(long time) {
		List<AlertData> alerts = null;
		try {
			IAlertDataService localAlertSvc = (IAlertDataService)SpringService.getInstance().getBean(SpringService.Beans.DataService.ALERT);
			if(localAlertSvc != null) {
				alerts= localAlertSvc.getSuspendedAlerts(time);
			}
		} catch (Exception e) {
			logger.error("failed to get suspended alerts on local slice: " + e.getMessage(), e);
		}
		return alerts;
	}

	/**
	 * Danger! Don't use this in general application.
	 * 
	 * This method is here to provide the truncate functionality.
	 */
	public boolean deleteAllAnalysisResults() {
		// Truncates alerts first and then alarms. An exception from either call propagates, so
		// true is returned only when both finish.
		alertSvc.truncate();
		IAlarmDataService alarmSvc = (IAlarmDataService)SpringService.getInstance().getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT);
		alarmSvc.truncate();
		return true;
	}
}
