package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * A query of alerts: the filters they must pass, their order and the page wanted.
 */
public class AlertQuerySpec extends QuerySpec<AlertFilterGroup> {

    private static final long serialVersionUID = 1L;

    public AlertQuerySpec(AlertFilterGroup filterGroup) {
        super(filterGroup);
    }
}
