/*
 * Tracks one event across cycles, counting consecutive cycles with and without new data to decide
 * when to save it as an alarm and when to cancel that alarm.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.events.EventBase;

import java.io.Serializable;

public class EventWrapper implements Serializable {
	private EventBase event = null;
    private int eventCounter = 0;
    private int noEventCounter = 0;
    
    public EventWrapper(EventBase event) {
        this.event = event;
    }
    
    public boolean processEvent(EventBase newEvent) {
        eventCounter++;
        noEventCounter = 0;
        if(newEvent.getSymptomDefinitionId() == null) {
            newEvent.setSymptomDefinitionId(event.getSymptomDefinitionId());
        }
        event.updateEvent(newEvent);
        // Saves only while no alarm ID exists, once consecutive events reach the watch wait cycle;
        // for example, with a cycle of 3 the save happens on the third event.
        if(event.getxAlarmID() == null && eventCounter >= event.getWatchWaitCycle()) {
            return EventAlarmManager.saveEvent(event, null);
        }
        return true;
    }
    
    public boolean processNoEvent(long time) {
        eventCounter = 0;
        noEventCounter++;
        // Cancels only an event that already has an alarm ID, after getCancelWaitCycle consecutive
        // empty cycles.
        if(event.getxAlarmID() != null && noEventCounter >= event.getCancelWaitCycle()) {
            return EventAlarmManager.cancelEvent(event, time, null);
        }
        return false;
    }
    
    public EventBase getEvent() {
        return event;
    }
    
    public boolean isEventActive() {
        return event.getxAlarmID() != null && event.getCancelDate() == null ? true : false;
    }
    
    public void updateEvent(EventBase newEvent) {
        event.updateEvent(newEvent);
    }
}
