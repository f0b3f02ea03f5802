package com.vmware.vcops.platform.api.model.common.param;

import java.io.Serializable;

/**
 * What started an action: whether it was automated, and the type, id and name of its source
 * (e.g. a schedule).
 */
public class TriggeringSourceParam implements Serializable {

    private static final long serialVersionUID = 6684402751361059934L;

    public final boolean isAutomated;

    public final String sourceType;

    public final String sourceId;

    public final String sourceName;

    public TriggeringSourceParam(boolean isAutomated, String sourceType, String sourceId, String sourceName) {
        this.isAutomated = isAutomated;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.sourceName = sourceName;
    }
}
