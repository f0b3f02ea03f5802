/*
 * A filter group for alert queries that can only be made through builder(). The builder gathers
 * filters and an operator, and build copies them into a new group.
 */
package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

public class AlertFilterGroup extends FilterGroup {

    private static final long serialVersionUID = 1L;

    private AlertFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static AlertFilterGroupBuilder builder() {
        return new AlertFilterGroupBuilder();
    }

    public static class AlertFilterGroupBuilder extends Builder<AlertFilterGroupBuilder> {

        /**
         * Copies the collected list, so filters added to the builder after build leave this group
         * unchanged.
         */
        public AlertFilterGroup build() {
            return new AlertFilterGroup(operator, new ArrayList<IFilter>(filters));
        }
    }
}
