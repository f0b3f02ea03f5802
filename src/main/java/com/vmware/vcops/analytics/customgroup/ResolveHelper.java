/*
 * Resolves the members of a batch of custom groups by running each group's rule groups through
 * filter rounds on the Analytics side. Each group becomes a GroupFilterGroups under a sequential
 * id and owns one GroupRuleFilters per rule group. Each GroupRuleFilters starts from all resources
 * of its rule group's resource kind and narrows that set, first by relationship rules and then by
 * the other rules. Each round gathers one request per rule group with work left, plus a shared set
 * of resource UUIDs, sends them in a single call, and routes each reply back by id. A group's
 * members are then its included resources still in the cache plus the union of its rule groups'
 * sets.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.alive.common.util.HierarchyType;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.RelationshipCache;
import com.vmware.statsplatform.persistence.util.AuthorizationUtils;
import com.vmware.vcops.analytics.api.AnalyticsInternalClient;
import com.vmware.vcops.auth.bean.ResourceProperties;
import com.vmware.vcops.auth.bean.TraversalSpecType;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.MetricPropertyRule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RelationshipRule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.ResourceNameRule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.Rule;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RuleGroup;
import com.vmware.vcops.platform.api.model.common.customgroup.rules.condition.StringCondition;
import com.vmware.vcops.platform.common.ResourceKindKey;
import com.vmware.vcops.platform.common.customgroup.GroupMembershipResolveInfos;
import com.vmware.vcops.platform.common.customgroup.GroupsMembershipResolveResult;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Custom group resolving
 */
public class ResolveHelper {

   /**
    * Runs the whole resolve on a fresh helper, so no state is shared between calls. An
    * unrecognized rule throws IllegalArgumentException while the helper is built, and that
    * exception leaves this method uncaught.
    */
   public static GroupsMembershipResolveResult resolveMembers(GroupMembershipResolveInfos infos) {
      ResolveHelper helper = new ResolveHelper(infos);
      return helper.resolveMembers();
   }

   /**
    * Groups still being resolved, keyed by the id given at construction. A group whose result
    * handling throws is removed, so it is left out of later rounds and out of the final result.
    */
   private final Map<Integer, GroupFilterGroups> helperMap;
   private static final Logger logger = Logger.getLogger(ResolveHelper.class);

   /**
    * Ids start at -1 and are pre-incremented, so the first info gets 0, the next 1, and so on.
    * Each id is also the key the Analytics reply uses to name its group.
    */
   private ResolveHelper(GroupMembershipResolveInfos infos) {
      Collection<GroupMembershipResolveInfos.GroupMembershipResolveInfo> infoList = infos.getMembershipResolveInfos();
      this.helperMap = new HashMap<Integer, ResolveHelper.GroupFilterGroups>(infoList.size());
      int id = -1;

      for (GroupMembershipResolveInfos.GroupMembershipResolveInfo info : infoList) {
         GroupFilterGroups groupFilterGroups = new GroupFilterGroups(++id, info);
         helperMap.put(groupFilterGroups.id, groupFilterGroups);
      }
   }

   /**
    * Repeats request rounds until no rule group has a step left, then builds the result.
    * resUuidsToPerform is refilled by every round, and its TreeSet keeps the UUIDs sorted.
    */
   private GroupsMembershipResolveResult resolveMembers() {
      GroupsMembershipResolveResult result = new GroupsMembershipResolveResult();
      Collection<ResourseFiltrate.ResourceFilterGroups> groupFilters;
      Set<UUID> resUuidsToPerform = new TreeSet<UUID>(); // resources to perform, kept sorted

      if (logger.isInfoEnabled()) {
         logger.info("Starting resolve of " + helperMap.size() + " groups");
      }

      // The loop ends because each rule group offers at most a relationship step and then a
      // regular step, so a group takes part in at most two rounds.
      while (!(groupFilters = getResourseFilterGroups(resUuidsToPerform)).isEmpty()) {
         // now we should perform filter requests on Analytics side
         FilterToResourceResult fltToResResult = performFilters(groupFilters, resUuidsToPerform);

         if (!fltToResResult.isSucceeded()) {
            result.addErrorMessages(fltToResResult.getErrorMessages());

            // A total failure returns at once with no memberships, even for groups resolved in
            // earlier rounds. A partial failure keeps the error messages and goes on to apply
            // whatever results came back.
            if (!fltToResResult.isSucceededPartially()) {
               result.setSucceededPartially(false);
               return result;
            }

            result.setSucceededPartially(true);
         }

         // now we should set all filtering results
         setFiltersResults(result, groupFilters, fltToResResult);
      }

      // now we should make up result here
      constructResult(result);
      return result;
   }

