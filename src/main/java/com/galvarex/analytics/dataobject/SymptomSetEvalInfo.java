/*
 * Holds the outcome of evaluating a symptom set: the evaluation result, its statistics, and the
 * alarms that violated. The alarm list is created on the first non-empty add and only grows by
 * appending. getViolatingAlarms returns an immutable empty list until then and the live list
 * afterwards, so callers holding it see later additions.
 */
package com.galvarex.analytics.dataobject;

import com.vmware.vcops.platform.api.model.alarm.dataobject.Statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SymptomSetEvalInfo implements Serializable {

    private static final long serialVersionUID = -3895026028608541197L;

    private List<IProblemSymptomInfo> violatingAlarms;
    private AlertPlanEvaluator.EvalEnum evalResult;
    private Statistics statistics;

    /**
     * A null or empty list is ignored, so an evaluation with no violating alarms never allocates a
     * list.
     */
    public void addViolatingAlarms(final List<IProblemSymptomInfo> alarms) {
        if (alarms == null || alarms.isEmpty()) {
            return;
        }
        if (violatingAlarms == null) {
            violatingAlarms = new ArrayList<IProblemSymptomInfo>();
        }
        violatingAlarms.addAll(alarms);
    }

    public void setStatistics(final Statistics stats) {
        this.statistics = stats;
    }

    public List<IProblemSymptomInfo> getViolatingAlarms() {
        if (violatingAlarms == null) {
            return Collections.emptyList();
        }
        return violatingAlarms;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public AlertPlanEvaluator.EvalEnum getEvalResult() {
        return evalResult;
    }

    public void setEvalResult(final AlertPlanEvaluator.EvalEnum evalResult) {
        this.evalResult = evalResult;
    }

}
