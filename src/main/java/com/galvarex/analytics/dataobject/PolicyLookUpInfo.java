package com.galvarex.analytics.dataobject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the set of resource UUIDs associated with a policy lookup.
 *
 */
public class PolicyLookUpInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	
	Set<UUID> resources = new HashSet<UUID>();

	/**
	 * @return the resources
	 */
	public Set<UUID> getResources()
	{
		return resources;
	}

	/**
	 * @param resources the resources to set
	 */
	public void setResources(Set<UUID> resources)
	{
		// Null clears the current set instead of storing null. A non-null set is kept as given, so
		// the caller's later changes show through.
		if (resources == null)
		{
			this.resources.clear();
		}
		else
		{
			this.resources = resources;
		}
	}
	
	public void addUUID(UUID uuid)
	{
		resources.add(uuid);
	}

	public void removeUUID(UUID uuid)
	{
		resources.remove(uuid);
	}
}