   /**
    * A group's membership is the union of two sets: its explicitly included resources, kept only
    * if still in the cache, and every resource left by any of its rule groups. So rule groups
    * combine with OR. If one group fails, only an error message is added for it, and the other
    * groups are still reported.
    */
   private void constructResult(GroupsMembershipResolveResult result) {
      for (GroupFilterGroups groupFilterGroup : helperMap.values()) {
         try {
            Set<UUID> childResources = retainActiveResources(groupFilterGroup.membershipResolveInfo.includedResources);
            assert childResources != null;
            childResources.addAll(groupFilterGroup.getResult());

            result.addGroupMembership(groupFilterGroup.membershipResolveInfo.groupUuid, childResources);
         }
         catch (Exception ex) {
            result.addErrorMessage("Failed to resolving membership of Group by UUID "
                  + groupFilterGroup.membershipResolveInfo.groupUuid + " Reason: " + ex.getMessage());
         }
      }

   }

   /**
    * Keeps only the UUIDs that AnalyticsEngine still has relationship info for. A null input gives
    * an empty set. The set returned is always a new HashSet, so the caller can add to it freely.
    */
   private Set<UUID> retainActiveResources(Set<UUID> resUuids) {
      Set<UUID> result = new HashSet<UUID>();

      if (resUuids != null) {
         for (UUID uuid : resUuids) {
            if (AnalyticsEngine.getRelationshipInfo(uuid) != null) {
               result.add(uuid);
            }
         }
      }

      return result;
   }

   /**
    * Sends all pending requests and the shared UUID set to the Analytics client in one call.
    */
   private FilterToResourceResult performFilters(Collection<ResourseFiltrate.ResourceFilterGroups> groupRegularFilters,
         Set<UUID> resUuidsToPerform) {
      AnalyticsInternalClient analyticsInternalClient = AnalyticsMain.analytics.getAnalyticsInternalClient();
      return analyticsInternalClient.filteredResources(groupRegularFilters, resUuidsToPerform);
   }

   /**
    * Clears the shared UUID set before each group's rule groups add the resources their next step
    * needs. This gives each round only that round's UUIDs. Groups with nothing left to request are
    * left out, so an empty result ends the resolve loop.
    */
   private Collection<ResourseFiltrate.ResourceFilterGroups> getResourseFilterGroups(Set<UUID> resUuidsToPerform) {
      Collection<ResourseFiltrate.ResourceFilterGroups> result = new ArrayList<ResourseFiltrate.ResourceFilterGroups>(helperMap.size());
      resUuidsToPerform.clear();

      for (GroupFilterGroups groupFilterGroup : helperMap.values()) {
         ResourseFiltrate.ResourceFilterGroups resourceFilterGroups = groupFilterGroup
               .getRuleFilterGroups(resUuidsToPerform);

         if (resourceFilterGroups != null) {
            result.add(resourceFilterGroups);
         }
      }

      return result;
   }

