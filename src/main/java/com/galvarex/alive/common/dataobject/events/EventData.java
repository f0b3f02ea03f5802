package com.galvarex.alive.common.dataobject.events;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.galvarex.alive.common.adapter3.ResourceStatus;

/**
 * Events and the collection status that came with the data of one resource.
 */
public class EventData implements Serializable {

    private static final long serialVersionUID = 1609452806185117452L;
    private int resourceId;
    private ResourceStatus status;
    private boolean generateDownAlert;
    private final List<EventBase> events = new ArrayList<EventBase>();

    public int getResourceId() {
        return resourceId;
    }

    /** null when no status came with the data */
    public ResourceStatus getStatus() {
        return status;
    }

    /** whether a down status is to raise a resource down alert */
    public boolean isGenerateDownAlert() {
        return generateDownAlert;
    }

    public List<EventBase> getEvents() {
        return events;
    }

    public void addEvent(EventBase event) {
        events.add(event);
    }
}
