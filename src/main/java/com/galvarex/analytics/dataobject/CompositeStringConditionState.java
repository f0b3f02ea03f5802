/*
 * Holds the latest string evaluation of one composite-symptom leaf condition: the observed value,
 * whether it violated the leaf's string comparison, and the resulting event subclass.
 */
package com.galvarex.analytics.dataobject;

import com.vmware.vcops.analytics.symptomdef.EvaluationPlanLeaf;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Condition;
import com.vmware.vcops.platform.api.model.symptomdefinition.StringCondition;

import java.io.Serializable;

public class CompositeStringConditionState implements CompositeConditionState, Serializable
{
   private static final long serialVersionUID = -1L;
   private EvaluationPlanLeaf evaluationPlanLeaf;
   /**
    * Is -1 while the leaf is not in violation; getViolationEventSubClass reports null in that
    * case.
    */
   private int eventSubClass = -1;
   private boolean inViolation = false;
   private String value;
   
   public CompositeStringConditionState(EvaluationPlanLeaf evaluationPlanLeaf)
   {
      this.evaluationPlanLeaf = evaluationPlanLeaf;
   }

    /**
     * Each call overwrites all three fields from the current observation, so the state reflects
     * only the latest value, and timestamp is not used. A null subclass from ViolationChecker
     * means no violation.
     */
    public void checkViolationState(long timestamp, String observedValue)
   {
	   Condition condition = evaluationPlanLeaf.getConditionInfo().getCondition();
       assert condition instanceof StringCondition;
       StringCondition scondition = (StringCondition) condition;
       Integer subClass = ViolationChecker.checkForStringViolation(observedValue, condition.getOperator(), scondition.getStringValue());
       if (subClass != null)
       {
         this.eventSubClass = subClass.intValue();
         this.inViolation = true;
       }
       else
       {
         this.eventSubClass = -1;
         this.inViolation = false;
       }
       this.value = observedValue;
   }
   
   public EvaluationPlanLeaf getEvaluationPlanLeaf()
   {
      return evaluationPlanLeaf;
   }
   
   public SymptomConditionInfo getConditionInfo()
   {
      return evaluationPlanLeaf.getConditionInfo();
   }
   
   public boolean isInViolation()
   {
      return inViolation;
   }

   public String getValue()
   {
      return value;
   }
   
   /**
    * Returns null rather than -1 when the leaf is not in violation.
    */
   public Integer getViolationEventSubClass()
   {
      if (this.inViolation)
         return this.eventSubClass;
      return null;
   }
}