   /**
    * Hands each request the reply stored under its group id. The reply is removed from the result
    * object, and it is null if the reply is missing. A request whose results apply without error
    * is removed from the collection.
    */
   private void setFiltersResults(GroupsMembershipResolveResult result, Collection<ResourseFiltrate.ResourceFilterGroups> requests,
         FilterToResourceResult fltToResResult) {
      Iterator<ResourseFiltrate.ResourceFilterGroups> requestsIterator = requests.iterator();

      while (requestsIterator.hasNext()) {
         ResourseFiltrate.ResourceFilterGroups request = requestsIterator.next();
         GroupFilterGroups groupFilterGroups = helperMap.get(request.id);
         assert groupFilterGroups != null;

         try {
            // Must follow the getRuleFilters call of the same round, because the rule group reads
            // its current filterStep to decide how to interpret the reply.
            groupFilterGroups.setFiltersResult(request, fltToResResult.remove(groupFilterGroups.id));
            requestsIterator.remove();
         }
         catch (Exception ex) {
            logger.error("Membership resolving of custom group with UUID "
                  + groupFilterGroups.membershipResolveInfo.groupUuid + " has failed: "
                  + ExceptionUtils.getMessage(ex));

            if (logger.isInfoEnabled()) {
               logger.info("Membership resolving of custom group with UUID "
                     + groupFilterGroups.membershipResolveInfo.groupUuid + " has failed: "
                     + ExceptionUtils.getMessage(ex), ex);
            }

            result.addErrorMessage(ex.getMessage());
            // Dropping the group here keeps a half-applied group out of later rounds and out of
            // constructResult. Its error text is already in the result.
            helperMap.remove(request.id);
         }
      }
   }

   /**
    * One custom group being resolved: its resolve info plus one GroupRuleFilters per rule group.
    */
   private static class GroupFilterGroups {

      public final int id;
      public final GroupMembershipResolveInfos.GroupMembershipResolveInfo membershipResolveInfo;
      /**
       * Keyed by each rule group's position in ruleGroups, starting at 0. It is empty when the
       * group has no rule groups; such a group never sends a request and adds no rule members.
       */
      private Map<Integer, GroupRuleFilters> filterGroups;

      public GroupFilterGroups(int id, GroupMembershipResolveInfos.GroupMembershipResolveInfo membershipResolveInfo) {
         this.id = id;
         this.membershipResolveInfo = membershipResolveInfo;
         constructFilterGroups();
      }

      /**
       * Bundles the next pending step of every rule group into one request under this group's id.
       * It returns null when no rule group has a step left.
       */
      public ResourseFiltrate.ResourceFilterGroups getRuleFilterGroups(Set<UUID> resUuidsToPerform) {
         List<ResourseFiltrate.ResourceFilters> lstResourceFilters = new ArrayList<ResourseFiltrate.ResourceFilters>(filterGroups.size());

         for (GroupRuleFilters filterGroup : filterGroups.values()) {
            ResourseFiltrate.ResourceFilters ruleFilters = filterGroup.getRuleFilters(resUuidsToPerform);

            if (ruleFilters != null) {
               lstResourceFilters.add(ruleFilters);
            }
         }

         if (!lstResourceFilters.isEmpty()) {
            return new ResourseFiltrate.ResourceFilterGroups(this.id, lstResourceFilters);
         }

         return null;
      }

      /**
       * Routes each rule-group request to its GroupRuleFilters by id. If the whole group reply is
       * null, every rule group receives null.
       */
      void setFiltersResult(ResourseFiltrate.ResourceFilterGroups resourceFilterRequest,
            ResourseFiltrate.ResourceFilterGroupsResult result) throws Exception {

         for (ResourseFiltrate.ResourceFilters resFilterReq : resourceFilterRequest.get()) {
            GroupRuleFilters groupRuleFilters = filterGroups.get(resFilterReq.id);
            assert groupRuleFilters != null;
            groupRuleFilters.setFiltersResult(result != null ? result.remove(resFilterReq.id) : null);
         }
      }

