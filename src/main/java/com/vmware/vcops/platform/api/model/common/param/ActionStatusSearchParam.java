package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * Criteria of an action status search; a null filter does not filter.
 */
public class ActionStatusSearchParam implements Serializable {

    private static final long serialVersionUID = 2140583377316694012L;

    private String jobIdFilter;

    public String getJobIdFilter() {
        return jobIdFilter;
    }

    public void setJobIdFilter(String jobIdFilter) {
        this.jobIdFilter = jobIdFilter;
    }
}
