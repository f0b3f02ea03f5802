/*
 * Collects population results keyed by each population input's integer identifier; putting the
 * same key again replaces the earlier result.
 */
package com.vmware.vcops.analytics.alertdef;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PopulationResultMap implements Serializable {
   private static final long serialVersionUID = 1L;
   private Map<Integer, PopulationResult> populationResults;
   
   public PopulationResultMap(){
      populationResults = new HashMap<Integer, PopulationResult>();
   }

   public Map<Integer, PopulationResult> getPopulationResults() {
      return populationResults;
   }

   public void addToPopulationResultMap(int iden, PopulationResult res){
      populationResults.put(iden,res);
   }
}