      /**
       * Union of the rule groups' current sets, with null sets skipped. Because each set comes out
       * of AND filtering within its rule group, the union gives OR across rule groups.
       */
      public Set<UUID> getResult() throws Exception {
         Set<UUID> result = new TreeSet<UUID>();

         for (GroupRuleFilters filterGroup : filterGroups.values()) {
            Set<UUID> tmp = filterGroup.getResult();

            if (tmp != null) {
               result.addAll(tmp);
            }
         }

         return result;
      }

      private void constructFilterGroups() {

         // No rule groups means the map stays empty, so this group's members come only from its
         // included resources.
         if (CollectionUtils.isEmpty(membershipResolveInfo.ruleGroups)) {
            filterGroups = Collections.emptyMap();
            return;
         }

         int id = -1;
         filterGroups = new HashMap<Integer, GroupRuleFilters>(membershipResolveInfo.ruleGroups.size());

         for (RuleGroup ruleGroup : membershipResolveInfo.ruleGroups) {
            id++;
            GroupRuleFilters groupRuleFilters = new GroupRuleFilters(id, membershipResolveInfo.groupUuid, ruleGroup);
            filterGroups.put(groupRuleFilters.id, groupRuleFilters);
         }
      }

      /**
       * One rule group's filtering state. The candidate set starts as all resources of the rule
       * group's resource kind. Every relationship rule and every other rule narrows that same set,
       * so the rules within a rule group are ANDed.
       */
      private static class GroupRuleFilters {

         public final int id;
         public final UUID groupUUID;
         public final RuleGroup ruleGroup;
         private List<ResourceFilter> regularFilters;
         private List<ResourceFilter> relationshipFilters;
         /**
          * Current candidate members, narrowed by each step. Once it is empty, no further steps
          * are requested.
          */
         private Set<UUID> filteredResources;
         /**
          * Positive rules built from NOT_CONTAINS or NOT_EQUALS relationship rules. Their matches
          * are removed from the candidates instead of kept.
          */
         private List<RelationshipRule> reversedRules;

         /**
          * Filter steps in their run order: relationship (level 1) comes before regular (level 2).
          */
         private enum FilterStep {
            none(0), relationship(1), regular(2);
            public final int level;

            private FilterStep(int level) {
               this.level = level;
            }

            /**
             * Returns the step one level above prev, or null after regular or when prev is null.
             * Once a rule group has passed regular, every later call returns null.
             */
            static FilterStep nextStep(FilterStep prev) {

               if (prev == null) {
                  return null;
               }

               for (FilterStep filterStep : FilterStep.values()) {

                  if (filterStep.level == (prev.level + 1)) {
                     return filterStep;
                  }
               }

               return null;
            }
         }

         private FilterStep filterStep = FilterStep.none;

         public GroupRuleFilters(int id, UUID groupUUID, RuleGroup ruleGroup) {
            this.id = id;
            this.groupUUID = groupUUID;
            this.ruleGroup = ruleGroup;

            if (logger.isInfoEnabled()) {
               logger.info("Retrieving resources by " + (ruleGroup.resolvedResourceKndKey == null
                     ? "all resource kinds" : ruleGroup.resolvedResourceKndKey.toString()));
            }

            // A null resource kind key is logged as all resource kinds.
            filteredResources = getAllResourcesByKind(ruleGroup.resolvedResourceKndKey);
            constructFilters();
            filterStep = FilterStep.none;
         }

         private Set<UUID> getAllResourcesByKind(ResourceKindKey resKind) {
            RelationshipCache relCache = AnalyticsEngine.getRelationshipCache();
            return relCache.findResourcesByResKind(resKind);
         }

