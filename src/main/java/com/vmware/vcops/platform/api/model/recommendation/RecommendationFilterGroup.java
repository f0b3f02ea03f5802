/*
 * A filter group for recommendation queries. Its constructor is private, so it can only be made
 * through the builder, which takes the compound operator and filters from FilterGroup's Builder.
 */
package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.model.alarm.query.FilterGroup;
import com.vmware.vcops.platform.api.model.alarm.query.IFilter;

import java.util.ArrayList;
import java.util.List;

public class RecommendationFilterGroup extends FilterGroup {

    private static final long serialVersionUID = 1L;

    private RecommendationFilterGroup(CompoundOperator operator, List<IFilter> filters) {
        super(operator, filters);
    }

    public static RecommendationFilterGroupBuilder builder() {
        return new RecommendationFilterGroupBuilder();
    }

    public static class RecommendationFilterGroupBuilder extends Builder<RecommendationFilterGroupBuilder> {

        public RecommendationFilterGroup build() {
            // The builder's filter list is copied, so filters added to the builder after build()
            // do not reach the group that was returned.
            return new RecommendationFilterGroup(operator, new ArrayList<IFilter>(filters));
        }
    }
}
