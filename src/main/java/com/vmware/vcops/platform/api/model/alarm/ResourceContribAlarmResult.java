/*
 * Maps each resource's integer id to the set of alarm ids that contribute to its alerts. merge
 * unites these maps key by key, so a resource reported by two members ends with the union of both
 * sets.
 */
package com.vmware.vcops.platform.api.model.alarm;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The alarms that contribute to alerts, per (integer id of) resource. */
public class ResourceContribAlarmResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /**
     * Can be replaced through the setter; merge adds into whichever map is current.
     */
    private Map<Integer, Set<UUID>> resContribAlarms = new HashMap<Integer, Set<UUID>>();

    public Map<Integer, Set<UUID>> getResContribAlarms() {
        return resContribAlarms;
    }

    public void setResContribAlarms(Map<Integer, Set<UUID>> resContribAlarms) {
        this.resContribAlarms = resContribAlarms;
    }

    /** Takes in the alarms of the resources another member holds too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        if (other instanceof ResourceContribAlarmResult && other != this) {
            Map<Integer, Set<UUID>> more = ((ResourceContribAlarmResult) other).resContribAlarms;
            if (more != null) {
                for (Map.Entry<Integer, Set<UUID>> entry : more.entrySet()) {
                    // Reuses this side's set for the id, creating one when there is none, so the
                    // other result's set object is never shared.
                    Set<UUID> alarms = resContribAlarms.get(entry.getKey());
                    if (alarms == null) {
                        alarms = new HashSet<UUID>();
                        resContribAlarms.put(entry.getKey(), alarms);
                    }
                    // Set union: {1=[a]} merged with {1=[a,b], 2=[c]} gives {1=[a,b], 2=[c]}.
                    alarms.addAll(entry.getValue());
                }
            }
        }
    }
}
