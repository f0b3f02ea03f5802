package com.vmware.vcops.platform.common.policy;

import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The super metrics a policy sets for each resource kind, enabled or not, with the formula version
 * of the enabled ones. The package is updated in place when the policy changes.
 */
public class PolicySuperMetricPackage implements Serializable {

    private static final long serialVersionUID = -853761120960384257L;

    /**
     * One super metric of a resource kind. Its version is set once the formula is known; the hash
     * rests on the id alone, so setting the version keeps the info findable in a hash set.
     */
    public static class SMInfo implements Serializable {

        private static final long serialVersionUID = 4408395470761370229L;

        private final UUID smId;
        private final boolean enabled;
        private Integer version;

        public SMInfo(UUID smId, boolean enabled) {
            this.smId = smId;
            this.enabled = enabled;
        }

        public UUID getSMId() {
            return smId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Integer getVersion() {
            return version;
        }

        public void setVersion(Integer version) {
            this.version = version;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SMInfo)) {
                return false;
            }
            SMInfo other = (SMInfo) obj;
            return smId.equals(other.smId) && enabled == other.enabled
                    && (version == null ? other.version == null : version.equals(other.version));
        }

        @Override
        public int hashCode() {
            return smId.hashCode();
        }

        @Override
        public String toString() {
            return smId + (enabled ? "(v" + version + ")" : "(disabled)");
        }
    }

    private final UUID policyId;
    private final Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap = new HashMap<ResourceKindKey, Set<SMInfo>>();

    public PolicySuperMetricPackage(UUID policyId, Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap) {
        this.policyId = policyId;
        putAll(this.rkSMInfoMap, rkSMInfoMap);
    }

    /**
     * The version of each enabled super metric of any resource kind, by super metric id; null for
     * a null map.
     */
    public static Map<UUID, Integer> calculateAllEnabledMap(Map<ResourceKindKey, Set<SMInfo>> rkSMInfoMap) {
        if (rkSMInfoMap == null) {
            return null;
        }
        Map<UUID, Integer> result = new HashMap<UUID, Integer>();
        for (Set<SMInfo> smInfos : rkSMInfoMap.values()) {
            if (smInfos != null) {
                for (SMInfo smInfo : smInfos) {
                    if (smInfo.isEnabled()) {
                        result.put(smInfo.getSMId(), smInfo.getVersion());
                    }
                }
            }
        }
        return result;
    }

    public synchronized boolean isSameAllEnabledMap(Map<UUID, Integer> allEnabledMap) {
        return calculateAllEnabledMap(rkSMInfoMap).equals(allEnabledMap);
    }

    /**
     * Takes all the super metrics of another package of the policy.
     *
     * @return whether anything changed
     */
    public synchronized boolean update(PolicySuperMetricPackage other) {
        Map<ResourceKindKey, Set<SMInfo>> newMap = new HashMap<ResourceKindKey, Set<SMInfo>>();
        synchronized (other) {
            putAll(newMap, other.rkSMInfoMap);
        }
        if (newMap.equals(rkSMInfoMap)) {
            return false;
        }
        rkSMInfoMap.clear();
        rkSMInfoMap.putAll(newMap);
        return true;
    }

    /**
     * Replaces the super metrics of the resource kinds in the map and keeps those of the others.
     *
     * @return whether anything changed
     */
    public synchronized boolean partialUpdate(Map<ResourceKindKey, Set<SMInfo>> changes) {
        boolean changed = false;
        for (Map.Entry<ResourceKindKey, Set<SMInfo>> entry : changes.entrySet()) {
            Set<SMInfo> smInfos = copy(entry.getValue());
            if (!smInfos.equals(rkSMInfoMap.put(entry.getKey(), smInfos))) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return whether any of the resource kinds was in the package
     */
    public synchronized boolean removeRresourceKinds(Collection<ResourceKindKey> resourceKindKeys) {
        boolean changed = false;
        for (ResourceKindKey resourceKindKey : resourceKindKeys) {
            changed |= rkSMInfoMap.remove(resourceKindKey) != null;
        }
        return changed;
    }

    /**
     * The ids of the enabled super metrics of each resource kind.
     */
    public synchronized Map<ResourceKindKey, Set<UUID>> getResourceKindSuperMetrics() {
        Map<ResourceKindKey, Set<UUID>> result = new HashMap<ResourceKindKey, Set<UUID>>(rkSMInfoMap.size());
        for (Map.Entry<ResourceKindKey, Set<SMInfo>> entry : rkSMInfoMap.entrySet()) {
            Set<UUID> ids = new HashSet<UUID>();
            for (SMInfo smInfo : entry.getValue()) {
                if (smInfo.isEnabled()) {
                    ids.add(smInfo.getSMId());
                }
            }
            result.put(entry.getKey(), ids);
        }
        return result;
    }

    private static void putAll(Map<ResourceKindKey, Set<SMInfo>> target, Map<ResourceKindKey, Set<SMInfo>> source) {
        for (Map.Entry<ResourceKindKey, Set<SMInfo>> entry : source.entrySet()) {
            target.put(entry.getKey(), copy(entry.getValue()));
        }
    }

    private static Set<SMInfo> copy(Set<SMInfo> smInfos) {
        return smInfos == null ? new HashSet<SMInfo>() : new HashSet<SMInfo>(smInfos);
    }

    @Override
    public synchronized String toString() {
        return "PolicySuperMetricPackage[" + policyId + ", " + rkSMInfoMap + "]";
    }
}
