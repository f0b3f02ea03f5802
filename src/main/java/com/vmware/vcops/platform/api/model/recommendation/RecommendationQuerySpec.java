package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A query of recommendations: the filters they must pass, their order and the page wanted.
 */
public class RecommendationQuerySpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RecommendationFilterGroup filterGroup;
    private final List<SortCriteria> sortCriterias = new ArrayList<SortCriteria>();
    private int from = -1;
    private int count = -1;

    public RecommendationQuerySpec(RecommendationFilterGroup filterGroup) {
        this.filterGroup = filterGroup;
    }

    public RecommendationFilterGroup getFilterGroup() {
        return filterGroup;
    }

    public List<SortCriteria> getSortCriterias() {
        return sortCriterias;
    }

    /** The first match to return; negative for all matches. */
    public int getFrom() {
        return from;
    }

    /** How many matches to return from getFrom(); negative for all. */
    public int getCount() {
        return count;
    }

    public static RecommendationQuerySpecBuilder builder() {
        return new RecommendationQuerySpecBuilder();
    }

    public static class RecommendationQuerySpecBuilder {
        private RecommendationFilterGroup filterGroup;

        public RecommendationQuerySpecBuilder setFilter(RecommendationFilterGroup filterGroup) {
            this.filterGroup = filterGroup;
            return this;
        }

        public RecommendationQuerySpec build() {
            return new RecommendationQuerySpec(filterGroup);
        }
    }}
