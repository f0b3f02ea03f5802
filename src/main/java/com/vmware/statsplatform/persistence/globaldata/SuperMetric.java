/*
 * Holds a super metric as a uuid, name, formula and set of resource kinds, and keys it in global
 * storage by "SuperMetric-" followed by its uuid. The static constructUniqueKey lets a lookup
 * build that key from a uuid alone, with no instance at hand.
 */
package com.vmware.statsplatform.persistence.globaldata;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A user-defined metric computed by a formula, with the resource kinds it is assigned to.
 */
public class SuperMetric implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private static final String UNIQUE_KEY_PREFIX = "SuperMetric-";

    private final UUID uuid;
    private final String name;
    private final String formula;
    private final Set<ResourceKindKey> resourceKindKeys;

    public SuperMetric(UUID uuid, String name, String formula, Set<ResourceKindKey> resourceKindKeys) {
        this.uuid = uuid;
        this.name = name;
        this.formula = formula;
        // The given set is copied, so later changes by the caller don't reach this object; a null
        // set throws here.
        this.resourceKindKeys = new HashSet<ResourceKindKey>(resourceKindKeys);
    }

    public static String constructUniqueKey(UUID uuid) {
        // String concatenation turns a null uuid into "SuperMetric-null", so a null uuid still
        // gives a key.
        return UNIQUE_KEY_PREFIX + uuid;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getFormula() {
        return formula;
    }

    public Set<ResourceKindKey> getResourceKindKeys() {
        // The internal set is returned as it is, so a caller can change the kinds of this super
        // metric.
        return resourceKindKeys;
    }
}
