/*
 * Collects alarm ids of three kinds: fault, per-attribute value, and resource. Each collection is
 * created lazily on its first add and can be merged into one set on request.
 */
package com.vmware.vcops.analytics.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EventAlarmInfo implements Serializable {
    
    private Set<UUID> faultEventIds = null;
    private Map<Integer, Set<UUID>> valueEventIds = null;
    private Set<UUID> resourceEventIds = null;
    
    /**
     * These getters return the live stored collections, or null if nothing of that kind was ever
     * added.
     */
    public Set<UUID> getFaultEventIds() {
        return faultEventIds;
    }
    
    public Map<Integer, Set<UUID>> getValueEventIds() {
        return valueEventIds;
    }
    
    public Set<UUID> getResourceEventIds() {
        return resourceEventIds;
    }
    
    public void addFaultEvent(UUID alarmId) {
        if (this.faultEventIds == null) {
            this.faultEventIds = new HashSet<>();
        }
        this.faultEventIds.add(alarmId);
    }
    
    /**
     * Value alarms are grouped by attribute id. The same alarm id added twice under one attribute
     * is kept once, but under two attributes it appears in both sets.
     */
    public void addValueEvent(Integer attrId, UUID alarmId) {
        if (this.valueEventIds == null) {
            this.valueEventIds = new HashMap<>();
        }
        Set<UUID> alarmIds = this.valueEventIds.get(attrId);
        if (alarmIds == null) {
            alarmIds = new HashSet<>();
            this.valueEventIds.put(attrId, alarmIds);
        }
        alarmIds.add(alarmId);
    }

    public void addResourceEvent(UUID alarmId) {
        if (this.resourceEventIds == null) {
            this.resourceEventIds = new HashSet<>();
        }
        this.resourceEventIds.add(alarmId);
    }

    /**
     * Builds a fresh set on each call, so duplicates across kinds collapse and changes to the
     * result leave the stored collections untouched. With nothing added, it returns an empty set,
     * never null.
     */
    public Set<UUID> getAllEventIds() {
        Set<UUID> eventIds = new HashSet<>();
        if (this.faultEventIds != null) {
            eventIds.addAll(this.faultEventIds);
        }
        if (this.resourceEventIds != null) {
            eventIds.addAll(this.resourceEventIds);
        }
        if (this.valueEventIds != null) {
            for (Set<UUID> idSet : this.valueEventIds.values()) {
                eventIds.addAll(idSet);
            }
        }
        return eventIds;
    }    
}
