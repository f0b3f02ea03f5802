package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.PersistenceService;

import java.util.Set;
import java.util.TreeSet;

import org.apache.geode.cache.Cache;
import org.apache.geode.distributed.DistributedMember;

/**
 * Leadership among the members of the distributed system: the leader is the member with the
 * lowest name, so every member picks the same one.
 */
public class RemoteExecutor {

    public String getLeaderNodeName() {
        Cache cache = PersistenceService.getCache();
        Set<String> names = new TreeSet<String>();
        names.add(cache.getDistributedSystem().getDistributedMember().getName());
        for (DistributedMember member : cache.getMembers()) {
            names.add(member.getName());
        }
        return names.iterator().next();
    }

    public boolean isLeaderNode() {
        String self = PersistenceService.getCache().getDistributedSystem().getDistributedMember().getName();
        return self.equals(getLeaderNodeName());
    }
}
