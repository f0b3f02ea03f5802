/*
 * Selects the resources whose name satisfies a relationship rule's name condition and returns
 * their UUIDs. Equality and hashing both follow the rule, so filters built from equal rules are
 * interchangeable in sets and maps.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RelationshipRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class RelationshipFilter implements ResourceFilter {
	public final RelationshipRule rule;
	public RelationshipFilter(RelationshipRule rule){
		this.rule = rule;
	}
	@Override
	public boolean matches(ResourceCache resCache) {
		// Only the resource name is tested against the rule.
		return rule.resNameCondition.matches(resCache.getResourceName());
	}

	@Override
	public Set<UUID> doFilter(Collection<ResourceCache> resCaches, Collection<UUID> performOnResources) {
		assert resCaches != null;
		// A new set, so duplicate UUIDs collapse and empty input gives an empty set.
		Set<UUID> result = new HashSet<UUID>();
		for(ResourceCache  resCache : resCaches) {
			UUID uuid = resCache.getResourceUuid();
			if(matches(resCache)){
				result.add(uuid);
			}
		}
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		boolean result = obj == this;
		if(!result && obj instanceof RelationshipFilter){
			RelationshipFilter oth = (RelationshipFilter) obj;
			result = rule.equals(oth.rule);
		}
		return result;
	}
	@Override
	public int hashCode() {
		// Matches equals, so equal filters share a hash code.
		return rule.hashCode();
	}

}
