package com.vmware.vcops.platform.api.model.alarm.query;

/**
 * A query of alarms: the filters they must pass, their order and the page wanted.
 */
public class AlarmQuerySpec extends QuerySpec<AlarmFilterGroup> {

    private static final long serialVersionUID = 1L;

    public AlarmQuerySpec(AlarmFilterGroup filterGroup) {
        super(filterGroup);
    }

    public static AlarmQuerySpecBuilder builder() {
        return new AlarmQuerySpecBuilder();
    }

    public static class AlarmQuerySpecBuilder {
        private AlarmFilterGroup filterGroup;

        public AlarmQuerySpecBuilder setFilter(AlarmFilterGroup filterGroup) {
            this.filterGroup = filterGroup;
            return this;
        }

        public AlarmQuerySpec build() {
            return new AlarmQuerySpec(filterGroup);
        }
    }
}
