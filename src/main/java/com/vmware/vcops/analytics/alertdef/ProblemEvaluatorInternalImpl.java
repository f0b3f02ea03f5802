/*
 * For each population input, intersects its related resources with the given resource ids. It then
 * evaluates the input's symptom correlation on each resource in that slice, using this member's
 * primary resource caches. The counts and the collected alarms are stored under the input's
 * identifier.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AlertPlanEvaluator;
import com.galvarex.analytics.dataobject.IProblemSymptomInfo;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.dataobject.SymptomSetEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.geode.cache.Region;
import org.apache.log4j.Logger;

public class ProblemEvaluatorInternalImpl implements ProblemEvaluatorInternal {
   private static final Logger logger = Logger.getLogger(ProblemEvaluatorInternalImpl.class);
   
   @Override
   public PopulationResultMap getPopulationResult(Collection<Integer> resourceIds,  List<PopulationInput> populationInputList){

      PopulationResultMap popResultMap = new PopulationResultMap();
      // If two inputs share an identifier, the later result replaces the earlier one.
      for(PopulationInput input : populationInputList){
         PopulationResult popResult = getPopulationInputResult(input, resourceIds);
         popResultMap.addToPopulationResultMap(input.getIdentifier(), popResult);
      }
      return popResultMap;
   }
   
   
   private PopulationResult getPopulationInputResult(PopulationInput input,  Collection<Integer> resourceIds){
      int satisfiedResCount = 0;
      Set<Integer> popInpResources = getRelatedResourcesInSlice(input, resourceIds); 
      // An empty slice gives zero counts and null alarms, which the getter turns into an empty
      // list.
      if (popInpResources.isEmpty()){
         return new PopulationResult(0 , 0, null);
      }
      
      int totalResourcesInSlice = popInpResources.size();
      List<IProblemSymptomInfo> alrms = new ArrayList<IProblemSymptomInfo>();
      
      Region<Integer/*ResId*/, ResourceCache>  localResourceCaches = AnalyticsMain.analytics.getGemfireCommunicator().getLocalPrimaryResourceCaches();
      for(Integer popInpRes : popInpResources){
         // Region.get gives null for a resource with no entry in this member's primary data, and
         // correlateRes receives it as is.
         ResourceCache localRC = localResourceCaches.get(popInpRes);
         // The same alrms list is passed for every resource, so whatever correlateRes adds
         // collects into one list for the result.
         AlertPlanEvaluator.EvalEnum satisfied = new SymptomSetEvaluator().correlateRes(popInpRes, input.getSymptomOp() , input.getCorrInfo().getSymptomRefs(), 
                     input.getCorrInfo().getInstanceCorrelation(), alrms , localRC);   
         
         // Undecided resources leave the total, so they count against neither side. Example: a
         // slice of 5 with 3 TRUE, 1 NOT_DECIDED and 1 other gives total 4 and satisfied 3.
         if(satisfied == AlertPlanEvaluator.EvalEnum.TRUE){
            ++satisfiedResCount;
         }else if (satisfied ==  AlertPlanEvaluator.EvalEnum.NOT_DECIDED){
            --totalResourcesInSlice;
         }
      }
      PopulationResult popResult = new PopulationResult(totalResourcesInSlice, satisfiedResCount, alrms);
      return popResult;
   }
   
   private Set<Integer> getRelatedResourcesInSlice(PopulationInput input , Collection<Integer> resourceIds){
      Set<Integer> popInpResources = new HashSet<Integer>();
      // Cost is one contains call per related resource, so a List passed as resourceIds makes this
      // quadratic.
      for (Integer res : input.getRelatedResources()){
         if(resourceIds.contains(res)){
            popInpResources.add(res);
         }
      }
      return popInpResources;
   }
}