         /**
          * Splits the rules into relationship filters and regular filters (metric/property and
          * name). A negated relationship rule is stored in its positive form, and its matches are
          * later subtracted.
          */
         private void constructFilters() {
            logger.info("Constructing rule filters");
            Collection<Rule> rules = ruleGroup.getRules();

            if (CollectionUtils.isEmpty(rules)) {
               return;
            }

            // Negated relationship rules are converted into reversed positive rules

            for (Rule rule : rules) {

               if (rule instanceof RelationshipRule) {
                  RelationshipRule relRule = (RelationshipRule) rule;
                  // The name condition of a relationship rule is cast to StringCondition without a
                  // check. Only the two negated operators are rewritten; any other operator keeps
                  // the rule as it is.
                  StringCondition.Operator operator = ((StringCondition) relRule.resNameCondition).operator;
                  StringCondition stringCondition = null;

                  switch (operator) {
                  case NOT_CONTAINS:
                     stringCondition = new StringCondition(((StringCondition) relRule.resNameCondition).value,
                           StringCondition.Operator.CONTAINS);
                     break;

                  case NOT_EQUALS:
                     stringCondition = new StringCondition(((StringCondition) relRule.resNameCondition).value,
                           StringCondition.Operator.EQUALS);
                     break;

                  default:
                     break;
                  }

                  if (stringCondition != null) {
                     relRule = new RelationshipRule(relRule.relType, stringCondition, relRule.tsId);

                     // A rule group holding both a rule and its negation, such as a CONTAINS x
                     // child rule next to a NOT_CONTAINS x child rule, can match nothing. The
                     // candidates are cleared and no filters are built, so getRuleFilters returns
                     // null from then on.
                     if (rules.contains(relRule)) {
                        // group rejects any resources by this rule.
                        filteredResources.clear();
                        return;
                     }

                     if (reversedRules == null) {
                        reversedRules = new ArrayList<RelationshipRule>();
                     }

                     reversedRules.add(relRule);
                  }

                  if (relationshipFilters == null) {
                     relationshipFilters = new ArrayList<ResourceFilter>();
                  }

                  // The filter is built from the rewritten positive rule, so the Analytics side is
                  // asked for the matches of the positive condition.
                  relationshipFilters.add(new RelationshipFilter(relRule));
               }
               else {
                  // Throws for any rule that is not a metric/property or name rule. The exception
                  // ends the whole resolve, not just this group.
                  ResourceFilter filter = getResourceFilter(rule);

                  if (regularFilters == null) {
                     regularFilters = new LinkedList<ResourceFilter>();
                  }

                  regularFilters.add(filter);
               }
            }
         }

         private Set<UUID> getResult() {
            return filteredResources;
         }

         private static ResourceFilter getResourceFilter(Rule rule) {

            if (rule instanceof MetricPropertyRule) {
               return new ResourceMetricPropertyFilter((MetricPropertyRule) rule);
            }
            else if (rule instanceof ResourceNameRule) {
               return new ResourceNameFilter((ResourceNameRule) rule);
            }

            String errMsg = "Unrecognized rule was detected " + rule.toString();
            logger.error(errMsg);
            throw new IllegalArgumentException(errMsg);
         }

         /**
          * Returns the filter request for the next step with work, advancing filterStep as it
          * goes. It returns null once the candidates are empty, or once both steps are used up.
          * The group's own UUID is removed from the candidates first, so a group never becomes its
          * own member.
          */
         public ResourseFiltrate.ResourceFilters getRuleFilters(Set<UUID> resUuidsToPerform) {
            if (CollectionUtils.isEmpty(filteredResources)) {
               return null;
            }

            // It probably contains group resource that now its members are being resolved
            filteredResources.remove(groupUUID);

            while ((filterStep = FilterStep.nextStep(filterStep)) != null) {

               switch (filterStep) {

               // The regular step sends the current candidates and asks for them to be narrowed.
               // The candidates are also added to the round's shared UUID set.
               case regular:

                  if (regularFilters != null) {
                     resUuidsToPerform.addAll(filteredResources);
                     return new ResourseFiltrate.ResourceFilters(id, regularFilters, filteredResources);
                  }

                  break;

               // The relationship step adds every known resource of every kind to the shared set,
               // because relationship matches can lie outside the candidates. This happens even
               // when the rule group has no relationship filters. In that case the loop goes
               // straight on to the regular step in the same call.
               case relationship:
                  resUuidsToPerform.addAll(getAllResourcesByKind(null));

                  if (!CollectionUtils.isEmpty(relationshipFilters)) {
                     return new ResourseFiltrate.RelationshipFilters(id, relationshipFilters);
                  }

                  break;
               default:
                  break;

               }
            }

            return null;
         }

