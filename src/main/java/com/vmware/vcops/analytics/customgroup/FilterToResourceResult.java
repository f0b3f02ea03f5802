/*
 * Collects ResourceFilterGroupsResult entries in a map keyed by each entry's id, and merges
 * another result of this type into this one, combining entries that share an id. The no-argument
 * constructor creates the empty map. The error constructor leaves it null, and merge handles that
 * case by adopting the other result's map.
 */
package com.vmware.vcops.analytics.customgroup;

import com.vmware.vcops.analytics.customgroup.ResourseFiltrate.ResourceFilterGroupsResult;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class FilterToResourceResult extends PlatformResult {
	
	private static final long serialVersionUID = 7316099974819754882L;
	private Map<Integer, ResourceFilterGroupsResult> mapResult = null;
	
	public FilterToResourceResult() {
		mapResult = new HashMap<Integer, ResourceFilterGroupsResult>();
	}
	
	public FilterToResourceResult(String errorMessage, PlatformTracer parentTracer) {
		super (errorMessage, parentTracer);		
	}
	
	public void add(ResourceFilterGroupsResult result) {
		// Keyed by result.id, so a later entry with the same id replaces the earlier one here
		// without merging.
		this.mapResult.put(result.id, result);
	}
	
	public ResourceFilterGroupsResult get(Integer id) {
		return this.mapResult.get(id);
	}
	
	public ResourceFilterGroupsResult remove(Integer id) {
		return this.mapResult.remove(id);
	}
	
	@Override
	public void merge(PlatformResult obj) {
		if (obj instanceof FilterToResourceResult) {
			FilterToResourceResult mergeObj = (FilterToResourceResult)obj;
			
			if (mergeObj.mapResult != null) {
				if (this.mapResult == null) {
					// Adopts the other result's map object itself, so both results then share one
					// map.
					this.mapResult = mergeObj.mapResult;
				} else {
					for (Entry<Integer, ResourceFilterGroupsResult> entry : mergeObj.mapResult.entrySet()) {
						// put stores the incoming entry and returns the one it replaced, which the
						// incoming entry then absorbs.
						ResourceFilterGroupsResult existing = this.mapResult.put(entry.getKey(), entry.getValue());
						if (existing != null) {
							entry.getValue().merge(existing);
						}
					}
				}
			}
			// Runs only for FilterToResourceResult arguments; any other type leaves this result
			// unchanged.
			super.merge(obj);
		}
	}
}
