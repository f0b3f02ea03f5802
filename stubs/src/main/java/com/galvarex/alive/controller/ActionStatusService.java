/*
 * STAND-IN for the action framework's job status store. Actions (such as the capacity rebalance
 * moves) are run by the virtualization managers through the collectors, which can't be had here,
 * so no action job ever runs and none has a status: statuses are asked for in vain.
 */
package com.galvarex.alive.controller;

import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.action.IActionService;
import com.vmware.vcops.platform.api.model.common.ActionStatusInfo;
import com.vmware.vcops.platform.api.model.common.param.ActionStatusSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusDetailResult;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusResult;

import java.util.Collections;

public class ActionStatusService implements IActionService {

    @Override
    public ActionStatusResult getActionStatuses(ActionStatusSearchParam searchParam) {
        return new ActionStatusResult(Collections.<ActionStatusInfo>emptyList());
    }

    @Override
    public ActionStatusDetailResult getActionStatusDetail(String correlationId) {
        return new ActionStatusDetailResult("No action job " + correlationId + " (no action framework on this node)",
                new PlatformTracer("getActionStatusDetail").end());
    }
}
