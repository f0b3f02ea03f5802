/*
 * Tests each resource's name against a rule's value condition and gathers the UUIDs of matching
 * resources, optionally limited to a given UUID collection. Equality, hashing and the text form
 * all derive from the wrapped rule.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.ResourceNameRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ResourceNameFilter implements ResourceFilter {

	private static final long serialVersionUID = -1960197874943915048L;
	public final ResourceNameRule rule;
    
    public ResourceNameFilter (ResourceNameRule rule) {
        this.rule = rule;
    }

    public boolean matches (ResourceCache resCache) {
        // The whole decision rests on the condition, which gets the name exactly as the cache
        // returns it, null included.
        return this.rule.valueCondition.matches(resCache.getResourceName());
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = obj == this;
        if (!result && obj instanceof ResourceNameFilter) {
            ResourceNameFilter oth = (ResourceNameFilter)obj;
            result = this.rule.equals(oth.rule);
        }
        return result;
    }

    public Collection<UUID> doFilter (Collection<ResourceCache> resCaches, Collection<UUID> existingUuids) {
        assert resCaches != null;
        // A set, so a UUID seen in more than one cache appears only once.
        Set<UUID> result = new HashSet<UUID>();
        for (ResourceCache resCache : resCaches) {
            // A null existingUuids lets every match through. A non-null collection restricts the
            // output to its members, so an empty one yields nothing.
            if (matches(resCache) && (existingUuids == null || existingUuids.contains(resCache.getResourceUuid()))) {
                result.add(resCache.getResourceUuid());
            }
        }
        return result;
    }

    @Override
    public int hashCode () {
        return this.rule.hashCode();
    }

    @Override
    public String toString () {
        String result = "{ResourceNameRule = " + this.rule + "}";
        return result;
    }
     
}