         /**
          * Finds the relatives of the given resources along the rule's relationship type. A rule
          * without a traversal spec id is answered from the relationship cache; otherwise the spec
          * is looked up through ObjectAuthorization. A missing ObjectAuthorization or an unknown
          * spec id throws. Each path's time is logged through PlatformTracer.
          */
         @SuppressWarnings("unused")
         private Set<UUID> getRelatives(RelationshipRule relRule, Collection<UUID> filteredResources) throws Exception {
            assert relRule != null;
            String tsId = relRule.tsId;

            if (tsId == null) {
               PlatformTracer tracer = new PlatformTracer("Retrieving relatives through Analytics cache");
               Set<UUID> result = getRelativesByRelationshipCache(relRule, filteredResources);
               logger.info(tracer.end().toString());
               return result;
            }

            // Try retrieve through traversal spec
            ObjectAuthorization objAuth = AuthorizationUtils.getSpringInstance().getObjectAuthorization();

            if (objAuth == null) {
               String errMsg = "Failed to get ObjectAuthorization";
               logger.error("Failed to get ObjectAuthorization");
               throw new Exception("Failed to get ObjectAuthorization");
            }

            TraversalSpecType tsType = objAuth.getTraversalSpecTypeByKey(tsId);

            if (tsType == null) {
               String errMsg = "Failed to get traversal spec type by ID = " + tsId;
               logger.info(errMsg);
               throw new Exception(errMsg);
            }

            PlatformTracer tracer = new PlatformTracer("Retrieving relatives through traversal spec");
            Set<UUID> result = getRelativesByTraversalSpec(relRule, filteredResources, objAuth, tsType);
            logger.info(tracer.end().toString());
            return result;
         }

         /**
          * Applies the reply for the step recorded in filterStep. A regular reply replaces the
          * candidates. A relationship reply maps each rule to the resources matching its name
          * condition and narrows the candidates rule by rule.
          */
         private void setFiltersResult(ResourseFiltrate.ResourceFiltersResult result) throws Exception {
            Set<UUID> uuids;

            switch (filterStep) {

            // The returned set becomes the candidate set as it is. The group's own UUID is removed
            // again in case the filter brought it back.
            case regular:
               uuids = result.getResult();
               // It can return null in case of non-found resources
               filteredResources = uuids == null ? new HashSet<UUID>() : uuids;

               // It probably contains group resource that now its members are being resolved
               filteredResources.remove(groupUUID);
               break;
            case relationship:
               assert filteredResources != null;

               // With no candidates left, the relationship reply is ignored.
               if (filteredResources.isEmpty()) {
                  break;
               }

               ResourseFiltrate.RelationshipFiltersResult relResult = (ResourseFiltrate.RelationshipFiltersResult) result;

               Map<RelationshipRule, Collection<UUID>> ruleToHighLevelRelatives = relResult.result;

               for (Map.Entry<RelationshipRule, Collection<UUID>> en : ruleToHighLevelRelatives.entrySet()) {

                  // An earlier rule has already emptied the candidates, so the remaining entries
                  // are skipped.
                  if (filteredResources.isEmpty()) {
                     continue;
                  }

                  RelationshipRule relationshipRule = en.getKey();
                  Collection<UUID> highLevelRelatives = en.getValue();
                  // Matching is done against the positive forms stored by constructFilters,
                  // because the reply is keyed by the rules that were sent.
                  boolean isReversed = reversedRules != null && reversedRules.contains(relationshipRule);

                  // No resource matches this rule's name condition. For a negated rule nothing has
                  // to be removed, so only resources that have this relationship with some
                  // resource are kept. For a positive rule, nothing can qualify under AND, so the
                  // candidates are cleared.
                  if (CollectionUtils.isEmpty(highLevelRelatives)) {

                     if (isReversed) {
                        filterByRelationship(relationshipRule);
                        continue;
                     }
                     else {
                        filteredResources.clear();
                        return;
                     }
                  }

                  // We can get result but it can be empty
                  // in case we should process reversed rules,
                  // if we get empty high level relatives
                  // it means we will include all resources with no relatives

                  Collection<UUID> relativeUuids = getRelatives(relationshipRule, highLevelRelatives);

                  // A positive rule whose matches have no relatives leaves no candidate.
                  if (CollectionUtils.isEmpty(relativeUuids) && !isReversed) {
                     filteredResources.clear();
                     return;
                  }

                  assert CollectionUtils.isEmpty(highLevelRelatives) == false;

                  // A negated rule removes the matching resources and their relatives. For
                  // example, candidates {A,B,C}, matches {D} and relatives {B} give {A,C}.
                  if (isReversed) {
                     filteredResources.removeAll(highLevelRelatives);

                     if (!relativeUuids.isEmpty()) {
                        // removing returned resources
                        filteredResources.removeAll(relativeUuids);
                     }
                     else if (relationshipRule.tsId != null) {
                        // No relatives were returned through the traversal spec:
                        // keep only resources having this relationship at all
                        filterByRelationship(relationshipRule);
                     }
                  }
                  else {
                     // perform intersection
                     filteredResources.retainAll(relativeUuids);
                  }

               }

               break;
            default:
               break;

            }
         }

