/*
 * Contract for a serializable filter that tests one cached resource, or filters a collection of
 * them into UUIDs.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.analytics.dataobject.ResourceCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.UUID;

public interface ResourceFilter extends Serializable {
   
   boolean matches(ResourceCache resource);
   Collection<UUID> doFilter(Collection<ResourceCache> resources, Collection<UUID> retUuids);
}
