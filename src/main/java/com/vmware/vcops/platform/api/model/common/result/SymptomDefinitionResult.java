/*
 * Carries one page of symptom definitions plus a separate total, both filled through setters after
 * construction; the error constructor leaves the list empty and the count at zero.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the symptom definitions that a query matched, and how many matched in all.
 */
public class SymptomDefinitionResult extends PlatformResult {

    private static final long serialVersionUID = 1844950361722907331L;

    /**
     * Starts as an empty list, so the getter never returns null until the setter stores a caller's
     * list, which is held as given, not copied.
     */
    private List<SymptomDefinition> symptomDefinitions = new ArrayList<SymptomDefinition>();

    private int totalCount;

    public SymptomDefinitionResult() {
    }

    public SymptomDefinitionResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<SymptomDefinition> getSymptomDefinitionArrayList() {
        return symptomDefinitions;
    }

    public void setSymptomDefinitions(List<SymptomDefinition> symptomDefinitions) {
        this.symptomDefinitions = symptomDefinitions;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
