/*
 * Builds alert data objects for the analytics side. addOverLimitAlarm fills a message event and
 * passes it straight to AnalyticsControlClient. constructProblemSymptomInfo wraps an existing
 * event with its symptom ids and, when a symptom definition sets one, a fixed severity.
 */
package com.galvarex.alive.availability;

import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.FaultEvent;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.rmi.AnalyticsControlClient;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;

import java.util.Collection;

public class AlarmUtil {

	public final static String DEFAULT_KEY = "Default_Key";
	
	/**
	 * The flag only controls the cancel date: false stamps it with the current time, and true
	 * leaves it unset. NotLoadedResourceCheckerThread passes true.
	 */
	public static void addOverLimitAlarm(Integer analyticsResourceId, String message, boolean val) {
        MessageEvent event = new MessageEvent();
        event.setNotificationMessage(message);
        event.setEventClass(5);
        event.setEventSubclass(13);
        event.setResId(analyticsResourceId);
        event.setStartDate(System.currentTimeMillis());
        event.setType(2);
        // The update date is copied from the start date, so both carry the same timestamp.
        event.setUpdateDate(event.getStartDate());
        event.setState(1);

        event.setCriticality(3);
        event.setWatchWaitCycle(1);
        event.setManagedExternally(true);
        if (!val) {
        	event.setCancelDate(System.currentTimeMillis());
        }
        AnalyticsControlClient.addEvent(event);
    }
	
	public static com.galvarex.analytics.dataobject.ProblemEventInfo constructProblemSymptomInfo(EventBase event, Collection<String> symptomIds,
			SymptomDefinitionData symptomData) {
		com.galvarex.analytics.dataobject.ProblemEventInfo eventInfo;
		// Fault events get the fault-specific info type; every other event type falls back to the
		// generic one.
		if (event instanceof FaultEvent) {
            FaultEvent fe = (FaultEvent)event;
            eventInfo = new com.galvarex.analytics.dataobject.FaultEventInfo(fe, symptomIds);
        } else {
            eventInfo = new com.galvarex.analytics.dataobject.EventInfo(event, symptomIds);
        }
		
		if (symptomData != null) {
			EventConstants.AlertCriticalityEnum symptomIdSeverity = symptomData.getSeverity();
			// An AUTO severity leaves the info's own severity untouched; any other level from the
			// definition overrides it.
			if(symptomIdSeverity != EventConstants.AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_AUTO) {
				eventInfo.setSymptomSeverity( symptomIdSeverity.getLevel() );
			}
		}
		
		return eventInfo;
	}
}
