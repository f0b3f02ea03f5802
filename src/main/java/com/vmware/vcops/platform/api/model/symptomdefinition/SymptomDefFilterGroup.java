/*
 * Gives symptom definition queries their own filter group type, which can be made only through
 * builder(). The builder's build() passes its operator and a copy of its filters to the private
 * constructor.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

import java.util.ArrayList;
import java.util.List;

public class SymptomDefFilterGroup extends FilterGroup {

    private static final long serialVersionUID = 1L;

    private SymptomDefFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static SymptomDefFilterGroupBuilder builder() {
        return new SymptomDefFilterGroupBuilder();
    }

    public static class SymptomDefFilterGroupBuilder extends Builder<SymptomDefFilterGroupBuilder> {

        public SymptomDefFilterGroup build() {
            // Because the list is copied, filters added to the builder later do not change groups
            // it has already built.
            return new SymptomDefFilterGroup(operator, new ArrayList<IFilter>(filters));
        }
    }
}
