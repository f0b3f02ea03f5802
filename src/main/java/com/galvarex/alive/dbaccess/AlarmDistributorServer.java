/*
 * Turns adapter events into persisted alarm records, and rebuilds events from stored alarms. A
 * single instance, created eagerly, looks up its symptom, symptom-type, alarm and resource-caching
 * services when it is built, and preloads every symptom type into a map keyed by event class and
 * subclass. Each public save method fills the type-specific fields of a new AlarmData and then
 * goes through one shared internal path. That path resolves the resource document id and a
 * symptom, copies the common event fields, inserts the alarm, and writes the new alarm and symptom
 * ids back onto the event. The update and cancel methods read the alarm id that this save step
 * left on the event, and static converters map stored alarms back to ValueEvent, MessageEvent,
 * NotificationEvent or FaultEvent.
 */
package com.galvarex.alive.dbaccess;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.events.LicenseEvent;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.dataobject.events.NotificationEvent;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.exception.XDBError;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.sharding.AlarmCancelInfo;
import com.vmware.statsplatform.persistence.symptom.ISymptomDataService;
import com.vmware.statsplatform.persistence.symptom.ISymptomTypeDataService;
import com.vmware.statsplatform.persistence.symptom.SymptomData;
import com.vmware.statsplatform.persistence.symptom.SymptomTypeData;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.common.alarm.FaultAlarmDevice;
import com.vmware.vcops.platform.common.alarm.FaultAlarmInfo;
import com.vmware.vcops.platform.common.alarm.NotificationAlarmInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds no per-call state apart from the symptom-type map, so all callers share the one instance
 * from getInstance; the private constructor stops other code from creating more.
 */
public final class AlarmDistributorServer {
	public static final Logger logger = Logger.getLogger(AlarmDistributorServer.class);

	/**
	 * Built in a static initializer when the class loads, so an exception from a service lookup or
	 * from loading symptom types surfaces as a class initialization error rather than from
	 * getInstance.
	 */
	private static final AlarmDistributorServer instance;
	static {
		instance = new AlarmDistributorServer();
	}
	/**
	 * Keyed by (classification, subclassification) and filled once in the constructor; afterwards
	 * it is only read, so symptom types added to storage later are not seen by this instance.
	 */
	private Map<Pair, SymptomTypeData> symptomTypeMap;

	private ISymptomDataService symSvc;
	private ISymptomTypeDataService symTypeSvc;
	private IAlarmDataService alarmSvc;
	private IResourceDataCachingService resourceDataCachingService;

