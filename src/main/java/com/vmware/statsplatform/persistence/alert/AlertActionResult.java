package com.vmware.statsplatform.persistence.alert;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of an action on alerts (cancel, suspend, take or release ownership): the alerts it
 * changed and the errors of those it could not.
 */
public class AlertActionResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final List<AlertData> alertDatas = new ArrayList<AlertData>();

    public void addAlertDatas(List<AlertData> changed) {
        alertDatas.addAll(changed);
    }

    public List<AlertData> getAlertDatas() {
        return alertDatas;
    }

    public void addErrorMessage(LocalizedMsg message) {
        addError(new PlatformError(message));
    }
}
