/*
 * Carries one page of alert definitions and the total match count back from a query. It can also
 * carry an error message and tracer, passed through the superclass constructor.
 */
package com.vmware.vcops.platform.api.model.alertdefinition;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;

import java.util.ArrayList;

/** The alert definitions a query returns (one page of them) and how many matched in all. */
public class AlertDefinitionResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so both constructors yield a non-null, empty page until
     * setAlertDefinition replaces it.
     */
    private ArrayList<AlertDefinition> alertDefinitions = new ArrayList<AlertDefinition>();
    /**
     * Counts matches across all pages and stays 0 until setTotalCount. It can exceed the list size
     * when only one page is returned.
     */
    private int totalCount;

    public AlertDefinitionResult() {
    }

    public AlertDefinitionResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ArrayList<AlertDefinition> getAlertDefinitionArrayList() {
        return alertDefinitions;
    }

    public void setAlertDefinition(ArrayList<AlertDefinition> alertDefinitions) {
        this.alertDefinitions = alertDefinitions;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
