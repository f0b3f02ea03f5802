/*
 * Builds a recommendation query around a single filter group, either directly or through a small
 * builder.
 */
package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.model.alarm.query.QuerySpec;

/**
 * A query of recommendations: the filters they must pass, their order and the page wanted.
 */
public class RecommendationQuerySpec extends QuerySpec<RecommendationFilterGroup> {

    private static final long serialVersionUID = 1L;

    public RecommendationQuerySpec(RecommendationFilterGroup filterGroup) {
        super(filterGroup);
    }

    public static RecommendationQuerySpecBuilder builder() {
        return new RecommendationQuerySpecBuilder();
    }

    public static class RecommendationQuerySpecBuilder {
        /**
         * This stays null until setFilter is called, and build() passes it to QuerySpec as it
         * stands.
         */
        private RecommendationFilterGroup filterGroup;

        /**
         * Returns this so calls can be chained, as in builder().setFilter(group).build().
         */
        public RecommendationQuerySpecBuilder setFilter(RecommendationFilterGroup filterGroup) {
            this.filterGroup = filterGroup;
            return this;
        }

        public RecommendationQuerySpec build() {
            return new RecommendationQuerySpec(filterGroup);
        }
    }
}
