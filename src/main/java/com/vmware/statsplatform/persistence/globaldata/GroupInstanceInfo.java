/*
 * Holds an attribute group path and collects the instance names found under it as a set, so a name
 * added twice is kept once.
 */
package com.vmware.statsplatform.persistence.globaldata;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An attribute group path with the instance names seen under it.
 */
public class GroupInstanceInfo {

    private final String groupPath;
    private final Set<String> instanceNames = new HashSet<String>();

    public GroupInstanceInfo(String groupPath) {
        this.groupPath = groupPath;
    }

    public String getGroupPath() {
        return groupPath;
    }

    public Set<String> getInstanceNames() {
        // This returns the live set, so changes made by the caller show up in this object.
        return instanceNames;
    }

    public void addInstanceNames(Collection<String> names) {
        // A null collection is ignored rather than throwing.
        if (names != null) {
            instanceNames.addAll(names);
        }
    }
}
