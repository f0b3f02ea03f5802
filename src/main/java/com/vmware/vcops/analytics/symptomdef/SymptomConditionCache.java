/*
 * Manages a shared Geode region that maps each policy id to a PolicySymptomCondition holding that
 * policy's symptom conditions. initialize must run first to bind the region; before that,
 * getSymptomCondition returns null and the other methods fail on the null region. loadCache fills
 * the region in bulk from each policy's enabled symptoms, and getSymptomCondition builds and adds
 * a missing condition on demand with a read, copy and conditional-write retry loop. Each condition
 * is a deep copy of the single metric or event condition found in SymptomDefinitionCache, with the
 * policy's threshold applied. The process methods apply setting changes, symptom removals and
 * policy deletions, and write changed values back.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SymptomConditionCache {
   static Logger logger = LoggerFactory.getLogger(SymptomConditionCache.class);

   private static SymptomConditionCache instance = new SymptomConditionCache();
   /**
    * Null until initialize binds it by name.
    */
   private Region<UUID, PolicySymptomCondition> symptomConditionRegion;

   /**
    * Random part of the retry pause in addSymptomCondition, in milliseconds; the whole pause
    * ranges from 10 to 1009 ms.
    */
   private static int BACKOFF_TIME = 1000;
   /**
    * Number of write attempts addSymptomCondition makes before giving up on storing a condition.
    */
   private static int TRIALS = 5;

   private SymptomConditionCache() {
   }

   public static SymptomConditionCache getInstance() {
      return instance;
   }

   /**
    * An existing cache that is already closed makes this throw RuntimeException, leaving the
    * region unbound.
    */
   public void initialize() {
      logger.info("initialize symptom condition cache region");
      Cache instanceCache = CacheFactory.getAnyInstance();
      if (instanceCache != null && instanceCache.isClosed() == false) {
         symptomConditionRegion = instanceCache.<UUID, PolicySymptomCondition> getRegion("RC_SYMPTOM_CONDITION_INFO_REGION");
      } else {
         throw new RuntimeException("cache can't be null");
      }
   }

   /**
    * Policies already in the region are left as they are. putIfAbsent lets a concurrent loader's
    * value win. An exception for one policy is only logged, and the loop goes on with the next.
    */
   public void loadCache(HashMap<UUID, HashSet<ResourceKindKey>> resRKs) {
      logger.info("Loading symptom condition cache region for " + resRKs);
      for (Map.Entry<UUID, HashSet<ResourceKindKey>> entry : resRKs.entrySet()) {
         try {
            // Policies already in the region keep their stored conditions.
            if (symptomConditionRegion.get(entry.getKey()) != null)
               continue;

            // The policy's resource kinds are expanded by AlertSymptomAssignmentUtil before the
            // enabled symptoms are fetched for them.
            Collection<ResourceKindKey> allResourceKeyKinds =
                  AlertSymptomAssignmentUtil.getAllResourceKindKeys(entry.getValue());
            // Get a list of enabled symptoms from the alert assignment cache
            AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy =
                  AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomDefinitionsFromPolicy(entry.getKey(),
                        allResourceKeyKinds);
            if (symptomsFromPolicy == null) {
               logger.error("Unable to get SymptomSettingInfo from the alert assignment cache. policyId:" + entry.getKey());
               continue;
            }

            PolicySymptomCondition policySymptomCondition =
                  constructPolicyCondition(symptomsFromPolicy.getEnabledSympDefMap(),
                        entry.getKey());
            if (policySymptomCondition != null) {
               // putIfAbsent returns null only when this call stored the value; a non-null result
               // means another loader's value stays.
               PolicySymptomCondition ret =
                     symptomConditionRegion.putIfAbsent(entry.getKey(), policySymptomCondition);
               if (ret == null) {
                  //we put it in the region
                  if (logger.isDebugEnabled()) {
                     logger.debug("Put in Symptom condition cache for policy:" + entry.getKey() + " === "
                           + policySymptomCondition);
                  }
               }
            }
         } catch (Exception e) {
            // catching the exception here means we can continue without throwing the exception up
            logger.error("Unable to build the Symptom condition cache entry for policy:" + entry.getKey(), e);
         }
      }
      logger.info("Done Loading Symptom condition cache region.");
   }

   /**
    * Package-private. Gathers the enabled symptom ids of every resource kind into one
    * PolicySymptomCondition. Symptoms whose condition cannot be built are left out, so the result
    * can be empty but is never null. A symptom enabled under two kinds is built twice and the
    * first stored copy is kept: {rk1:{a,b}, rk2:{b}} gives conditions a and b.
    */
   PolicySymptomCondition constructPolicyCondition(Map<ResourceKindKey, Set<String>> enabledSymptoms, UUID policyId) {
      PolicySymptomCondition policySympConditions = new PolicySymptomCondition();

      for (Set<String> symptomIds : enabledSymptoms.values()) {
         for (String symptomId : symptomIds) {
            SymptomConditionInfo localCondition = constructCondition(symptomId, policyId);

            if (localCondition != null)
               localCondition = policySympConditions.addCondition(policyId, symptomId, localCondition);
         }
      }
      return policySympConditions;
   }

   /**
    * Returns null for any symptom it cannot handle: no definition, a type mapped to null,
    * COMPOSITE or POPULATION, anything other than exactly one condition, or a failed copy.
    */
   private SymptomConditionInfo constructCondition(String symptomId, UUID policyId) {
      SymptomConditionInfo localCondition = null;

      SymptomDefinitionInfo symptomInfo = SymptomDefinitionCache.getInstance().getSymptomDefinitionInfo(symptomId);

      if (symptomInfo == null || symptomInfo.getSymptomDefinition() == null) {
         logger.error("Cannot get symptom info from symptom def cache for symptom id " + symptomId);
         return null;
      }

      Collection<SymptomConditionInfo> conditions = null;
      ConditionType type = getConditionType(symptomInfo.getSymptomDefinition().getType());

      // getConditionType returns null for CONDITION_ST and for any type it does not list.
      if (type == null) {
         logger.warn("type is either smart or unknown. symptomId:" + symptomId);
         return null;
      }

      if (type == ConditionType.METRIC) {
         conditions = symptomInfo.getMetricKeyCondition();
         // Metric symptoms use their metric-key condition and fall back to the comparison
         // conditions only when that is absent or empty.
         if (conditions == null || conditions.isEmpty())
            conditions = symptomInfo.getMetricComparisonConditions();
      } else if (type == ConditionType.EVENT) {
         conditions = symptomInfo.getEventConditions();
      } else {
         // rel 6 cannot process the rest.
         logger.error("This type of symptom not supported in 6.0. type=" +type.name());
         return null;
      }

      // In R6 we only have one condition.
      if (conditions.size() != 1) {
         logger.error("In 6.0 we must have only one condition per symptom. symptomId:" + symptomId);
         return null;
      }

      // After the size check this runs exactly once.
      for (SymptomConditionInfo condition : conditions) {
         try {
            // Deep copy, so the threshold applied below changes only this copy and not the
            // condition held in SymptomDefinitionCache.
            localCondition = (SymptomConditionInfo) CopyUtil.deepCopy(condition);
         } catch (Exception e) {
            logger.error("Error while doing a deep copy of Symptom condition. Returning null. symptomId:" + symptomId,
                  e);
         }
      }

      if (localCondition == null) {
         logger.warn("local condition from region is null.symptomId:" + symptomId);
         return null;
      }

      // Check if the policy has any threshold settings for this symptomdef
      Map<String, SymptomThreshold> settings =
            AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomSettingsFromPolicy(
                  policyId);
      // The policy's threshold is applied only when it has one for this symptom; otherwise the
      // definition's own threshold stays.
      SymptomThreshold setting = settings.get(symptomId);
      if (setting != null) {
         // apply the setting if not null
         localCondition.getCondition().applySetting(setting);
      }

      return localCondition;
   }

   /**
    * Adds one condition to the policy's region value with optimistic concurrency: read the value,
    * change a deep copy, then write it only if the region still holds what was read. It retries up
    * to TRIALS times with a random pause, and returns the stored condition if the symptom turns up
    * while retrying. When every attempt fails or an exception ends the loop, the built condition
    * is returned without being stored, so it is rebuilt on the next lookup.
    */
   private SymptomConditionInfo addSymptomCondition(String symptomId, UUID policyId) {
      SymptomConditionInfo condition = constructCondition(symptomId, policyId);
      if (condition == null) {
         logger.error("Failed to construct condition for symptom id: " + symptomId + " and policyId: " + policyId);
         return null;
      }
      try {
         for (int retry = 0; retry < TRIALS; retry++) {
            PolicySymptomCondition policySympConditions = null;
            PolicySymptomCondition existingPolicySympConditions = symptomConditionRegion.get(policyId);
            if (existingPolicySympConditions != null) {
               SymptomConditionInfo existingCondition = existingPolicySympConditions.getCondition(symptomId);
               if (existingCondition != null) {
                  return existingCondition;
               }
               // The value read stays unchanged so it can serve as the expected value for replace
               // below; only the copy gets the new condition.
               policySympConditions =
                     (PolicySymptomCondition) CopyUtil
                           .deepCopy(existingPolicySympConditions);
            } else {
               // There are no symptoms assigned for this policy yet.
               policySympConditions = new PolicySymptomCondition();
            }
            policySympConditions.addCondition(policyId, symptomId, condition);
            // No entry existed when read, so one is created; putIfAbsent fails if another writer
            // created it meanwhile.
            if (existingPolicySympConditions == null) {
               existingPolicySympConditions =
                     symptomConditionRegion
                           .putIfAbsent(policyId, policySympConditions);
               if (existingPolicySympConditions == null) {
                  if (logger.isInfoEnabled()) {
                     logger.info("Added condition for symptomId: " + symptomId + " and policyId: " + policyId
                           + ", retries: " + retry);
                  }
                  return condition;
               }
               // else another writer created the entry first, so fall through to retry
            } else {
               // Succeeds only if the region's current value still equals the one read at the
               // start of this attempt, meaning no other writer changed it.
               if (symptomConditionRegion.replace(policyId,
                     existingPolicySympConditions, policySympConditions)) {
                  if (logger.isInfoEnabled()) {
                     logger.info("Symptom condition replaced successfully for symptomId:" + symptomId
                           + " and policyId: " + policyId + ", retries: " + retry);
                  }
                  return condition;
               }
            }
            // randomize backoff to avoid repeated collisions with a concurrent writer
            long sleepTime = 10 + (long) (Math.random() * BACKOFF_TIME);
            if (logger.isDebugEnabled()) {
               logger.debug("update of symptomConditionRegion failed, retry: " + retry + ", sleep: " + sleepTime);
            }
            Thread.sleep(sleepTime);
         }
      } catch (Exception e) {
         logger.error("Unable to add condition for symptomId" + symptomId + " and policyId :"
               + policyId, e);
      }
      // Reached when all attempts lost to other writers, or when an exception, including an
      // interrupted sleep, ended the loop.
      logger.error("after " + TRIALS + " trials had to give up adding condition for symptomId" + symptomId
            + " and policyId :" + policyId + " to symptom condition region");
      return condition;
   }

   /**
    * Returns null for null ids or before initialize. Otherwise it returns a held condition, or one
    * built by addSymptomCondition, which gives null only when the condition cannot be built.
    */
   public SymptomConditionInfo getSymptomCondition(String symptomId, UUID policyId) {
      if (policyId == null || symptomId == null) {
         logger.error("Policy id or Symptom Id cannot be null. symptomId:" + symptomId + " policyId:" + policyId);
         return null;
      }
      if (symptomConditionRegion == null)
         return null;
      SymptomConditionInfo symptomConditionInfo = null;
      PolicySymptomCondition policySympConditions = symptomConditionRegion.get(policyId);
      if (policySympConditions != null)
         symptomConditionInfo = policySympConditions.getCondition(symptomId);
      if (symptomConditionInfo == null)
         symptomConditionInfo = addSymptomCondition(symptomId, policyId);
      return symptomConditionInfo;
   }

   public enum ConditionType {
      METRIC, EVENT, COMPOSITE, POPULATION
   };

   /**
    * COMPOSITE and POPULATION are returned but constructCondition rejects them; CONDITION_ST and
    * unlisted types give null, which it also rejects.
    */
   private ConditionType getConditionType(Constants.ConditionTypeEnum type) {
      ConditionType conditionType;

      switch (type) {
         case CONDITION_COMPOSITE:
            conditionType = ConditionType.COMPOSITE;
            break;
         case CONDITION_METRIC_EVENT:
         case CONDITION_MSG_EVENT:
         case CONDITION_FAULT:
            conditionType = ConditionType.EVENT;
            break;
         case CONDITION_DT:
         case CONDITION_DT_SUPER:
         case CONDITION_HT:
         case CONDITION_HT_SUPER:
         case CONDITION_PROPERTY:
            conditionType = ConditionType.METRIC;
            break;
         case CONDITION_POPULATION:
            conditionType = ConditionType.POPULATION;
            break;
         case CONDITION_ST:
            conditionType = null;
            break;
         default:
            conditionType = null;
            break;
      }

      return conditionType;
   }

   /**
    * Process Symptom settings update for this policy.
    * @param policyId
    */
   public void processSymptomSettingChange(UUID policyId) {

      logger.debug("processSymptomSettingChange in Symptom Condition cache. policyId:" + policyId);
      Map<String, SymptomThreshold> symptomSettings =
            AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomSettingsFromPolicy(
                  policyId);

      // Policies not yet in the region are skipped; their conditions get the current threshold
      // when constructCondition builds them.
      PolicySymptomCondition policySympConditions = symptomConditionRegion.get(policyId);
      if (policySympConditions == null)
         return;

      // The value read is changed in place and written back only when some held symptom's
      // threshold changed.
      boolean ret = policySympConditions.updateSetting(policyId, symptomSettings);

      if (ret) {
         // update the symptom condition region
         symptomConditionRegion.put(policyId, policySympConditions);
      }
   }

   /**
    * Symptom definitions changed: we have to delete it from SYMPTOM_CONDITION_INFO_REGION as well
    * @param sympDefIds
    */
   public void processSymptomDefinitionChange(Collection<String> sympDefIds) {

      if (logger.isDebugEnabled())
         logger.debug("processSymptomDefinitionChange: delete symptom from symptom condition cache for symptomIds:"
            + sympDefIds);

      // walk the conditions of every policy
      for (Map.Entry<UUID, PolicySymptomCondition> entry : symptomConditionRegion.entrySet()) {
         PolicySymptomCondition policySympConditions = entry.getValue();

         // Every policy's value is checked; only those that held one of the ids are written back.
         boolean ret = policySympConditions.removeSymptoms(sympDefIds);

         if (ret) {
            // update the symptom condition region
            symptomConditionRegion.put(entry.getKey(), policySympConditions);
         }
      }
   }

   /**
    * Policy deletion: Delete them from SYMPTOM_CONDITION_INFO_REGION
    * @param deletedPolicyIds policies deleted
    */
   public void processPolicyDelete(List<UUID> deletedPolicyIds) {
      logger.debug("processPolicyDelete in symptom condition cache. policyIds:" + deletedPolicyIds);

      // remove all policies.
      for (UUID policyId : deletedPolicyIds) {
         // Removing a policy id that is not in the region has no effect.
         symptomConditionRegion.remove(policyId);
      }
   }

}
