/*
 * Holds, for one policy, the condition of each symptom keyed by symptom id. The map is a
 * ConcurrentHashMap so several threads can read and change it, and the class is Serializable so it
 * can be stored as a region value and deep-copied. Conditions are added first-writer-wins,
 * threshold settings are applied in place, removed symptoms are dropped, and update reconciles
 * this copy against a newer one. Equality and hash code depend only on the map's contents.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
public class PolicySymptomCondition implements Serializable {
   private static final long serialVersionUID = 1L;

   static Logger logger = LoggerFactory.getLogger(PolicySymptomCondition.class);

   // symptom id -> condition of that symptom
   private ConcurrentHashMap<String, SymptomConditionInfo> symptomConditions;

   public PolicySymptomCondition() {
      symptomConditions = new ConcurrentHashMap<String, SymptomConditionInfo>();

   }

   /**
    * Returns null when the symptom is not held; a null id throws NullPointerException, as
    * ConcurrentHashMap rejects null keys.
    */
   public SymptomConditionInfo getCondition(String symptomId) {
      return symptomConditions.get(symptomId);
   }

   /**
    * Built only from the map so it agrees with equals: two copies holding equal conditions hash
    * alike.
    */
   @Override
   public int hashCode() {
      HashCodeBuilder builder = new HashCodeBuilder(31, 47);
      HashCodeBuilder append = builder.append(symptomConditions);
      return append.toHashCode();

   }

   @Override
   public boolean equals(Object obj) {

      if (this == obj) {
         return true;
      }

      if (!(obj instanceof PolicySymptomCondition)) {
         return false;
      }

      PolicySymptomCondition other = (PolicySymptomCondition) obj;
      EqualsBuilder eq = new EqualsBuilder();
      EqualsBuilder append = eq.append(symptomConditions, other.symptomConditions);
      return append.isEquals();
   }

   /**
    * Sets policyId on the passed condition even when that condition is not stored. putIfAbsent
    * keeps whichever condition arrived first for the id, and that stored one is returned: adding
    * s1 twice returns the first object both times.
    */
   public SymptomConditionInfo addCondition(UUID policyId, String symptomId, SymptomConditionInfo localCondition) {
      localCondition.policyId = policyId;

      SymptomConditionInfo existingCondition = symptomConditions.putIfAbsent(symptomId, localCondition);

      if (existingCondition != null)
         localCondition = existingCondition;
      return localCondition;
   }

   /**
    * Applies thresholds only to symptoms already held; ids without a held condition are skipped.
    * The |= keeps applying to every entry, and the result is true if any applySetting reported a
    * change.
    */
   public boolean updateSetting(UUID policyId, Map<String, SymptomThreshold> symptomSettings) {
      // we get list of SymptomThreshold - > Map String->SymptomThreshold
      boolean ret = false;
      for (Map.Entry<String, SymptomThreshold> symptomSetting : symptomSettings.entrySet()) {
         String symptomId = symptomSetting.getKey();
         SymptomConditionInfo symptomCond = symptomConditions.get(symptomId);
         if (symptomCond == null)
            continue;

         // apply symptomThreshold
         ret |= symptomCond.getCondition().applySetting(symptomSetting.getValue());
      }
      return ret;
   }

   /**
    * True if at least one of the given ids was held and removed.
    */
   public boolean removeSymptoms(Collection<String> sympDefIds) {
      boolean ret = false;

      for (String symptomId : sympDefIds) {
         SymptomConditionInfo symptomCond = symptomConditions.remove(symptomId);
         if (symptomCond != null) {
            ret = true;
         }
      }

      return ret;
   }

   /**
    * Brings this copy in line with a newer one. Symptoms missing from the newer copy are removed,
    * differing conditions are replaced by a deep copy, and symptoms found only in the newer copy
    * are not added. Existing SymptomConditionInfo objects are kept and only their Condition is
    * swapped. Removals are gathered and applied after the walk.
    */
   boolean update(PolicySymptomCondition newPolicySymptomCondition) {
      boolean changed = false;
      // temporary list to tell what need to be removed.
      List<String> symptomsToRemove = new ArrayList<String>();
      for (Map.Entry<String, SymptomConditionInfo> old : symptomConditions.entrySet()) {
         SymptomConditionInfo oldCondition = old.getValue();
         SymptomConditionInfo newCondition = newPolicySymptomCondition.getCondition(old.getKey());

         if (newCondition == null) {
            // not a valid condition anymore; remove this from local cache
            symptomsToRemove.add(old.getKey());
            continue;
         }

         if (newCondition.equals(oldCondition))
            continue;

         Condition localCondition = null;
         try {
            // Copied so this copy does not share a Condition object with the newer one; if the
            // copy fails, the old condition stays and the symptom does not count as changed.
            localCondition = (Condition) CopyUtil.deepCopy(newCondition.condition);
         } catch (Exception e) {
            logger.error("Error while doing a deep copy of Symptom condition. policyId:" + old.getKey(), e);

         }
         if (localCondition != null) {
            oldCondition.setCondition(localCondition);
            changed = true;
         }
      }

      for (String symptomId : symptomsToRemove) {
         symptomConditions.remove(symptomId);
         changed = true;
      }
      return changed;
   }

   @Override
   public String toString() {
      return "PolicySymptomCondition [symptomConditions=" + symptomConditions + "]";
   }
}
