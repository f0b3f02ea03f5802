/*
 * Collects per-group resolution results keyed by group UUID, where each RuleGroupResult maps rule
 * groups to sets of resource UUIDs. Adding a result for a group that is already present merges the
 * two, taking the union of the UUID sets for each rule group. Merging a whole
 * RuleGroupsResolveResult replays every group through that same path, then passes the object on to
 * the base class merge.
 */
package com.vmware.vcops.analytics.customgroup;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class RuleGroupsResolveResult extends PlatformResult {

	private static final long serialVersionUID = -5742405286144133631L;
	
	/**
	 * Created on the first add, so the lookups below return null until then. A TreeMap keeps the
	 * group UUIDs in UUID order.
	 */
	private Map<UUID, RuleGroupResult> mapGroupUuidRuleGroupResult = null;
	
	public RuleGroupsResolveResult() {
		super();
	}
	
	public RuleGroupsResolveResult(String errorMessage, PlatformTracer parentTracer) {
		super(errorMessage, parentTracer);
	}
	
	public void addRuleGroupResult(UUID groupUuid, RuleGroupResult ruleGroupResult) {
		if (this.mapGroupUuidRuleGroupResult == null) {
			this.mapGroupUuidRuleGroupResult = new TreeMap<UUID, RuleGroupResult>();
		}
		
		RuleGroupResult result = this.mapGroupUuidRuleGroupResult.get(groupUuid);
		if (result != null) {
			// An existing entry absorbs the new one. Otherwise the passed object itself is stored,
			// so later merges change the caller's instance.
			result.merge(ruleGroupResult);
		} else {
			this.mapGroupUuidRuleGroupResult.put(groupUuid, ruleGroupResult);
		}
	}
	
	public RuleGroupResult getRuleGroupResults(UUID groupUuid) {
		if (this.mapGroupUuidRuleGroupResult != null) {
			return this.mapGroupUuidRuleGroupResult.get(groupUuid);	
		}
		
		return null;
	}
	
	public Set <UUID> getGroupsUuids() {
		if (this.mapGroupUuidRuleGroupResult != null) {
			return this.mapGroupUuidRuleGroupResult.keySet();
		}
		return null;
	}
	
	@Override
    public void merge(PlatformResult obj) {
        // Objects of any other type are ignored entirely, including by the base merge.
        if(obj instanceof RuleGroupsResolveResult){
        	RuleGroupsResolveResult mergeObj = (RuleGroupsResolveResult)obj;
        	Set <UUID> groupsUuids = mergeObj.getGroupsUuids();
        	
        	if (groupsUuids != null) {
        		for (UUID groupUuid:groupsUuids) {
        			this.addRuleGroupResult(groupUuid, mergeObj.getRuleGroupResults(groupUuid));
        		}
        	}
        	super.merge(obj);
        }
    }
	
	public static class RuleGroupResult implements java.io.Serializable
	{
		private static final long serialVersionUID = -5920223364827157715L;
        /**
         * A TreeMap without a comparator, so RuleGroup keys must be Comparable and are ordered and
         * matched by compareTo.
         */
        private Map <RuleGroup, Set<UUID>> mapRuleGroupToUuids = null;
		
		public RuleGroupResult() {
		    mapRuleGroupToUuids = new TreeMap <RuleGroup, Set<UUID>>();
		}
		
		/**
		 * A new rule group stores the given set as is, and later calls add into that same set. An
		 * existing rule group gets the new UUIDs unioned into its set.
		 */
		public void addResult(RuleGroup ruleGroup, Set<UUID> uuids) {
			Set <UUID> setUuid = this.mapRuleGroupToUuids.get(ruleGroup);
			if (setUuid != null) {
				setUuid.addAll(uuids);
			} else {
				this.mapRuleGroupToUuids.put(ruleGroup, uuids);
			}
		}
		
		public Set<UUID> getResult(RuleGroup ruleGroup) {
			return this.mapRuleGroupToUuids.get(ruleGroup);
		}
		
		public Set<RuleGroup> getRuleGroups() {
			return this.mapRuleGroupToUuids.keySet();
		}
		
		public void merge(RuleGroupResult ruleGroupResult) {
			Set<RuleGroup> mergeRuleGroups = ruleGroupResult.getRuleGroups();
			if (mergeRuleGroups != null) {
				for (RuleGroup ruleGroup : mergeRuleGroups) {
					this.addResult(ruleGroup, ruleGroupResult.getResult(ruleGroup));
				}
			}
		}
	}

}