	private AlarmDistributorServer() {
		symptomTypeMap = Collections.synchronizedMap(new HashMap<Pair, SymptomTypeData>());
		symTypeSvc = (ISymptomTypeDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.SYMPTOM_TYPE);
		symSvc = (ISymptomDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.SYMPTOM);
		alarmSvc = (IAlarmDataService) SpringService.getInstance().getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT);
		// This bean is used in saveAlarmInternal to map the event's integer resource id to the
		// document id stored on the alarm.
		resourceDataCachingService =
				(IResourceDataCachingService) SpringService.getBean(SpringService.Beans.DataService.LOCAL_CACHING, IResourceDataCachingService.class);
		// Runs last so that symTypeSvc is already assigned when the map is filled.
		loadSymptomMaps();
	}

	public static AlarmDistributorServer getInstance() {
		return instance;
	}

	/**
	 * Non-comparison lookup: passes a null target metric, which makes the full overload call
	 * findSymptom rather than findComparisonSymptom.
	 */
	private SymptomData findSymptom(Integer attributeID, Integer eventClass, Integer eventSubclass, Integer originType, String rkaFullpath) {
		return findSymptom(attributeID, eventClass, eventSubclass, originType, rkaFullpath, null, null);
	}

	/**
	 * Resolves a symptom in two steps: the cached symptom type for the class/subclass pair, then
	 * the stored symptom for that type id, path and attribute. Either miss throws XDBError instead
	 * of returning null, so saveAlarmInternal can use the result without a null check.
	 */
	private SymptomData findSymptom(Integer attributeID, Integer eventClass, Integer eventSubclass, Integer originType, String rkaFullpath, String targetMetricKey, Integer targetMetricId) {
		SymptomTypeData std = findSymptomTypeData(eventClass, eventSubclass);
		if (std == null) {
			throw new XDBError("Could not find SymptomTypeData[" + eventClass + ", " + eventSubclass + "]");
		} else {
			logger.debug("Found symptomType: " + std);
		}
		SymptomData sd = null;
		// A non-null targetMetricKey marks a comparison symptom, which is also keyed by the target
		// metric key and id.
		if (targetMetricKey != null) {
			sd = symSvc.findComparisonSymptom(std.getId(), rkaFullpath, attributeID, targetMetricKey, targetMetricId);
		} else {
			sd = symSvc.findSymptom(std.getId(), rkaFullpath, attributeID);
		}
		if (sd == null) {
			throw new XDBError("Could not find or create SymptomData [" + std.getId() + ", " + rkaFullpath + ", " + attributeID + "]");
		} else {
			logger.debug("Found (or created) symptom: " + sd);
		}
		return sd;
	}

	/**
	 * Returns null when no type was loaded for the pair; the new Pair serves only as a lookup key
	 * and matches through Pair.equals and hashCode.
	 */
	private SymptomTypeData findSymptomTypeData(int eventClass, int eventSubclass) {
		return symptomTypeMap.get(new Pair(eventClass, eventSubclass));
	}

	private void loadSymptomMaps() {
		// If two stored types share the same classification and subclassification, the later one
		// in the list overwrites the earlier one in the map.
		List<SymptomTypeData> stList = symTypeSvc.getAll();
		for (SymptomTypeData std : stList) {
			Pair lookup = new Pair(std.getClassification(), std.getSubClassification());
			if (logger.isDebugEnabled()) {
				logger.debug("Loading: " + lookup + " --> " + std);
			}
			symptomTypeMap.put(lookup, std);
		}
	}

	/**
	 * Generic entry point: only LicenseEvent and MessageEvent get a type here, and any other
	 * EventBase leaves the alarm's type unset before the shared save.
	 */
	public boolean saveAlarm(EventBase base, Integer attributeID, Integer originType, String rkaFullpath) {
		logger.info("Called saveAlarm");
		AlarmData data = new AlarmData();
		if ((Object) base instanceof LicenseEvent) {
			data.setType(CommonConstants.EventTypes.LICENSE);
		} else if (base instanceof MessageEvent) {
			data.setType(CommonConstants.EventTypes.MESSAGE);
		}
		return saveAlarmInternal(data, base, attributeID, originType, rkaFullpath);
	}

	/**
	 * Copies the KPI flag, local flag, value-event type and violation from the value event before
	 * the shared save path fills the common fields.
	 */
	public boolean saveAlarm(ValueEvent base, Integer attributeID, Integer originType, String rkaFullpath) {
		logger.info("called saveAlarm for ValueEvent");
		AlarmData alarm = new AlarmData();
		alarm.setKpi(base.isKeyPerformanceIndicator());
		alarm.setLocal(base.isLocal());
		alarm.setType(base.getValueEventType());
		alarm.setViolation(base.getViolation());
		return saveAlarmInternal(alarm, base, attributeID, originType, rkaFullpath);
	}

	/**
	 * Copies the same fields as saveAlarm(ValueEvent), but passes on targetMetricKey and
	 * targetMetricId so the symptom is resolved as a comparison symptom.
	 */
	public boolean saveComparisonAlarm(ValueEvent base, Integer attributeID, Integer originType, String rkaFullpath, String targetMetricKey, Integer targetMetricId) {
		logger.info("called saveAlarm for ValueEvent");
		AlarmData alarm = new AlarmData();
		alarm.setKpi(base.isKeyPerformanceIndicator());
		alarm.setLocal(base.isLocal());
		alarm.setType(base.getValueEventType());
		alarm.setViolation(base.getViolation());
		return saveAlarmInternal(alarm, base, attributeID, originType, rkaFullpath, targetMetricKey, targetMetricId);
	}

	/**
	 * A fault event without a state or class is rejected here and returns false before any storage
	 * access.
	 */
	public boolean saveAlarm(FaultEvent base) {
		if (base.getFaultState() == null || base.getFaultClass() == null) {
			logger.error("Neither faultState or faultClass can be null: " +
					"faultState = " + base.getFaultState() +
					", faultClass = " + base.getFaultClass());
			logger.warn("saveAlarm discarded FaultEvent");
			return false;
		}
		AlarmData alarm = new AlarmData();
		FaultAlarmInfo faultInfo = new FaultAlarmInfo();
		faultInfo.setFaultState(base.getFaultState());
		faultInfo.setEventSource(base.getEventSource());
		faultInfo.setEventObjectName(base.getEventObjectName());
		faultInfo.setEventName(base.getEventName());
		faultInfo.setEventStatus(base.getEventStatus());
		faultInfo.setFaultClass(base.getFaultClass());
		faultInfo.setRollup(base.getRollup());
		// The score is copied only when the adapter computed it; otherwise the fault info keeps no
		// score, and faultEventFromAlarm then skips it.
		if (base.isAdapterComputed()) {
			faultInfo.setFaultScore(base.getFaultScore());
		}
		alarm.setAlarmInfo(faultInfo);
		alarm.setType(CommonConstants.EventTypes.FAULT);
		Map<String, String> deviceMap = base.getDeviceKeyToDescription();
		// getFaultDevicesFromMap always returns a set, so the devices are always attached,
		// possibly as an empty set.
		Set<FaultAlarmDevice> devices = getFaultDevicesFromMap(deviceMap);
		if (devices != null) {
			alarm.setFaultDevices(devices);
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Persisting devices %s to fault alarm %s for resource %s", devices, faultInfo.getFaultState(), alarm.getResourceId()));
			}
		}
		// Faults are saved with no attribute id and no path, and with originType 4.
		return saveAlarmInternal(alarm, base, null, 4, null);
	}

	/**
	 * The alarm info stays null when the notification has no details, and
	 * updateAlarm(NotificationEvent) creates it later if details arrive.
	 */
	public boolean saveAlarm(NotificationEvent base) {
		AlarmData alarm = new AlarmData();
		NotificationAlarmInfo notificationInfo = null;
		if (base.getDetails() != null) {
			notificationInfo = new NotificationAlarmInfo();
			notificationInfo.setDetails(base.getDetails());
			if (logger.isDebugEnabled()) {
				logger.debug("Saving alarm with notification details: (" +
						base.getNotificationMessage() + ", " + notificationInfo + ")");
			}
		}
		alarm.setAlarmInfo(notificationInfo);
		alarm.setType(CommonConstants.EventTypes.MESSAGE);
		return saveAlarmInternal(alarm, base, null, 4, null);
	}

	/**
	 * Non-comparison form of the shared save; the null target metric selects the plain symptom
	 * lookup.
	 */
	private boolean saveAlarmInternal(AlarmData alarm, EventBase base, Integer attributeID, Integer originType, String rkaFullpath) {
		return saveAlarmInternal(alarm, base, attributeID, originType, rkaFullpath, null, null);
	}

	/**
	 * Shared save path. It returns false without inserting when the resource has no document id,
	 * and also when the insert returns null or throws. A failed symptom lookup is not caught here
	 * and propagates as XDBError. On success, the alarm and symptom ids are written onto the
	 * event, and the update and cancel methods later read the alarm id.
	 */
	private boolean saveAlarmInternal(AlarmData alarm, EventBase base, Integer attributeID, Integer originType, String rkaFullpath, String targetMetricKey, Integer targetMetricId) {
		logger.info("saveAlarmInternal called, for resource " + base.getResId());
		int eventClass = base.getEventClass();
		int eventSubclass = base.getEventSubclass();
		int resId = base.getResId();
		// For example, an integer id that the caching service does not know yields null, and the
		// save ends here with false.
		XDBDocumentID docId = resourceDataCachingService.getIdByIntegerId(resId);
		if (null == docId) {
			logger.error("Could not save alert, no doc id found for internal id " + resId);
			return false;
		}

		SymptomData symptom = null;
		if (targetMetricKey != null) {
			symptom = findSymptom(attributeID, eventClass, eventSubclass, originType, rkaFullpath, targetMetricKey, targetMetricId);
		} else {
			symptom = findSymptom(attributeID, eventClass, eventSubclass, originType, rkaFullpath);
		}
		alarm.setResourceId(docId);
		alarm.setStartTimeUTC(base.getStartDate());
		alarm.setUpdateTimeUTC(base.getUpdateDate());
		alarm.setCancelTimeUTC(base.getCancelDate());
		alarm.setSymptomId(symptom.getId());
		alarm.setSymptomType(symptom.getSymptomType());
		alarm.setMessageInfo(base.getNotificationMessage());
		alarm.setAlarmType(eventClass);
		// The event's numeric criticality is stored as an enum; the converters turn it back into a
		// number through getLevel().
		alarm.setAlarmLevel(EventConstants.AlertCriticalityEnum.getAlertCriticalityByLevel(base.getCriticality()));
		alarm.setFingerprintCaptured(base.isFingerprintCaptured());
		alarm.setExternal(base.isManagedExternally());
		alarm.setSymptomDefinitionId(base.getSymptomDefinitionId());
		// When originType is null, the origin type is not set here.
		if (originType != null) {
			alarm.setOriginType(originType);
		}
		try {
			// A null result from insert counts as failure, and exceptions are caught, so callers
			// only ever see false for a failed insert.
			if (alarmSvc.insert(alarm) == null) {
				logger.error("Failed to save " + alarm + " to data service");
				return false;
			}
		} catch (Exception e) {
			logger.error("Failed to save " + alarm + " to data service: " + e.getMessage(), e);
			return false;
		}
		if (logger.isInfoEnabled()) {
			logger.info("inserted new alarm: " + alarm.getId());
		}
		// These ids link the event to the stored records; the update methods fetch by getxAlarmID,
		// and cancelAlarms parses it as a UUID.
		base.setxAlarmID(alarm.getId());
		base.setxSymptomID(symptom.getId());

		if (symptom == null || symptom.getId() == null) {
			logger.error("Alarm created with no symptom id. alarm:" + alarm.getId());
		}

		// Returns true only when the insert assigned an id to the alarm.
		return (symptom != null && alarm.getId() != null);
	}

	/**
	 * Only the common fields change; the alarm is fetched inside updateAlarmInternal using both
	 * the resource id and the alarm id.
	 */
	public boolean updateAlarm(EventBase base) {
		return updateAlarmInternal(base, null);
	}

	/**
	 * Fetches the alarm by resource and alarm id, refreshes the event name, class, status, rollup
	 * and, when adapter-computed, the score on the stored FaultAlarmInfo, and then passes the
	 * fetched alarm to the common update so it is not fetched twice. Fault state, source and
	 * object name keep their stored values. The cast expects the stored info to be a
	 * FaultAlarmInfo.
	 */
	public boolean updateAlarm(FaultEvent event) {
		logger.info("updateAlarm for " + event + " // " + event.getxAlarmID());
		XDBDocumentID alarmID = event.getxAlarmID();
		if (alarmID == null) {
			logger.error("Alarm id can not be null for updateAlarm");
			return false;
		}
		AlarmData alarm = alarmSvc.fetchById(event.getResId(), alarmID);
		if (alarm == null) {
			logger.warn("Could not find alarm by id " + alarmID);
			return false;
		}
		FaultAlarmInfo fai = (FaultAlarmInfo) alarm.getAlarmInfo();
		if (fai == null) {
			logger.error("updateAlarm: fault info is null for " + alarmID);
			return false;
		}
		fai.setEventName(event.getEventName());
		fai.setFaultClass(event.getFaultClass());
		fai.setEventStatus(event.getEventStatus());
		fai.setRollup(event.getRollup());
		if (event.isAdapterComputed()) {
			fai.setFaultScore(event.getFaultScore());
		}
		return updateAlarmInternal(event, alarm);
	}

	/**
	 * Unlike the fault paths, this fetch uses only the alarm id. Null details clear the details on
	 * any existing info, while non-null details create the info first if it is missing.
	 */
	public boolean updateAlarm(NotificationEvent event) {
		logger.info("updateAlarm for " + event + " // " + event.getxAlarmID());
		XDBDocumentID alarmID = event.getxAlarmID();
		if (alarmID == null) {
			logger.error("Alarm id can not be null for updateAlarm");
			return false;
		}
		AlarmData alarm = alarmSvc.fetchById(alarmID);
		if (alarm == null) {
			logger.warn("Could not find alarm by id " + alarmID);
			return false;
		}
		NotificationAlarmInfo notificationInfo = (NotificationAlarmInfo) alarm.getAlarmInfo();
		if (event.getDetails() == null) {
			if (notificationInfo != null) {
				notificationInfo.setDetails(null);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("updateAlarm details is null for " + alarmID);
			}
		} else {
			if (notificationInfo == null) {
				notificationInfo = new NotificationAlarmInfo();
				alarm.setAlarmInfo(notificationInfo);
			}
			notificationInfo.setDetails(event.getDetails());
			if (logger.isDebugEnabled()) {
				logger.debug("updateAlarm details for " + alarmID + " with details " + event.getDetails());
			}
		}
		return updateAlarmInternal(event, alarm);
	}

	/**
	 * Replaces the alarm's whole device set with the event's current map; a null or empty map
	 * leaves the alarm with an empty set.
	 */
	public boolean updateFaultAlarmDevices(FaultEvent event) {
		logger.info("updateFaultAlarmDevices for " + event + " // " + event.getxAlarmID());
		XDBDocumentID alarmID = event.getxAlarmID();
		if (alarmID == null) {
			logger.error("Alarm id can not be null for updateFaultAlarmDevices");
			return false;
		}
		AlarmData alarm = alarmSvc.fetchById(event.getResId(), alarmID);
		if (alarm == null) {
			logger.warn("Could not find alarm by id " + alarmID);
			return false;
		}
		Set<FaultAlarmDevice> newDevices = getFaultDevicesFromMap(event.getDeviceKeyToDescription());
		alarm.setFaultDevices(newDevices);
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Updating devices %s to fault alarm %s for resource %s", newDevices, ((FaultAlarmInfo) alarm.getAlarmInfo()).getFaultState(), alarm.getResourceId()));
		}
		return updateAlarmInternal(event, alarm);
	}

	/**
	 * Turns key-to-description entries into devices and skips null keys. It always returns a new
	 * set, which is empty when the map is null or empty. For example, {"a":"disk", null:"x"} gives
	 * one device with key "a".
	 */
	private Set<FaultAlarmDevice> getFaultDevicesFromMap(Map<String, String> deviceMap) {
		Set<FaultAlarmDevice> devices = null;
		if (deviceMap != null && !deviceMap.isEmpty()) {
			devices = new HashSet<FaultAlarmDevice>(deviceMap.size());
			FaultAlarmDevice device;
			for (Map.Entry<String, String> entry : deviceMap.entrySet()){
				String key = entry.getKey();
				if (key == null) {
					continue;
				}
				device = new FaultAlarmDevice(key, entry.getValue());
				devices.add(device);
			}
		} else {
			devices = new HashSet<FaultAlarmDevice>(0);
		}
		return devices;
	}

	/**
	 * Call with non-null alarm to avoid fetching the alarm again in this method
	 */
	private boolean updateAlarmInternal(EventBase base, AlarmData alarm) {
		// Copies the cancel time, update time, message and symptom definition id from the event
		// onto the alarm, then stores it. Any fetch or update exception is logged and returned as
		// false.
		logger.info("updateAlarm for " + base + " // " + base.getxAlarmID());
		XDBDocumentID alarmID = base.getxAlarmID();
		if (alarmID == null) {
			logger.error("Alarm id can not be null for updateAlarmInternal");
			return false;
		}
		try {
			// Only updateAlarm(EventBase) arrives here with a null alarm; the other callers pass
			// the alarm they already fetched and changed.
			if (alarm == null) {
				alarm = alarmSvc.fetchById(base.getResId(), alarmID);
			}
			if (alarm == null) {
				logger.warn("Could not find alarm by id " + alarmID);
				return false;
			}
			alarm.setCancelTimeUTC(base.getCancelDate());
			alarm.setUpdateTimeUTC(base.getUpdateDate());
			alarm.setMessageInfo(base.getNotificationMessage());
			alarm.setSymptomDefinitionId(base.getSymptomDefinitionId());

			if (alarm.getOriginType() == null) {
			}
			alarmSvc.update(alarm);
			return true;
		} catch (Exception e) {
			logger.error("failed to update alarm: " + e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Single-event wrapper around the batch cancel, using the same cancel time.
	 */
	public boolean cancelAlarm(EventBase event, long cancelTime) {
		return cancelAlarms(Collections.singleton(event), cancelTime);
	}

	/**
	 * Builds one AlarmCancelInfo per event from its resource id, alarm UUID and message, then
	 * cancels them all in one service call. Each event must already carry an alarm id whose UUID
	 * string parses; otherwise the first loop throws before anything is cancelled. Only a
	 * RuntimeException from the service call is turned into false.
	 */
	public boolean cancelAlarms(Set<? extends EventBase> events, long cancelTime) {
		logger.info("cancelAlarm(s)");
		Set<Integer> resourceIds = new HashSet<Integer>();
		// Keyed by the UUID string so the second loop can find each tuple's message; two events
		// with the same alarm UUID keep the message that was put last.
		Map<String, String> alarmUUIDToMessageMap = new HashMap<String, String>();
		List<AlarmResourceTuple> alarmResourceTupleList = new ArrayList<AlarmResourceTuple>();
		for (EventBase e : events) {
			resourceIds.add(e.getResId());
			AlarmResourceTuple alarmResourceTuple = new AlarmResourceTuple(e.getResId(), UUID.fromString(e.getxAlarmID().getUUID()));
			alarmResourceTupleList.add(alarmResourceTuple);
			alarmUUIDToMessageMap.put(e.getxAlarmID().getUUID(), e.getNotificationMessage());
		}
		List<AlarmCancelInfo> alarmsForCancel = new ArrayList<AlarmCancelInfo>();
		for (AlarmResourceTuple tuple : alarmResourceTupleList) {
			// A missing or null message is sent as an empty string rather than null.
			String message = alarmUUIDToMessageMap.get(tuple.getAlarmId().toString());
			if (message == null) {
				message = "";
			}
			AlarmCancelInfo info = new AlarmCancelInfo(tuple.getResourceId(), tuple.getAlarmId().toString(), message);
			alarmsForCancel.add(info);
		}
		try {
			alarmSvc.cancelAlarms(cancelTime, alarmsForCancel);
			return true;
		} catch (RuntimeException ex) {
			logger.error("Got an exception during cancelAlarms:" + ex.getMessage());
		}
		return false;
	}

	/**
	 * Value, property value, composite and comparison alarms are rebuilt as ValueEvent; every
	 * other type becomes a MessageEvent. A null alarm gives null.
	 */
	public static EventBase eventFromAlarm(AlarmData alarm) {
		if (alarm == null) {
			return null;
		} else if (alarm.getType() == CommonConstants.EventTypes.VALUE ||
				alarm.getType() == CommonConstants.EventTypes.PROPERTYVALUE ||
				alarm.getType() == CommonConstants.EventTypes.COMPOSITEVALUE ||
				alarm.getType() == CommonConstants.EventTypes.COMPARISONVALUE) {
			return valueEventFromAlarm(alarm);
		} else {
			return messageEventFromAlarm(alarm);
		}
	}

	/**
	 * Any exception while copying, such as a missing symptom type, resource id or alarm level, is
	 * logged and gives null instead of an event.
	 */
	public static ValueEvent valueEventFromAlarm(AlarmData alarm) {
		try {
			SymptomTypeData std = alarm.getSymptomType();
			ValueEvent event = new ValueEvent();
			event.setResId(alarm.getResourceId().getInternalId());
			event.setEventClass(std.getClassification());
			event.setEventSubclass(std.getSubClassification());
			event.setStartDate(alarm.getStartTimeUTC());

			event.setKeyPerformanceIndicator(alarm.isKpi());
			// A null local flag counts as local; for example, null gives true and FALSE gives
			// false.
			event.setIsLocal(alarm.isLocal() == null || alarm.isLocal());

			event.setxAlarmID(alarm.getId());
			event.setUpdateDate(alarm.getUpdateTimeUTC());
			// Rebuilt events always get these fixed type and state values, whatever the stored
			// alarm holds.
			event.setType(2);
			event.setState(1);
			event.setNotificationMessage(alarm.getMessageInfo());
			// A null external flag counts as not managed externally.
			event.setManagedExternally(alarm.isExternal() != null && alarm.isExternal().booleanValue());
			event.setCriticality(alarm.getAlarmLevel().getLevel());
			event.setxSymptomID(alarm.getSymptomId());
			event.setFingerprintCaptured(alarm.isFingerprintCaptured());

			event.setValueEventType( alarm.getType() );
			event.setSymptomDefinitionId(alarm.getSymptomDefinitionId());

			event.setViolation(alarm.getViolation());
			event.setValueEventType(alarm.getType());

			return event;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Rebuilds the common fields as in valueEventFromAlarm, with fixed cancel and watch wait
	 * cycles; any exception gives null.
	 */
	public static MessageEvent messageEventFromAlarm(AlarmData alarm) {
		try {
			SymptomTypeData std = alarm.getSymptomType();
			MessageEvent event = new MessageEvent(alarm.getResourceId().getInternalId(), std.getClassification(), std.getSubClassification(), alarm.getStartTimeUTC());
			event.setxAlarmID(alarm.getId());
			event.setUpdateDate(alarm.getUpdateTimeUTC());
			event.setCancelWaitCycle(1);
			event.setWatchWaitCycle(3);
			event.setState(1);
			event.setType(2);
			event.setNotificationMessage(alarm.getMessageInfo());
			event.setCriticality(alarm.getAlarmLevel().getLevel());
			event.setxSymptomID(alarm.getSymptomId());
			event.setFingerprintCaptured(alarm.isFingerprintCaptured());
			event.setManagedExternally(alarm.isExternal() != null && alarm.isExternal().booleanValue());
			event.setSymptomDefinitionId(alarm.getSymptomDefinitionId());
			return event;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reuses messageEventFromAlarm for the common fields and wraps that event with the stored
	 * alarm info. Any exception, including a failed cast of the info, is logged and gives null.
	 */
	public static NotificationEvent notificationEventFromAlarm(AlarmData alarm) {
		try {
			MessageEvent base = messageEventFromAlarm(alarm);
			NotificationEvent event = new NotificationEvent(base, (NotificationAlarmInfo) alarm.getAlarmInfo());
			return event;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns null when the alarm has no fault info. Otherwise it rebuilds the key-to-description
	 * map from the stored devices, skipping null entries, so the event gets the same shape of map
	 * that saveAlarm(FaultEvent) read.
	 */
	public static FaultEvent faultEventFromAlarm(AlarmData alarm) {
		try {
			FaultAlarmInfo faultAlarmInfo = (FaultAlarmInfo) alarm.getAlarmInfo();
			if (faultAlarmInfo == null) {
				logger.error("Fault Alarm Info null in Alarm Data while creating Fault event for alarm " + alarm.getMessageInfo() + " on resource " + alarm.getResourceId());
				return null;
			}
			Long startTimeUTC = alarm.getStartTimeUTC();
			SymptomTypeData symptomTypeData = alarm.getSymptomType();
			Integer classification = symptomTypeData.getClassification();
			Integer subClassification = symptomTypeData.getSubClassification();
			String faultState = faultAlarmInfo.getFaultState();
			String faultClass = faultAlarmInfo.getFaultClass();
			String eventSource = faultAlarmInfo.getEventSource();
			String eventName = faultAlarmInfo.getEventName();
			String eventObjName = faultAlarmInfo.getEventObjectName();
			String eventStatus = faultAlarmInfo.getEventStatus();
			boolean managedExternally = alarm.isExternal() == null ? false : alarm.isExternal();
			int rollup = faultAlarmInfo.getRollup();
			Map<String, String> deviceMap = null;
			Set<FaultAlarmDevice> devices = alarm.getFaultDevices();
			if (devices != null && !devices.isEmpty()){
				deviceMap = new HashMap<String, String> (devices.size());
				for (FaultAlarmDevice device : devices){
					if (device == null) {
						continue;
					}
					// If stored devices share a key, the description seen last in set iteration
					// order is kept.
					deviceMap.put(device.getDeviceKey(), device.getDeviceDescription());
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Adding device %s to fault alarm %s for resource %s", device, faultState, alarm.getResourceId()));
					}
				}
			} else {
				deviceMap = new HashMap<String, String> (0);
			}
			FaultEvent event = new FaultEvent(alarm.getResourceId().getInternalId(), classification, subClassification, startTimeUTC, faultState, faultClass, eventSource, eventName, eventObjName, eventStatus, rollup, managedExternally, deviceMap);
			// Applied only when a score was stored, which matches saveAlarm(FaultEvent) storing it
			// only for adapter-computed events.
			Integer faultScore = faultAlarmInfo.getFaultScore();
			if (faultScore != null) {
				event.setFaultScore(faultAlarmInfo.getFaultScore());
			}
			event.setxAlarmID(alarm.getId());
			event.setNotificationMessage(alarm.getMessageInfo());
			event.setSymptomDefinitionId(alarm.getSymptomDefinitionId());
			event.setCriticality(alarm.getAlarmLevel().getLevel());
			return event;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Fetches a resource's alarms in the time window, converts each one, and drops any conversion
	 * that returned null. A MessageEvent is kept only when its symptom type is class 3 / subclass
	 * 3; events that are not MessageEvents always pass.
	 */
	public List<EventBase> getContributingAlarms(Integer resourceID, long startTimeUTC, long endTimeUTC) {
		logger.info("getContributingAlarms");
		List<AlarmData> alarmList = alarmSvc.getAlarmsBetween(resourceID, startTimeUTC, endTimeUTC);
		List<EventBase> ebList = new ArrayList<EventBase>();
		for (AlarmData ad : alarmList) {
			EventBase eb = eventFromAlarm(ad);
			if (eb != null) {
				if (eb instanceof MessageEvent) {
					XDBDocumentID symId = eb.getxSymptomID();
					// Looked up through the symptom-type service using the event's symptom id,
					// which valueEventFromAlarm or messageEventFromAlarm copied from the alarm's
					// symptomId.
					SymptomTypeData std = symTypeSvc.fetchById(symId);
					// only message events of class 3 / subclass 3 contribute
					if (std.getClassification() != 3 || std.getSubClassification() != 3) {
						continue;
					}
				}

				ebList.add(eb);
			}
		}
		return ebList;
	}

	/**
	 *  Simple internal class used as the key of the local map of known symptom types
	 */
	class Pair {
		 /**
		  * Both fields take part in equals, so (2,3) and (3,2) are different keys.
		  */
		 int eventClass;
		 int eventSubclass;

		 public Pair (int eventClass, int eventSubclass) {
			 this.eventClass = eventClass;
			 this.eventSubclass = eventSubclass;
		 }

		 @Override
		 public String toString() {
			 // Renders as, for example, "{2, 3}" in the load and lookup log messages.
			 return "{" + eventClass + ", " + eventSubclass + "}";
		 }

		 @Override
		 public int hashCode() {
			 // The product of the two fields; for example, (2,3) and (3,2) both hash to 6 and are
			 // told apart by equals.
			 return eventClass * eventSubclass;
		 }

		 @Override
		 public boolean equals(Object o) {
			 // Any object that is not a Pair, including null, is unequal.
			 if (!(o instanceof Pair)) {
			     return false;
			 }
			 Pair p = (Pair) o;
			 return  ( (eventClass == p.eventClass) && (eventSubclass == p.eventSubclass) );
		 }
	 }

}