         /**
          * Keeps only the candidates that are relatives, along this rule's relationship, of some
          * resource of any kind.
          */
         private void filterByRelationship(RelationshipRule relationshipRule)
               throws Exception {
            Set<UUID> allRelatives = getRelatives(relationshipRule, getAllResourcesByKind(null));
            /*
             * Retrieve relatives by the given relationship among all resources
             * and keep only the filtered resources found among them.
             */
            filteredResources.retainAll(allRelatives);
         }

         /**
          * Retrieves relatives through the traversal spec, one resource at a time
          * for small collections and in bulk otherwise.
          * 
          * @param rule
          * @param uuids
          * @param objAuth
          * @param tsType
          */
         private Set<UUID> getRelativesByTraversalSpec(RelationshipRule rule, Collection<UUID> uuids,
               ObjectAuthorization objAuth, TraversalSpecType tsType) throws Exception {

            // Up to 300 UUIDs are queried one at a time, and more are queried in one bulk call.
            // For example, 300 UUIDs make 300 calls, while 301 make a single call.
            if (uuids.size() <= 300) {
               return getRelativesByTraversalSpecByOne(rule, uuids, objAuth, tsType);
            }
            else {
               return getRelativesByTraversalSpecBulk(rule, uuids, objAuth, tsType);
            }
         }

         /**
          * Maps the relationship type to a HierarchyType and fetches every resource's relatives in
          * one call. It returns the union of all the relative lists.
          */
         private Set<UUID> getRelativesByTraversalSpecBulk(RelationshipRule rule, Collection<UUID> uuids,
               ObjectAuthorization objAuth, TraversalSpecType tsType) throws Exception {
            RelationshipRule.RelationshipType relType = rule.relType;
            Map<UUID, Collection<UUID>> relatives;
            Set<UUID> result = new HashSet<UUID>();

            switch (relType) {

            case CHILD:
               relatives = objAuth.getResourceListHierarchy(tsType, uuids, HierarchyType.DIRECT_CHILDREN_ONLY,
                     groupUUID.toString(), false, false, true);
               break;

            case DESCENDANT:
               relatives = objAuth.getResourceListHierarchy(tsType, uuids, HierarchyType.DESCENDANTS_ONLY,
                     groupUUID.toString(), false, false, true);
               break;

            case PARENT:
               relatives = objAuth.getResourceListHierarchy(tsType, uuids, HierarchyType.DIRECT_PARENTS_ONLY,
                     groupUUID.toString(), false, false, true);
               break;

            case ANCESTOR:
               relatives = objAuth.getResourceListHierarchy(tsType, uuids, HierarchyType.ANCESTORS_ONLY,
                     groupUUID.toString(), false, false, true);
               break;

            // Relationship types other than the four handled leave relatives null.
            default:
               relatives = null;
               assert false;
               break;
            }

            for (Collection<UUID> relUuids : relatives.values()) {
               result.addAll(relUuids);
            }

            return result;
         }

