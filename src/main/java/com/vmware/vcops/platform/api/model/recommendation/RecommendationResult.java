/*
 * Carries one page of recommendations and the total number that matched, or, through the second
 * constructor, an error message and tracer.
 */
package com.vmware.vcops.platform.api.model.recommendation;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;

/** The recommendations a query returns (one page of them) and how many matched in all. */
public class RecommendationResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so the getter returns an empty page rather than null unless
     * setRecommendations is given null.
     */
    private ArrayList<Recommendation> recommendations = new ArrayList<Recommendation>();
    /**
     * Stays 0 until setTotalCount is called. It can exceed the list size: 120 matches shown 20 per
     * page give 20 items here and a total of 120.
     */
    private int totalCount;

    public RecommendationResult() {
    }

    public RecommendationResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ArrayList<Recommendation> getRecommendationArrayList() {
        return recommendations;
    }

    public void setRecommendations(ArrayList<Recommendation> recommendations) {
        this.recommendations = recommendations;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
