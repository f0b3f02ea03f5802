/*
 * Sorts recommendations by a list of sort criteria. Each criterion's field is read from the
 * recommendation or from its recommended action, and the two values are compared with
 * SymptomDefinitionComparator.compareValues. The first criterion that tells two recommendations
 * apart decides the order, and an empty criteria list makes all recommendations equal.
 */
package com.vmware.vcops.platform.api.model.common.comparator;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.recommendation.Recommendation;
import com.vmware.vcops.platform.api.model.recommendation.RecommendationField;
import com.vmware.vcops.platform.api.model.recommendation.RecommendedAction;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Orders recommendations by the sort criteria in turn, each ascending: a later criterion only
 * decides between recommendations equal by the earlier ones. Texts compare without case; a
 * missing value, or a field of a missing action, comes first.
 */
public class RecommendationComparator implements Comparator<Recommendation>, Serializable {

    private static final long serialVersionUID = -8868390911203551072L;

    private final List<SortCriteria> sortCriterias;

    public RecommendationComparator(List<SortCriteria> sortCriterias) {
        this.sortCriterias = sortCriterias;
    }

    @Override
    public int compare(Recommendation r1, Recommendation r2) {
        for (SortCriteria criteria : sortCriterias) {
            // Each criterion must hold a RecommendationField; any other field type makes this cast
            // throw ClassCastException.
            RecommendationField field = (RecommendationField) criteria.getField();
            int c = SymptomDefinitionComparator.compareValues(getValue(r1, field), getValue(r2, field));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static Comparable<?> getValue(Recommendation r, RecommendationField field) {
        // The action is read once before the switch so that each action-based field can fall back
        // to null when the recommendation has no action.
        RecommendedAction ra = r.getAction();
        switch (field) {
        case id:
            return r.getRecommendationId();
        case description:
            return r.getDescription();
        case userDefined:
            return r.isUserDefined();
        case adapterSourceName:
            return r.getAdapterSourceName();
        case solutionSourceName:
            return r.getSolutionSourceName();
        case targetResourceKind:
            return ra == null ? null : ra.getTargetResourceKind();
        case targetAdapter:
            return ra == null ? null : ra.getTargetAdapterKey();
        case actionAdapter:
            return ra == null ? null : ra.getActionAdapterKey();
        case methodName:
            // methodName sorts by the action's localized method name, while actionKey sorts by its
            // raw method name.
            return ra == null ? null : ra.getLocalizedMethodName();
        case actionKey:
            return ra == null ? null : ra.getMethodName();
        // Any other field yields null on both sides, so compareValues returns 0 and the next
        // criterion decides.
        default:
            return null;
        }
    }
}
