/*
 * A filter group for alarm queries that can only be made through builder(). The builder gathers
 * filters and an operator, and build copies them into a new group.
 */
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

public class AlarmFilterGroup extends FilterGroup {

    private static final long serialVersionUID = 1L;

    private AlarmFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static AlarmFilterGroupBuilder builder() {
        return new AlarmFilterGroupBuilder();
    }

    public static class AlarmFilterGroupBuilder extends Builder<AlarmFilterGroupBuilder> {

        /**
         * Copies the collected list, so filters added to the builder after build leave this group
         * unchanged.
         */
        public AlarmFilterGroup build() {
            return new AlarmFilterGroup(operator, new ArrayList<IFilter>(filters));
        }
    }
}
