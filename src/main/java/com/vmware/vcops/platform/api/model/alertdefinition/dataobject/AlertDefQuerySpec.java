package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.alarm.query.QuerySpec;

/**
 * A query of alert definitions: the filters they must pass, their order and the page wanted, and whether deleted ones count.
 */
public class AlertDefQuerySpec extends QuerySpec<AlertDefFilterGroup> {

    private static final long serialVersionUID = 1L;

    private boolean queryDeleted;

    public AlertDefQuerySpec(AlertDefFilterGroup filterGroup) {
        super(filterGroup);
    }

    public boolean isQueryDeleted() {
        return queryDeleted;
    }

    public void setQueryDeleted(boolean queryDeleted) {
        this.queryDeleted = queryDeleted;
    }
}
