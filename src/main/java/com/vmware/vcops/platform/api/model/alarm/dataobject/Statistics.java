package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;

/** How many of the resources a symptom set was evaluated on satisfied it. */
public class Statistics implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int totalResources;
    private final int satisfiedResources;

    public Statistics(int totalResources, int satisfiedResources) {
        this.totalResources = totalResources;
        this.satisfiedResources = satisfiedResources;
    }

    @Override
    public String toString() {
        return satisfiedResources + "/" + totalResources;
    }
}