         /**
          * Calls getResourceHierarchy once per UUID with the HierarchyType that matches the rule's
          * type. It adds the relatives from every call into one set.
          */
         private Set<UUID> getRelativesByTraversalSpecByOne(RelationshipRule rule, Collection<UUID> uuids,
               ObjectAuthorization objAuth, TraversalSpecType tsType) throws Exception {
            RelationshipRule.RelationshipType relType = rule.relType;
            Map<ResourceProperties, List<UUID>> tsResourceHierarchy = null;
            Set<UUID> result = new HashSet<UUID>(uuids.size());

            for (UUID uuid : uuids) {

               switch (relType) {

               case CHILD:
                  tsResourceHierarchy = objAuth.getResourceHierarchy(tsType, uuid.toString(),
                        groupUUID.toString(), HierarchyType.DIRECT_CHILDREN_ONLY, false, false, true);
                  break;

               case DESCENDANT:
                  tsResourceHierarchy = objAuth.getResourceHierarchy(tsType, uuid.toString(),
                        groupUUID.toString(), HierarchyType.DESCENDANTS_ONLY, false, false, true);
                  break;

               case PARENT:
                  tsResourceHierarchy = objAuth.getResourceHierarchy(tsType, uuid.toString(),
                        groupUUID.toString(), HierarchyType.DIRECT_PARENTS_ONLY, false, false, true);

                  break;

               case ANCESTOR:
                  tsResourceHierarchy = objAuth.getResourceHierarchy(tsType, uuid.toString(),
                        groupUUID.toString(), HierarchyType.ANCESTORS_ONLY, false, false, true);
                  break;

               default:
                  assert false;
                  break;
               }

               // A null hierarchy adds nothing for that UUID.
               if (tsResourceHierarchy != null) {

                  for (Collection<UUID> relationUuids : tsResourceHierarchy.values()) {
                     result.addAll(relationUuids);
                  }
               }
            }

            return result;
         }

         /**
          * Looks up each resource's relatives in the in-memory relationship cache. The boolean
          * argument is true for parent and ancestor, and the depth is 1 for the direct kinds and
          * null for the transitive ones. Any other relationship type adds nothing.
          */
         private Set<UUID> getRelativesByRelationshipCache(RelationshipRule rule,
               Collection<UUID> filteredUuids) {
            Set<UUID> result = new HashSet<UUID>();
            RelationshipCache relCache = AnalyticsEngine.getRelationshipCache();

            for (UUID uuid : filteredUuids) {

               switch (rule.relType) {

               case CHILD:
                  result.addAll(relCache.findResourceRelatives(uuid, null, groupUUID, false, 1));
                  break;

               case DESCENDANT:
                  result.addAll(relCache.findResourceRelatives(uuid, null, groupUUID, false, null));
                  break;

               case PARENT:

                  result.addAll(relCache.findResourceRelatives(uuid, null, groupUUID, true, 1));
                  break;

               case ANCESTOR:
                  result.addAll(relCache.findResourceRelatives(uuid, null, groupUUID, true, null));
                  break;

               default:
                  break;
               }
            }

            return result;
         }

      }
   }
}
