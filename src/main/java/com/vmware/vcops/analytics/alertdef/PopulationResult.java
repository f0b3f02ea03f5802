/*
 * Holds the outcome of evaluating one population input over a slice of resources: how many related
 * resources were counted, how many satisfied the symptom check, and the alarms gathered along the
 * way. The add methods let several partial results be summed into one.
 */
package com.vmware.vcops.analytics.alertdef;

import com.galvarex.analytics.dataobject.IProblemSymptomInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PopulationResult implements Serializable {
   private static final long serialVersionUID = 1L;
   private int totalRelatedResourcesInSlice;
   private int satisfiedResources;
   /**
    * May be null when built that way; the getter then hands out an empty list, and
    * addViolatingAlarms creates the list on the first non-empty input. It is package-visible,
    * unlike the two counters.
    */
   List<IProblemSymptomInfo> violatingAlarms;
   
   public PopulationResult(int totalRelatedResourcesInSlice,
         int satisfiedResources, List<IProblemSymptomInfo> violatingAlarms) {
      super();
      this.totalRelatedResourcesInSlice = totalRelatedResourcesInSlice;
      this.satisfiedResources = satisfiedResources;
      this.violatingAlarms = violatingAlarms;
   }

   public int getTotalRelatedResourcesInSlice() {
      return totalRelatedResourcesInSlice;
   }

   public int getSatisfiedResources() {
      return satisfiedResources;
   }

   /**
    * When the field is set, the stored list itself is returned, so callers see later additions.
    */
   public List<IProblemSymptomInfo> getViolatingAlarms() {
      if(violatingAlarms == null){
         return Collections.emptyList();
      }
      return violatingAlarms;
   } 
   
   public void addSatisfiedResources(int satisfiedResources) {
      this.satisfiedResources += satisfiedResources;
   }

   public void addTotalRelatedResourcesInSlice(int totalRelatedResources){
      this.totalRelatedResourcesInSlice += totalRelatedResources;
   }
   
   /**
    * Null or empty input leaves the field as it was.
    */
   public void addViolatingAlarms(List<IProblemSymptomInfo> violatingAlarms) {
      if(violatingAlarms != null && !violatingAlarms.isEmpty()){
         if(this.violatingAlarms == null){
            this.violatingAlarms = new ArrayList<IProblemSymptomInfo>();
         }
         this.violatingAlarms.addAll(violatingAlarms);
      }
   }
}
