/*
 * A filter group for alert definition queries that can only be made through builder(). The builder
 * gathers IFilter members and an AND or OR operator, and build copies them into a new group that
 * AlertDefQuerySpec carries.
 */
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

import java.util.ArrayList;
import java.util.List;

public class AlertDefFilterGroup extends FilterGroup {

    private static final long serialVersionUID = 1L;

    private AlertDefFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static AlertDefFilterGroupBuilder builder() {
        return new AlertDefFilterGroupBuilder();
    }

    public static class AlertDefFilterGroupBuilder extends Builder<AlertDefFilterGroupBuilder> {

        /**
         * Copies the list, so the builder can keep collecting without altering groups already
         * built.
         */
        public AlertDefFilterGroup build() {
            return new AlertDefFilterGroup(operator, new ArrayList<IFilter>(filters));
        }
    }
}
