package com.vmware.vcops.analytics.alertdef;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionCache;
import com.vmware.vcops.analytics.symptomdef.SymptomDefinitionInfo;
import com.vmware.vcops.platform.api.model.policy.ObjectState;
import com.vmware.vcops.platform.api.model.policy.Policy;
import com.vmware.vcops.platform.api.model.policy.PolicyElementBase;
import com.vmware.vcops.platform.api.model.policy.PolicyElementType;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageElement;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageEntry;
import com.vmware.vcops.platform.api.model.policy.pkg.PackageSettings;
import com.vmware.vcops.platform.api.model.policy.pkg.SymptomData;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class AlertSymptomAssignmentUtil {

   /**
    * Class holds the information about the system symptoms and their settings in a policy. The internal structure of the
    * data is as follows:
    * <ul>
    * <li>SymptomDefinitionId [Mandatory key] mapped to {@code Set<SymptomSourceIdentifier>}</li>
    * </ul>
    */
   public static class SymptomAssignmentInfo implements Serializable {

      /**
       * Map of active system symptom definitions and the alerts referencing them. <br>
       * Symptom IDs (SymptomDefinitionInfo.getId()) are Strings. Alerts are identified by the ID (ProblemDefinitionInfo.getId())
       * and the associated resource ID.
       * <ul>
       * <li>SymptomDefinitionId [Mandatory key] mapped to {@code Set<SymptomSourceIdentifier>}</li>
       * </ul>
       */
      private Map<String, Set<SymptomSourceIdentifier>> symptomMap;

      /** The version of the symptom map. */
      private AtomicInteger version;

      /**
       * Constructor
       */
      public SymptomAssignmentInfo() {
         version = new AtomicInteger();
         this.symptomMap = new HashMap<String, Set<SymptomSourceIdentifier>>();
      }

      /**
       * Copy constructor. The new instance will contain all of the mappings in info.
       *
       * @param info
       *           The {@link SymptomAssignmentInfo} to copy.
       */
      public SymptomAssignmentInfo(SymptomAssignmentInfo info) {
         version = new AtomicInteger();
         this.symptomMap = new HashMap<String, Set<SymptomSourceIdentifier>>();
         // A null source gives an empty map with version 0.
         if (info != null) {
            // merge copies each source set into a new HashSet, so later changes to info's sets do
            // not reach this copy. The identifiers themselves are shared; their fields are final.
            merge(info);
            // Set after the merge so the copy carries info's version instead of the increment that
            // merge applied.
            version.set(info.version.get());
         }
      }

      /**
       * Merge the mappings in info to our existing mappings.
       *
       * @param info
       *           The {@link SymptomAssignmentInfo} to merge.
       */
      public void merge(SymptomAssignmentInfo info) {
         if (info == null) {
            return;
         }

         // Assume no change from the initial assignment.
         boolean changed = false;

         // Merge in each symptom/sources in info.
         for (Map.Entry<String, Set<SymptomSourceIdentifier>> entry : info.getSymptomMap().entrySet()) {
            String key = entry.getKey();
            Set<SymptomSourceIdentifier> change = entry.getValue();
            // A null source set is skipped and never creates a key.
            if (change == null) {
               continue;
            }
            Set<SymptomSourceIdentifier> curVal = symptomMap.get(key);
            if (curVal == null) {
               curVal = new HashSet<AlertSymptomAssignmentUtil.SymptomSourceIdentifier>();
               symptomMap.put(key, curVal);
               changed = true;
            }
            // If the source set actually changed then assume changed to be safe.
            if (curVal.addAll(change)) {
               changed = true;
            }
         }
         if (changed) {
            version.incrementAndGet();
         }
      }

      /**
       * Remove the symptom mappings in info from our current mappings.
       *
       * @param info
       *           The {@link SymptomAssignmentInfo} that contains symptom mappings to remove
       */
      public void remove(SymptomAssignmentInfo info) {
         if (info == null) {
            return;
         }

         // Keys are collected and removed after the loop so the map is not changed while its
         // entries are being iterated. This matters when info is this same instance.
         Set<String> keysToRemove = new HashSet<String>();
         boolean changed = false;

         // Remove each symptom/sources in info from our map.
         for (Map.Entry<String, Set<SymptomSourceIdentifier>> entry : info.getSymptomMap().entrySet()) {
            String key = entry.getKey();
            Set<SymptomSourceIdentifier> change = entry.getValue();
            if (change == null) {
               continue;
            }
            Set<SymptomSourceIdentifier> curVal = symptomMap.get(key);
            if (curVal == null) {
               continue;
            }
            if (curVal.removeAll(change)) {
               changed = true;
            }
            // If there are no sources left, remove the key too.
            if (curVal.isEmpty()) {
               keysToRemove.add(key);
            }
         }

         // Remove any symptom entries that were emptied above.
         if (!keysToRemove.isEmpty()) {
            // The version is incremented once when any source or key was actually removed.
            if (symptomMap.keySet().removeAll(keysToRemove)) {
               changed = true;
            }
         }
         if (changed) {
            version.incrementAndGet();
         }
      }

      /**
       * Add a symptom mapping to our current mappings.
       *
       * @param sympDefId
       *           The symptomDefinition id to add
       * @param sourceId
       *           The source of the symptom
       */
      public void add(String sympDefId, SymptomSourceIdentifier sourceId) {
         Set<SymptomSourceIdentifier> sourceIds = symptomMap.get(sympDefId);
         // Adding a new key and a new source in the same call still increments the version only
         // once.
         boolean changed = false;
         if (sourceIds == null) {
            sourceIds = new HashSet<AlertSymptomAssignmentUtil.SymptomSourceIdentifier>();
            symptomMap.put(sympDefId, sourceIds);
            changed = true;
         }
         // A source that is already present leaves the set and the version unchanged, so repeated
         // adds are idempotent.
         if (sourceIds.add(sourceId)) {
            changed = true;
         }
         if (changed) {
            version.incrementAndGet();
         }
      }

      /**
       * Remove a symptom mapping to our current mappings.
       *
       * @param sympDefId
       *           The symptomDefinition id to remove
       * @param sourceId
       *           The source of the symptom
       */
      public void remove(String sympDefId, SymptomSourceIdentifier sourceId) {
         Set<SymptomSourceIdentifier> sourceIds = symptomMap.get(sympDefId);
         if (sourceIds != null) {
            // The version changes only when the source was present. The key is dropped once its
            // last source is gone.
            if (sourceIds.remove(sourceId)) {
               version.incrementAndGet();
               if (sourceIds.isEmpty()) {
                  symptomMap.remove(sympDefId);
               }
            }
         }
      }

      /**
       * Convenience method to add a set of symptomDefinition ids to our current mappings.
       *
       * @param symptoms
       *           The set of symptomDefinition ids to add
       * @param sourceId
       *           The source of the symptoms
       */
      public void add(Set<String> symptoms, SymptomSourceIdentifier sourceId) {
         // Each id goes through add, so the version can rise once per newly added id. symptoms
         // must not be null.
         for (String sympDefId : symptoms) {
            add(sympDefId, sourceId);
         }
      }

      /**
       * Convenience method to remove a set of symptomDefinition ids to our current mappings.
       *
       * @param symptoms
       *           The set of symptomDefinition ids to remove
       * @param sourceId
       *           The source of the symptoms
       */
      public void remove(Set<String> symptoms, SymptomSourceIdentifier sourceId) {
         for (String sympDefId : symptoms) {
            remove(sympDefId, sourceId);
         }
      }

      /**
       * Get the set of symptomDefinition Ids whose sources are not empty in our current mapping.
       */
      public Set<String> getAssignedSymptoms() {
         // Returns a live view of the keys of the symptom map.
         return symptomMap.keySet();
      }

      /**
       * Return true if the symptom definition id is assigned in our map.
       *
       * @param sympDefId
       *           The SymptomDefinition id to query
       */
      public boolean hasSympDef(String sympDefId) {
         return symptomMap.keySet().contains(sympDefId);
      }

      /**
       * Return true if ANY of the symptom definition ids is assigned in our map. An empty set will return false.
       *
       * @param sympDefIds
       *           The SymptomDefinition ids to query
       */
      public boolean hasAnySympDef(Set<String> sympDefIds) {
         for (String sympDefId : sympDefIds) {
            if (hasSympDef(sympDefId)) {
               return true;
            }
         }
         return false;
      }

      /** Return the actual map of symptom definition ids to {@link SymptomSourceIdentifier}s */
      public Map<String, Set<SymptomSourceIdentifier>> getSymptomMap() {
         // This is the internal map, not a copy. Changes made through it do not update the
         // version.
         return symptomMap;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof SymptomAssignmentInfo)) {
            return false;
         }

         SymptomAssignmentInfo rhs = (SymptomAssignmentInfo) obj;

         return version.get() == rhs.version.get();
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode() {
         return new HashCodeBuilder(59, 113).append(version.get()).toHashCode();
      }

	  /**
	   * Remove all symptom and their alert def associated with resources in the resourceIds
	   * @param resourceIds
	   * @return true if symptom map has changed
	   */
	  public boolean cleanup(Set<Integer> resourceIds){
		  boolean changed = false;
		  Set<String> sympToRemove = new HashSet<String>();
		  // Sources are removed through the iterator because removing from the set directly during
		  // the loop would throw ConcurrentModificationException.
		  for (Entry<String, Set<SymptomSourceIdentifier>> entry : symptomMap.entrySet()) {
			  Set<SymptomSourceIdentifier> sources = entry.getValue();
			  Iterator<SymptomSourceIdentifier> iter = sources.iterator();
			  while(iter.hasNext()){
				  if(resourceIds.contains(iter.next().getResourceId())){
					  iter.remove();
					  changed = true;
				  }
			  }
			  // A set that was already empty before this call is also dropped, and that dropping
			  // alone makes the result true.
			  if(sources.isEmpty()){
				  sympToRemove.add(entry.getKey());
			  }
		  }
		  // Emptied keys are removed after the loop because removing them during iteration of the
		  // entry set would throw ConcurrentModificationException.
		  if(!sympToRemove.isEmpty()){
			  symptomMap.keySet().removeAll(sympToRemove);
			  changed = true;
		  }
		  if (changed) {
			  version.incrementAndGet();
		  }
		  // The version rises at most once per call, and only when the result is true.
		  return changed;
	  }
   }

   /**
    * Class to uniquely identify an source of a system problem symptom. This could be an alert definition with a
    * resource.
    */
   public static class SymptomSourceIdentifier implements Serializable {

      /** Alert Definition id */
      private final String alertDefId;

      /** Resource id */
      private final Integer resourceId;

      public SymptomSourceIdentifier(String alertDefId, Integer resourceId) {
         // Both fields are final and non-null. This lets equals and hashCode skip null checks, and
         // the hash cannot change while an instance is held in a HashSet.
         if ((alertDefId == null) || (resourceId == null)) {
            throw new IllegalArgumentException("alertDefId and resourceId cannot be null");
         }
         this.alertDefId = alertDefId;
         this.resourceId = resourceId;
      }

      public String getAlertDefId() {
         return alertDefId;
      }

      public Integer getResourceId() {
         return resourceId;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof SymptomSourceIdentifier)) {
            return false;
         }

         SymptomSourceIdentifier rhs = (SymptomSourceIdentifier) obj;

         return alertDefId.equals(rhs.alertDefId) && resourceId.equals(rhs.resourceId);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode() {
         HashCodeBuilder hashBuilder = new HashCodeBuilder(57, 97);
         hashBuilder.append(alertDefId).append(resourceId);
         return hashBuilder.toHashCode();
      }
   }

   /**
    * Class to represent the policy id that is used for resource partitioning. It implements equals and hashcode.
    */
   public static class PolicyIdInfo implements Serializable {
      /** the policy id */
      private UUID policyId;

      /** the initialized flag */
      private boolean initialized;

      /**
       * the constructor
       * @param policyId : the policy id
       * @param initialized : the initialized flag
       */
      public PolicyIdInfo(UUID policyId, boolean initialized) {
         if (policyId == null) {
            throw new IllegalArgumentException("policyId cannot be null");
         }
         this.policyId = policyId;
         this.initialized = initialized;
      }

      /**
       * the copy constructor
       * @param infoOrig : the object to be copied
       */
      public PolicyIdInfo(PolicyIdInfo infoOrig) {
         // infoOrig must not be null. The policy id is copied through the setter, so the
         // constructor's null check does not run here.
         setPolicyId(infoOrig.getPolicyId());
         setInitialized(infoOrig.isInitialized());
      }

      /**
       * @return the value of policy id
       */
      public UUID getPolicyId() {
         return policyId;
      }

      /**
       * Set the value of policy id
       * @param policyId : the policy id
       */
      public void setPolicyId(UUID policyId) {
         this.policyId = policyId;
      }

      /**
       * @return the value of the initialized flag
       */
      public boolean isInitialized() {
         return initialized;
      }

      /**
       * Set the value of the initialized flag
       * @param initialized : the value of the initialized flag
       */
      public void setInitialized(boolean initialized) {
         this.initialized = initialized;
      }

      /**
       * Compares a {@link PolicyIdInfo} object to this and ensures that the policyId and
       * initialized values are the same.
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof PolicyIdInfo)) {
            return false;
         }
         PolicyIdInfo rhs = (PolicyIdInfo) obj;
         // The same policy id with a different initialized flag is not equal, so both fields take
         // part in hashing too.
         return this.policyId.equals(rhs.policyId) && this.initialized == rhs.initialized;
      }

      @Override
      public int hashCode() {
         HashCodeBuilder builder = new HashCodeBuilder();
         builder.append(this.policyId);
         builder.append(this.initialized);
         return builder.toHashCode();
      }
   }

   /**
    * Index pairing an alert definition id with a system symptom definition id.
    */
   public static class PopulationRuleIndex implements Serializable {
      /** Alert definition id */
      private final String alertDefId;
      /** System symptom definition id */
      private final String symptomDefId;

      /**
       * Constructor
       *
       * @param alertDefId
       *           Alert Definition id
       */
      public PopulationRuleIndex(String alertDefId, String symptomDefId) {
         // Both ids are required non-null because equals and hashCode dereference them without
         // checks.
         if ((alertDefId == null) || (symptomDefId == null)) {
            throw new IllegalArgumentException("alertDefId and symptomDefId cannot be null");
         }
         this.alertDefId = alertDefId;
         this.symptomDefId = symptomDefId;
      }

      public String getAlertDefId() {
         return alertDefId;
      }

      public String getSymptomDefId() {
         return symptomDefId;
      }

      @Override
      public int hashCode() {
         HashCodeBuilder builder = new HashCodeBuilder(57, 97);
         builder.append(alertDefId);
         builder.append(symptomDefId);
         return builder.toHashCode();
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }
         if (!(obj instanceof PopulationRuleIndex)) {
            return false;
         }

         PopulationRuleIndex rhs = (PopulationRuleIndex) obj;
         return alertDefId.equals(rhs.alertDefId) && symptomDefId.equals(rhs.symptomDefId);
      }
   }

   public static class ProblemSymptomPolicyInfo implements Serializable {
      /**
       * Mapping of resource kind key to enabled alert definition Ids.
       */
      private final Map<ResourceKindKey, Set<String>> alertDefMap;

      /**
       * Mapping of resource kind key to enabled symptom definition Ids
       */
      private final Map<ResourceKindKey, Set<String>> enabledSympDefMap;

      /**
       * Mapping of resource kind key to disabled symptom definition Ids.
       */
      private final Map<ResourceKindKey, Set<String>> disabledSympDefMap;

      /**
       * Mapping of all symptom definition ids that reference symptom setting.
       */
      private final Map<String, SymptomThreshold> sympSettings;

      /**
       * Mapping of resource kind key to metric keys and their DT symptom definition Ids
       */
      private final Map<ResourceKindKey, Map<MetricKey, String[]>> attributeDTSymptomIdMap;

      /**
       * Constructor
       */
      public ProblemSymptomPolicyInfo(Map<ResourceKindKey, Set<String>> alertDefMap, Map<ResourceKindKey, Set<String>> enabledSympDefMap,
                                      Map<ResourceKindKey, Set<String>> disabledSympDefMap, Map<String, SymptomThreshold> sympSettings,
                                      Map<ResourceKindKey, Map<MetricKey, String[]>> attributeDTSymptomIdMap) {
         // The maps are kept by reference, not copied, so later changes by the caller are visible
         // through this object.
         if ((alertDefMap == null) || (enabledSympDefMap == null) || (disabledSympDefMap == null) || (sympSettings == null) || (attributeDTSymptomIdMap == null)) {
            throw new IllegalArgumentException("constructor argument cannot be null");
         }
         this.alertDefMap = alertDefMap;
         this.enabledSympDefMap = enabledSympDefMap;
         this.disabledSympDefMap = disabledSympDefMap;
         this.sympSettings = sympSettings;
         this.attributeDTSymptomIdMap = attributeDTSymptomIdMap;
      }

      /**
       * Return the DT system symptom definition ID Set for the current resource<br>
       * There can be up to three, one for each kind of DT condition.
       *
       * @param resourceKindKey
       *           The ResourceKindKey used for this symptom
       * @param metric
       *           The metric key that was used for symptom threshold
       */
      public Set<String> getDTSymptomDefIds(ResourceKindKey resourceKindKey, MetricKey metric) {
         assert metric != null;
         if (attributeDTSymptomIdMap == null) {
            return Collections.emptySet();
         }
         Map<MetricKey, String[]> attributeDTSymptomIds = attributeDTSymptomIdMap.get(resourceKindKey);
         if (attributeDTSymptomIds == null) {
            return Collections.emptySet();
         }
         String[] ids = attributeDTSymptomIds.get(metric);

         if (ids == null) {
            return Collections.emptySet();
         }

         // Slots for DT conditions that were not enabled stay null and are skipped, so the result
         // holds zero to three ids. The empty-result paths above return an immutable set, so
         // callers must not add to the result.
         HashSet<String> dtSymptomDefs = new HashSet<String>();
         for (String s : ids) {
            if (s != null) {
               dtSymptomDefs.add(s);
            }
         }

         return dtSymptomDefs;
      }

      /**
       * Return the DT symptom definition ID for the current resource<br>
       * <ul>
       * <li>CONDITION_DT_BELOW is represented by 0 in the array</li>
       * <li>CONDITION_DT_ABOVE is represented by 1 in the array</li>
       * <li>CONDITION_DT_ANY is represented by 2 in the array</li>
       * </ul>
       *
       * @param resourceKindKey
       *           The ResourceKindKey used for this symptom
       * @param metric
       *           The metric key that was used for symptom threshold
       * @param eventSubclass
       *           The type of DT condition we want.
       */
      public String getDTSymptomDefId(ResourceKindKey resourceKindKey, MetricKey metric, int eventSubclass) {
         assert metric != null;
         if (attributeDTSymptomIdMap == null) {
            return null;
         }
         Map<MetricKey, String[]> attributeDTSymptomIds = attributeDTSymptomIdMap.get(resourceKindKey);
         if (attributeDTSymptomIds == null) {
            return null;
         }
         String[] symptomDefIdArray = attributeDTSymptomIds.get(metric);

         if (symptomDefIdArray == null) {
            return null;
         }

         // Event subclass 1 reads slot 0, 2 reads slot 1 and 11 reads slot 2; any other value
         // gives null. A known subclass can still return null when no symptom with the matching
         // operator was enabled for the metric.
         switch (eventSubclass) {
         case 1:
            return symptomDefIdArray[0];
         case 2:
            return symptomDefIdArray[1];
         case 11:
            return symptomDefIdArray[2];
         default:
            return null;
         }
      }

      /**
       * @return The map of ResourceKindKeys to alert definition ids
       */
      public Map<ResourceKindKey, Set<String>> getAlertDefMap() {
         return alertDefMap;
      }

      /**
       * @return The map of ResourceKindKeys to enabled symptom definition ids
       */
      public Map<ResourceKindKey, Set<String>> getEnabledSympDefMap() {
         return enabledSympDefMap;
      }

      /**
       * @return The map of ResourceKindKeys to disabled symptom definition ids
       */
      public Map<ResourceKindKey, Set<String>> getDisabledSympDefMap() {
         return disabledSympDefMap;
      }

      /**
       * @return The map of symptom definition id to symptom setting
       */
      public Map<String, SymptomThreshold> getSympSettings() {
         return sympSettings;
      }

      /**
       * Given a resource get the specific resolved Problem SymptomPolicy information. This only extracts the relevant
       * information for the resource.
       *
       * @param resourceKey
       *           The resource to extract the policy info for
       */
      public ResolvedProblemSymptomPolicyInfo getResolvedInfo(ResourceKey resourceKey) {
         // Returns null for a null key instead of throwing.
         if (resourceKey == null) {
            return null;
         }

         String adapterKind = resourceKey.getAdapterKind();
         String resourceKind = resourceKey.getResourceKind();

         ResourceKindKey resRK = new ResourceKindKey(adapterKind, resourceKind);
         ResourceKindKey adpAllRK = new ResourceKindKey(adapterKind, "All");

         // The resource's own kind, its adapter-wide "All" kind and the global kind are merged.
         // Using a set collapses duplicates, as when the resource kind is "All".
         Set<ResourceKindKey> keys = new HashSet<ResourceKindKey>();
         keys.add(resRK);
         keys.add(adpAllRK);
         keys.add(VMConstants.ALL_RESOURCE_KIND_KEY);

         Set<String> alertDefIds = new HashSet<String>();
         for (ResourceKindKey key : keys) {
            if (alertDefMap.get(key) == null) { // no alerts for itself, adapterKind, and global
               continue;
            }
            alertDefIds.addAll(alertDefMap.get(key));
         }

         Set<String> sympDefIds = new HashSet<String>();
         for (ResourceKindKey key : keys) {
            if (enabledSympDefMap.get(key) == null) { // no symptoms for itself, adapterKind, and global
               continue;
            }
            // Add the symptoms for our specific resource kind
            // if our enabledSymptom is in a different package with the current resource
            // then check if there are any badge overrides for the enabled symptom
            // if there aren't then add to the sympDefIds
            boolean isPackage = (adpAllRK.equals(key) || VMConstants.ALL_RESOURCE_KIND_KEY.equals(key));
            // Symptoms enabled at the adapter-wide "All" key or the global key are skipped when
            // the cache holds a badge symptom relation for this symptom and the resource's own
            // kind. Symptoms enabled at the resource's own kind are always kept. When the resource
            // kind is itself "All", resRK equals adpAllRK, so the resource's own symptoms are
            // filtered as well.
            if (isPackage) {
               Set<String> currEnabledSyms = enabledSympDefMap.get(key);
               for (String currSym : currEnabledSyms) {
                  String hasOverride = SymptomDefinitionCache.getInstance().getBadgeSymptomRelation(currSym, resRK);
                  if (hasOverride == null) {
                     sympDefIds.add(currSym);
                  }
               }
            } else {
               sympDefIds.addAll(enabledSympDefMap.get(key));
            }
         }

         // Only thresholds for symptoms resolved above are copied. A resolved symptom with no
         // threshold has no entry here.
         Map<String, SymptomThreshold> settings = new HashMap<String, SymptomThreshold>();
         for (String sympDefId : sympDefIds) {
            SymptomThreshold thresh = sympSettings.get(sympDefId);
            if (thresh != null) {
               settings.put(sympDefId, thresh);
            }
         }

         ResolvedProblemSymptomPolicyInfo info = new ResolvedProblemSymptomPolicyInfo(alertDefIds, sympDefIds, settings);

         return info;
      }

      /**
       * Compare the current structure against another one to determine if they are the same in terms of problem
       * activation.
       *
       * @param obj
       *           The other object to compare against.
       *
       * @return true if they are the same, false otherwise.
       */
      public boolean problemEquals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof ProblemSymptomPolicyInfo)) {
            return false;
         }

         ProblemSymptomPolicyInfo rhs = (ProblemSymptomPolicyInfo) obj;

         // Only alert definitions and enabled symptoms count here. Disabled symptoms, thresholds
         // and DT ids are ignored.
         return alertDefMap.equals(rhs.alertDefMap) && enabledSympDefMap.equals(rhs.enabledSympDefMap);
      }

      /**
       * Compare the current structure against another one to determine if their settings are the same. That is, the
       * symptom thresholds.
       *
       * @param obj
       *           The other object to compare against.
       *
       * @return true if they are the same, false otherwise.
       */
      public boolean settingEquals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof ProblemSymptomPolicyInfo)) {
            return false;
         }

         ProblemSymptomPolicyInfo rhs = (ProblemSymptomPolicyInfo) obj;

         // Only thresholds are compared. Which symptoms or alerts are enabled is ignored.
         return sympSettings.equals(rhs.sympSettings);
      }

      /**
       * Compare the current structure against another one to determine if their symptoms are the same.
       *
       * @param obj
       *           The other object to compare against.
       *
       * @return true if they are the same, false otherwise.
       */
      public boolean symptomEquals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof ProblemSymptomPolicyInfo)) {
            return false;
         }

         ProblemSymptomPolicyInfo rhs = (ProblemSymptomPolicyInfo) obj;

         // Enabled and disabled symptom sets are compared. Alerts and thresholds are ignored.
         return enabledSympDefMap.equals(rhs.enabledSympDefMap) && disabledSympDefMap.equals(rhs.disabledSympDefMap);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof ProblemSymptomPolicyInfo)) {
            return false;
         }

         ProblemSymptomPolicyInfo rhs = (ProblemSymptomPolicyInfo) obj;

         return alertDefMap.equals(rhs.alertDefMap) && enabledSympDefMap.equals(rhs.enabledSympDefMap) && disabledSympDefMap.equals(rhs.disabledSympDefMap)
               && sympSettings.equals(rhs.sympSettings) && attributeDTSymptomIdMap.equals(rhs.attributeDTSymptomIdMap);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode() {
         HashCodeBuilder builder = new HashCodeBuilder();

         builder.append(alertDefMap);
         builder.append(enabledSympDefMap);
         builder.append(disabledSympDefMap);
         builder.append(sympSettings);
         builder.append(attributeDTSymptomIdMap);

         return builder.toHashCode();
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();

         builder.append("alertDefIds: ");
         for (Map.Entry<ResourceKindKey, Set<String>> entry : alertDefMap.entrySet()) {
            builder.append(entry.getKey() + " - " + entry.getValue());
         }
         builder.append("enabledSympDefIds: ");
         for (Map.Entry<ResourceKindKey, Set<String>> entry : enabledSympDefMap.entrySet()) {
            builder.append(entry.getKey() + " - " + entry.getValue());
         }
         builder.append("disabledSympDefIds: ");
         for (Map.Entry<ResourceKindKey, Set<String>> entry : disabledSympDefMap.entrySet()) {
            builder.append(entry.getKey() + " - " + entry.getValue());
         }
         builder.append("sympSettings: ");
         for (Map.Entry<String, SymptomThreshold> entry : sympSettings.entrySet()) {
            builder.append(entry.getKey() + " - " + entry.getValue());
         }
         builder.append("attributeDTSympDefIds: ");
         for (Map.Entry<ResourceKindKey, Map<MetricKey, String[]>> entry : attributeDTSymptomIdMap.entrySet()) {
            ResourceKindKey resourceKindKey = entry.getKey();
            for (Entry<MetricKey, String[]> attributeDTSymtomIds : entry.getValue().entrySet()) {
               builder.append(resourceKindKey + " - " + attributeDTSymtomIds.getKey() + " - " + attributeDTSymtomIds.getValue());
            }
         }
         return builder.toString();
      }

      /*
       *  Return true if the policy, both enabled or disabled contain one or more
       *  symptoms specified in symptomIds
       */
      public boolean containsSymptom(Set<String> symptomIds, HashSet<ResourceKindKey> resourceKindKeys) {
         // A null or empty id set is false without looking at resourceKindKeys. Otherwise
         // resourceKindKeys must not be null.
         if (symptomIds == null || symptomIds.isEmpty()) {
            return false;
         }
         for (ResourceKindKey resKind : resourceKindKeys) {
            Set<String> enabledSym = enabledSympDefMap.get(resKind);
            // If we have enabled symptoms for the actual resource
            if (enabledSym != null) {
               // symptomIds is copied before retainAll so the caller's set is not modified.
               Set<String> temp = new HashSet<String>(symptomIds);
               temp.retainAll(enabledSym);
               if (!temp.isEmpty()) return true;
            }
            Set<String> disabledSym = disabledSympDefMap.get(resKind);
            // If we have disabled symptoms for the actual resource
            if (disabledSym != null) {
               Set<String> temp = new HashSet<String>(symptomIds);
               temp.retainAll(disabledSym);
               if (!temp.isEmpty()) return true;
            }
         }
         return false;
      }

      /**
       * Return various symptomSetting for the given resource kind key
       * @param resourceKeyKinds The list of interesting resource kinds to retrieve
       */
      SymptomSettingInfo getSymptomSettingInfo(Collection<ResourceKindKey> resourceKeyKinds) {
         // Only the requested kinds with non-empty sets are copied into new sets, so the result
         // does not share sets with this object. Thresholds are copied for every symptom, not only
         // for the requested kinds.
         Map<ResourceKindKey, Set<String>> enabledSympMap = new HashMap<ResourceKindKey, Set<String>>();
         Map<ResourceKindKey, Set<String>> disabledSympMap = new HashMap<ResourceKindKey, Set<String>>();
         Map<String, SymptomThreshold> enabledSymSettings = new HashMap<String, SymptomThreshold>();
         for (ResourceKindKey resKind : resourceKeyKinds) {
            Set<String> set = enabledSympDefMap.get(resKind);
            if (set != null && !set.isEmpty()) {
               enabledSympMap.put(resKind, new HashSet<String>(set));
            }
            set = disabledSympDefMap.get(resKind);
            if (set != null && !set.isEmpty()) {
               disabledSympMap.put(resKind, new HashSet<String>(set));
            }

         }

         if (sympSettings != null) {
            enabledSymSettings = new HashMap<String, SymptomThreshold>(sympSettings);
         }

         SymptomSettingInfo info = new SymptomSettingInfo(enabledSympMap, disabledSympMap, enabledSymSettings);

         return info;
      }
   }

   /**
    * Class to hold a related consolidated set of alert (problem) and symptom definition information for a specific
    * resource
    */
   public static class ResolvedProblemSymptomPolicyInfo implements Serializable {
      /** Set of filtered alert definition ids based on the resource */
      private final Set<String> alertDefIds;

      /** Set of filtered system symptom definition ids based on the resource */
      private final Set<String> sympDefIds;

      /** Mapping of symptom definition ids derived from the policy for the resource with various settings */
      private final Map<String, SymptomThreshold> sympSettings;

      /**
       * Constructor
       */
      public ResolvedProblemSymptomPolicyInfo(Set<String> alertDefIds, Set<String> sympDefIds, Map<String, SymptomThreshold> sympSettings) {
         if ((alertDefIds == null) || (sympDefIds == null) || (sympSettings == null)) {
            throw new IllegalArgumentException("constructor argument cannot be null");
         }
         this.alertDefIds = alertDefIds;
         this.sympDefIds = sympDefIds;
         this.sympSettings = sympSettings;
      }

      /**
       * @return The resolved set of the alert definition ids
       */
      public Set<String> getAlertDefIds() {
         return alertDefIds;
      }

      /**
       * @return The resolved set of the system symptom definition ids
       */
      public Set<String> getSympDefIds() {
         return sympDefIds;
      }

      /**
       * @return The resolved map of settings for the system symptom definitions
       */
      public Map<String, SymptomThreshold> getSympSettings() {
         return sympSettings;
      }

      /**
       * Return true if the alert definition id is defined in our policy.
       *
       * @param alertDefId
       *           The alert definition id to query
       */
      public boolean hasAlertDef(String alertDefId) {
         return alertDefIds.contains(alertDefId);
      }

      /**
       * Return true if the symptom definition id is defined in our policy.
       *
       * @param sympDefId
       *           The SymptomDefinition id to query
       */
      public boolean hasSympDef(String sympDefId) {
         return sympDefIds.contains(sympDefId);
      }

      /**
       * Return true if ANY of the symptom definition ids is defined in our policy. An empty set will return false.
       *
       * @param sympDefIds
       *           The SymptomDefinition ids to query
       */
      public boolean hasAnySympDef(Set<String> sympDefIds) {
         for (String sympDefId : sympDefIds) {
            if (hasSympDef(sympDefId)) {
               return true;
            }
         }
         return false;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         }

         if (!(obj instanceof ResolvedProblemSymptomPolicyInfo)) {
            return false;
         }

         ResolvedProblemSymptomPolicyInfo rhs = (ResolvedProblemSymptomPolicyInfo) obj;
         return alertDefIds.equals(rhs.alertDefIds) && sympDefIds.equals(rhs.sympDefIds) && sympSettings.equals(rhs.sympSettings);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode() {
         HashCodeBuilder builder = new HashCodeBuilder();
         builder.append(alertDefIds);
         builder.append(sympDefIds);
         builder.append(sympSettings);
         return builder.toHashCode();
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("alertDefIds: " + alertDefIds);
         builder.append("sympDefIds: " + sympDefIds);
         builder.append("sympSettings: ");
         for (Map.Entry<String, SymptomThreshold> entry : sympSettings.entrySet()) {
            builder.append(entry.getKey() + " - " + entry.getValue());
         }
         return builder.toString();
      }
   }

   /**
    * Class to hold details on what symptoms are either enabled or disabled. The data used to initialize the class can be
    * from various sources such as alert policy data or badge symptom information. The main use is to to cache the
    * symptoms of interest.
    */
   public static class SymptomSettingInfo implements Serializable {
      /** unique serial id */
      private static final long serialVersionUID = 1L;

      /** Map of ResourceKindKeys to enabled symptom definition ids */
      private final Map<ResourceKindKey, Set<String>> enabledSympDefMap;

      /** Map of ResourceKindKeys to disabled symptom definition ids */
      private final Map<ResourceKindKey, Set<String>> disabledSympDefMap;

      /** Map of symptom definition ids to the corresponding symptom settings */
      private final Map<String, SymptomThreshold> sympSettings;

      /**
       * Constructor
       */
      public SymptomSettingInfo(Map<ResourceKindKey, Set<String>> enabledSympDefMap, Map<ResourceKindKey, Set<String>> disabledSympDefMap, Map<String, SymptomThreshold> sympSettings) {
         if ((enabledSympDefMap == null) || (disabledSympDefMap == null) || (sympSettings == null)) {
            throw new IllegalArgumentException("constructor argument cannot be null");
         }
         this.enabledSympDefMap = enabledSympDefMap;
         this.disabledSympDefMap = disabledSympDefMap;
         this.sympSettings = sympSettings;
      }

      /**
       * @return The map of ResourceKindKeys to disabled symptom definition ids
       */
      public Map<ResourceKindKey, Set<String>> getDisabledSympDefMap() {
         return disabledSympDefMap;
      }

      /**
       * Return a set of disabled symptom definition ids
       *
       * @param resKindKey
       */
      public Set<String> getDisabledSymptomDefs(ResourceKindKey resKindKey) {
         // Returns null, not an empty set, when the kind has no entry.
         return disabledSympDefMap.get(resKindKey);
      }

      /**
       * @return The map of ResourceKindKeys to enabled symptom definition ids
       */
      public Map<ResourceKindKey, Set<String>> getEnabledSympDefMap() {
         return enabledSympDefMap;
      }

      /**
       * Return a set of enabled symptom definition ids.
       *
       * @param resKindKey
       */
      public Set<String> getEnabledSymptomDefs(ResourceKindKey resKindKey) {
         return enabledSympDefMap.get(resKindKey);
      }

      /**
       * Determine if there is any symptom settings information for a specific resource kind<br>
       * The ResourceKindKey should be something like (adapterKind, All)
       *
       * @param resKindKey
       *           The ResourceKindKey to check
       * @return true if there are symptom records
       */
      public boolean hasResourceKey(ResourceKindKey resKindKey) {
         // An entry whose set is empty counts the same as no entry.
         Set<String> enabledDefs = getEnabledSymptomDefs(resKindKey);
         if (enabledDefs != null && !enabledDefs.isEmpty()) {
            return true;
         }

         Set<String> disabledDefs = getDisabledSymptomDefs(resKindKey);
         if (disabledDefs != null && !disabledDefs.isEmpty()) {
            return true;
         }
         return false;
      }

      /**
       * @return The symptom definition id to symptom setting map
       */
      public Map<String, SymptomThreshold> getSympSettings() {
         if (sympSettings == null) {
            return Collections.emptyMap();
         }
         return sympSettings;
      }
   }

   private static final Logger logger = Logger.getLogger(AlertSymptomAssignmentUtil.class);

   /**
    * Get {@link ProblemSymptomPolicyInfo} for the given policy id.
    *
    * @param policyId
    *           The policy id
    * @return {@link ProblemSymptomPolicyInfo} object. Return null if the policy is not obtainable.
    */
   public static ProblemSymptomPolicyInfo getProblemSymptomPolicyInfo(UUID policyId) {
      // Get the problem and symptom maps for all resource kinds
      Map<PolicyElementType, Set<ResourceKindKey>> request = new HashMap<PolicyElementType, Set<ResourceKindKey>>(2);
      // The same empty kind set is sent for both element types.
      Set<ResourceKindKey> resourceKeyKinds = new HashSet<ResourceKindKey>();
      request.put(PolicyElementType.PROBLEM, resourceKeyKinds);
      request.put(PolicyElementType.SYMPTOM, resourceKeyKinds);
      // Unlike getAlertDefinitionsFromPolicy, this method returns null instead of throwing when
      // the policy cannot be read. Only a missing policy is logged; the other null returns below
      // are silent.
      Policy policy = AnalyticsEngine.getPolicyService().getPackagePolicyElements(policyId, request);

      if (policy == null) {
         logger.error("No policy found for policy id:" + policyId);
         return null;
      }
      Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policyElementMaps = policy.getSettings();
      if (policyElementMaps == null) {
         return null;
      }
      // Only the settings stored under the package resource kind key are read.
      Map<PolicyElementType, PolicyElementBase> policyElementMap = policyElementMaps.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);

      if (policyElementMap == null) {
         return null;
      }

      // First build the Problem data structure
      Map<ResourceKindKey, Set<String>> alertDefMap = new HashMap<ResourceKindKey, Set<String>>();
      PolicyElementBase policyElementBase = policyElementMap.get(PolicyElementType.PROBLEM);
      if ((policyElementBase != null) && (policyElementBase instanceof PackageSettings)) {
         PackageSettings packageSettings = (PackageSettings)policyElementBase;
         Map<ResourceKindKey, PackageElement> settings = packageSettings.getSettings();
         for (ResourceKindKey resourceKeyKind : settings.keySet()) {
            Set<String> alertDefIds = new HashSet<String>();
            PackageElement packageElement = settings.get(resourceKeyKind);
            Map<String, PackageEntry> packageElmSettings = packageElement.getSettings();
            if (packageElmSettings != null) {
               for (String alertDefId : packageElmSettings.keySet()) {
                  PackageEntry pkgEntry = packageElmSettings.get(alertDefId);
                  ObjectState state = pkgEntry.getState();
                  // Only the three ENABLED states count. Alerts in any other state are dropped,
                  // but their kind still gets an entry, possibly with an empty set.
                  if ((state == ObjectState.INHERITED_ENABLED) || (state == ObjectState.MANUAL_ENABLED) || (state == ObjectState.REFERENCE_ENABLED)) {
                     alertDefIds.add(alertDefId);
                  }
               }
            }

            alertDefMap.put(resourceKeyKind, alertDefIds);
         }
      }

      // Now process the symptom information
      Map<ResourceKindKey, Set<String>> enabledSympDefMap = new HashMap<ResourceKindKey, Set<String>>();
      Map<ResourceKindKey, Set<String>> disabledSympDefMap = new HashMap<ResourceKindKey, Set<String>>();
      Map<String, SymptomThreshold> sympSettings = new HashMap<String, SymptomThreshold>();
      Map<ResourceKindKey, Map<MetricKey, String[]>> attributeDTSymptomIdMap = new HashMap<ResourceKindKey, Map<MetricKey, String[]>>();
      policyElementBase = policyElementMap.get(PolicyElementType.SYMPTOM);
      if ((policyElementBase != null) && (policyElementBase instanceof PackageSettings)) {
         PackageSettings packageSettings = (PackageSettings)policyElementBase;
         Map<ResourceKindKey, PackageElement> settings = packageSettings.getSettings();
         for (ResourceKindKey resourceKeyKind : settings.keySet()) {
            Set<String> enabledSympDefIds = new HashSet<String>();
            Set<String> disabledSympDefIds = new HashSet<String>();
            Map<MetricKey, String[]> attributeDTSymptomIds = new HashMap<MetricKey, String[]>();
            PackageElement packageElement = settings.get(resourceKeyKind);
            Map<String, PackageEntry> packageElmSettings = packageElement.getSettings();
            if (packageElmSettings != null) {
               for (String sympDefId : packageElmSettings.keySet()) {
                  PackageEntry pkgEntry = packageElmSettings.get(sympDefId);
                  ObjectState state = pkgEntry.getState();
                  // The same three ENABLED states as for alerts. An enabled symptom is never also
                  // placed in the disabled set.
                  if ((state == ObjectState.INHERITED_ENABLED) || (state == ObjectState.MANUAL_ENABLED) || (state == ObjectState.REFERENCE_ENABLED)) {
                     enabledSympDefIds.add(sympDefId);
                     if (pkgEntry instanceof SymptomData) {
                        SymptomThreshold threshold = ((SymptomData)pkgEntry).getThreshold();
                        if (threshold != null) {
                           // only keep the threshold for enabled symptom
                           sympSettings.put(sympDefId, threshold);
                        }
                     }

                     // extract DT SystemSymptomID
                     // all systemSymptomID for this resource kind
                     // for each symptomDef ID, it is possible that it will have an "<" and a ">" and a "any"(<+>)
                     SymptomDefinitionData sympData = SymptomDefinitionCache.getInstance().getSymptomDefinitionData(sympDefId);
                     // Only DT and DT super symptoms found in the cache with a metric key are
                     // indexed. They are grouped per kind by metric, so each metric has one
                     // three-slot array.
                     if (sympData != null
                           && (sympData.getType() == Constants.ConditionTypeEnum.CONDITION_DT || sympData
                                 .getType() == Constants.ConditionTypeEnum.CONDITION_DT_SUPER)) {
                        MetricKey metric = sympData.getMetricKey();
                        if (metric != null) {
                           String[] dtSympIds = attributeDTSymptomIds.get(metric);
                           if (dtSympIds == null) {
                              // The array is created and stored before the operator is checked. A
                              // metric can therefore map to an array whose slots are all null when
                              // the operator is null or not 15, 16 or 17. getDTSymptomDefIds
                              // returns an empty set for such a metric.
                              dtSympIds = new String[3]; // store all different kind of DT symptom IDs
                              attributeDTSymptomIds.put(metric, dtSympIds);
                           }
                           Integer conditionOperator = sympData.getOperator();
                           if (conditionOperator != null) {
                              addDTSymptomDefinitionId(conditionOperator, sympDefId, dtSympIds);
                           }
                        }
                     }
                  } else if (state == ObjectState.MANUAL_DISABLED || state == ObjectState.INHERITED_DISABLED) {
                     disabledSympDefIds.add(sympDefId);
                  }
               }
            }

            // Every kind in the package gets enabled and disabled entries, even when empty. The DT
            // map gets an entry only when the kind has at least one DT metric.
            enabledSympDefMap.put(resourceKeyKind, enabledSympDefIds);
            disabledSympDefMap.put(resourceKeyKind, disabledSympDefIds);
            if (!attributeDTSymptomIds.isEmpty()) {
               attributeDTSymptomIdMap.put(resourceKeyKind, attributeDTSymptomIds);
            }
         }
      }

      ProblemSymptomPolicyInfo info = new ProblemSymptomPolicyInfo(alertDefMap, enabledSympDefMap, disabledSympDefMap, sympSettings, attributeDTSymptomIdMap);

      return info;
   }

   // add symptom def to the DT symptom array
   private static void addDTSymptomDefinitionId(int conditionOperator, String symptomDefId, String[] symptomDefIdArray) {
      // Fills one of the three slots of a DT symptom id array from the condition operator: 15 goes
      // to slot 0, 16 to slot 1 and 17 to slot 2. Any other operator leaves the array unchanged.
      // getDTSymptomDefId reads the same slots back by event subclass 1, 2 and 11. The two
      // switches must stay in step.
      switch (conditionOperator) {
      case 15:
         symptomDefIdArray[0] = symptomDefId;
         break;

      case 16:
         symptomDefIdArray[1] = symptomDefId;
         break;

      case 17:
         symptomDefIdArray[2] = symptomDefId;
         break;

      default:
         break;
      }
   }

   /**
    * Returns the alert definitions specified in the policy for the resource kind, its adapter kind and all resource kinds.
    * @param policyId the policy id
    * @param adapterKind the adapter kind
    * @param resourceKind the resource kind
    * @return the alert definition ids
    */
   public static Set<String> getAlertDefinitionsFromPolicy(UUID policyId, String adapterKind, String resourceKind) {
      ResourceKindKey adapterResourceKindKey = new ResourceKindKey(adapterKind,"All");
      ResourceKindKey currentResourceKindKey = new ResourceKindKey(adapterKind,resourceKind);

      // Get the problem maps for the resource kind, its adapter kind and all resource kinds
      Set<ResourceKindKey> resourceKeyKinds = new HashSet<ResourceKindKey>();
      // The kinds are the resource kind, its adapter-wide "All" kind and the global kind. A
      // resourceKind of "All" collapses the first two.
      resourceKeyKinds.add(currentResourceKindKey);
      resourceKeyKinds.add(adapterResourceKindKey);
      resourceKeyKinds.add(VMConstants.ALL_RESOURCE_KIND_KEY);
      Map<PolicyElementType, Set<ResourceKindKey>> request = new HashMap<PolicyElementType, Set<ResourceKindKey>>();
      request.put(PolicyElementType.PROBLEM, resourceKeyKinds);
      Policy policy = AnalyticsEngine.getPolicyService().getPackagePolicyElements(policyId, request);

      if (policy == null) {
         logger.error("No policy found for policy id:" + policyId);
         // A missing policy throws here, while getProblemSymptomPolicyInfo returns null for the
         // same case.
         throw new RuntimeException("No policy found for policy id:" + policyId);
      }

      Map<ResourceKindKey, Map<PolicyElementType, PolicyElementBase>> policyElementMaps = policy.getSettings();
      assert policyElementMaps != null;
      Map<PolicyElementType, PolicyElementBase> policyElementMap = policyElementMaps.get(VMConstants.PACKAGE_RESOURCE_KIND_KEY);
      if (policyElementMap == null) {
         return Collections.emptySet();
      }

      Set<String> alertDefIds = new HashSet<String>();
      PolicyElementBase policyElementBase = policyElementMap.get(PolicyElementType.PROBLEM);
      if (policyElementBase == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("No problem definitions in policy:"+ policyId);
         }
         return Collections.emptySet();
      }

      if (policyElementBase instanceof PackageSettings) {
         PackageSettings packageSettings = (PackageSettings)policyElementBase;
         Map<ResourceKindKey, PackageElement> settings = packageSettings.getSettings();
         for (ResourceKindKey resourceKeyKind : resourceKeyKinds) {
            PackageElement packageElement = settings.get(resourceKeyKind);
            Map<String, PackageEntry> packageElmSettings = (packageElement == null) ? null : packageElement.getSettings();
            if (packageElmSettings == null) {
               continue;
            }
            // Every alert id listed for the kind is returned, whatever its ObjectState. Enabled
            // and disabled alerts are not told apart.
            alertDefIds.addAll(packageElmSettings.keySet());
         }
      } else {
         // A non-PackageSettings element is logged and yields an empty set rather than an
         // exception.
         logger.error("policyElementBase not instance of PackageSettings for type PROBLEM");
      }
      return alertDefIds;
   }

   /**
    * Return the set of symptoms that are marked as BadgeSymptoms.
    */
   static Set<String> getBadgeSymptoms(Set<String> symptomIds, Set<ResourceKindKey> resourceKindKeys) {
      // A new mutable set is returned even for null or empty input.
      Set<String> badgeSympDefIds = new HashSet<String>();

      if (symptomIds == null || symptomIds.isEmpty()) {
         return badgeSympDefIds;
      }

      for (String symptomId : symptomIds) {
         SymptomDefinitionInfo sympDef = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);
         // Ids missing from the cache or not marked as badge symptoms are left out without
         // logging.
         if (sympDef == null) {
            // The symptom definition is not in the cache
            continue;
         }
         if (!sympDef.getSymptomDefinition().isBadgeSymptom()) {
            // The symptom is not a badge, don't add it to the list
            continue;
         }
         badgeSympDefIds.add(symptomId);
         // resourceKindKeys is an optional output. When it is not null, the kind of each badge
         // symptom is added to it, so duplicates collapse by kind.
         if (resourceKindKeys != null) {
            ResourceKindKey resKindKey =
                  new ResourceKindKey(sympDef.getSymptomDefinition().getAdapterKind(), sympDef.getSymptomDefinition().getResourceKind());
            resourceKindKeys.add(resKindKey);
         }
      }
      
      logger.debug("getBadgeSymptoms:: Badge symptoms:" + badgeSympDefIds + " and their resourceKinds:" + resourceKindKeys);
      return badgeSympDefIds;
   }

   /**
    * Return the resource kinds of the badge symptoms whose settings changed.
    * The list of changed symptomSettings are compared between Maps where we assume the mappings identify
    * symptoms that are enabled. Thus missing symptoms are assumed disabled.
    */
   static Collection<ResourceKindKey> getBadgeSettingChanges(Map<String, SymptomThreshold> oldSympSettings, Map<String, SymptomThreshold> newSympSettings) {
      Set<String> diffSettings = new HashSet<String>();

      // Both maps must not be null. For example, old {a:t1, b:t2} and new {b:t3, c:t4} give {a, b,
      // c}: a was removed, b changed and c is new. If t3 equals t2, b drops out.
      for (Entry<String, SymptomThreshold> entry : newSympSettings.entrySet()) {
         SymptomThreshold oldVal = oldSympSettings.get(entry.getKey());
         if (oldVal == null) {
            // There was a new setting (which could be disabled) so assume changed
            diffSettings.add(entry.getKey());
            continue;
         }
         // SymptomThreshold equality decides whether a kept setting counts as changed.
         if (!oldVal.equals(entry.getValue())) {
            // There was a change to the symptom setting.
            diffSettings.add(entry.getKey());
         }
      }

      // Any entries missing in the new set must have been removed.
      HashSet<String> settingsRemoved = new HashSet<String>(oldSympSettings.keySet());
      settingsRemoved.removeAll(newSympSettings.keySet());
      diffSettings.addAll(settingsRemoved);

      HashSet<ResourceKindKey> resourceKindKeys = new HashSet<ResourceKindKey>();
      // The return value is discarded. Only the kinds collected into resourceKindKeys are used,
      // and symptoms that are not badges contribute nothing.
      getBadgeSymptoms(diffSettings, resourceKindKeys);
      return resourceKindKeys;
   }

   /**
    * Return the resource kinds of the badge symptoms that were enabled or disabled differently between two policies.
    * The list is calculated by looking at the enabled/disabled maps for the resources.
    */
   static Collection<ResourceKindKey> getBadgeSymptomsChanged(ProblemSymptomPolicyInfo policyPrev, ProblemSymptomPolicyInfo policyNew) {

      Set<String> diffSet  = new HashSet<String>();
      Set<String> oldSet = new HashSet<String>();
      Set<String> newSet = new HashSet<String>();

      // Ids are flattened across all kinds, so a symptom that stays enabled but moves to another
      // kind is not seen as a change.
      for (Set<String> s : policyNew.getEnabledSympDefMap().values()) {
         newSet.addAll(s);
      }
      for (Set<String> s : policyPrev.getEnabledSympDefMap().values()) {
         oldSet.addAll(s);
      }

      // This is the symmetric difference. For example, old {a, b} and new {b, c} give {a, c}.
      @SuppressWarnings("unchecked")
      Collection<String> diff = CollectionUtils.disjunction(oldSet, newSet);
      diffSet.addAll(diff);
      // Both sets are cleared so they can be reused for the disabled maps without carrying enabled
      // ids.
      newSet.clear();
      oldSet.clear();

      for (Set<String> s : policyNew.getDisabledSympDefMap().values()) {
         newSet.addAll(s);
      }
      for (Set<String> s : policyPrev.getDisabledSympDefMap().values()) {
         oldSet.addAll(s);
      }
      @SuppressWarnings("unchecked")
      Collection<String> disabledDiff = CollectionUtils.disjunction(oldSet, newSet);
      diffSet.addAll(disabledDiff);

      // Only the kinds of badge symptoms among the changed ids are returned. The ids themselves
      // are discarded.
      HashSet<ResourceKindKey> resourceKindKeys = new HashSet<ResourceKindKey>();
      getBadgeSymptoms(diffSet, resourceKindKeys);
      return resourceKindKeys;
   }

   public static Collection<ResourceKindKey> getAllResourceKindKeys(Collection<ResourceKindKey> rkks) {
      // Null or empty input gives an immutable empty set, and in that case the global kind is not
      // added either.
      if (rkks == null || rkks.isEmpty()) {
         return Collections.emptySet();
      }
      Set<ResourceKindKey> resourceKeyKinds = new HashSet<ResourceKindKey>();
      resourceKeyKinds.add(VMConstants.ALL_RESOURCE_KIND_KEY);
      // Each kind expands to itself, its adapter-wide "All" kind and the global kind. For example,
      // (A, Host) gives {(A, Host), (A, All), ALL}.
      for (ResourceKindKey rkk : rkks) {
         resourceKeyKinds.add(rkk);
         resourceKeyKinds.add(new ResourceKindKey(rkk.adapterKind, "All"));
      }
      return resourceKeyKinds;
   }
}
