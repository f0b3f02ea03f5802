package com.vmware.vcops.platform.api.model.action;

import com.vmware.vcops.platform.api.model.common.param.ActionStatusSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusDetailResult;
import com.vmware.vcops.platform.api.model.common.result.ActionStatusResult;

/** The status of the actions run through the action framework. */
public interface IActionService {

    ActionStatusResult getActionStatuses(ActionStatusSearchParam searchParam);

    ActionStatusDetailResult getActionStatusDetail(String correlationId);
}
