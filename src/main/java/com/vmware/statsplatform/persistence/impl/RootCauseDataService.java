package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.rootcause.IRootCauseDataService;
import com.vmware.statsplatform.persistence.rootcause.RootCauseData;
import com.vmware.vcops.platform.common.XDBDocumentID;

/**
 * The root causes of the alerts in a persistence region.
 */
public class RootCauseDataService extends EmbeddedDataService<RootCauseData> implements IRootCauseDataService {

    static final String REGION = "ROOT_CAUSE_REGION";

    public RootCauseDataService() {
        super(REGION);
    }

    @Override
    protected XDBDocumentID resourceOf(RootCauseData row) {
        return row.getResourceID();
    }
}
