package com.vmware.vcops.platform.api.model.common.comparator;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefField;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Orders symptom definitions by the sort criteria in turn, each ascending: a later criterion only
 * decides between definitions equal by the earlier ones. Texts compare without case and a
 * missing value comes first; a field that is not a plain value of the definition does not order.
 */
public class SymptomDefinitionComparator implements Comparator<SymptomDefinition>, Serializable {

    private static final long serialVersionUID = 2941385608421350667L;

    private final List<SortCriteria> sortCriterias;

    public SymptomDefinitionComparator(List<SortCriteria> sortCriterias) {
        this.sortCriterias = sortCriterias;
    }

    @Override
    public int compare(SymptomDefinition sd1, SymptomDefinition sd2) {
        for (SortCriteria criteria : sortCriterias) {
            SymptomDefField field = (SymptomDefField) criteria.getField();
            int c = compareValues(getValue(sd1, field), getValue(sd2, field));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static Comparable<?> getValue(SymptomDefinition sd, SymptomDefField field) {
        switch (field) {
        case id:
            return sd.getId();
        case name:
            return sd.getName();
        case adapterKind:
            return sd.getAdapterKind();
        case adapterKindName:
            return sd.getAdapterKindName();
        case resourceKind:
            return sd.getResourceKind();
        case resourceKindName:
            return sd.getResourceKindName();
        case adapterSource:
            return sd.getAdapterSource();
        case adapterSourceName:
            return sd.getAdapterSourceName();
        case solutionSourceName:
            return sd.getSolutionSourceName();
        case userDefined:
            return sd.isUserDefined();
        case isBadgeSymptom:
            return sd.isBadgeSymptom();
        default:
            return null;
        }
    }

    /**
     * Nulls first, texts without case, other values in their natural order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Comparable v1, Comparable v2) {
        if (v1 == null || v2 == null) {
            return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
        }
        if (v1 instanceof String && v2 instanceof String) {
            return ((String) v1).compareToIgnoreCase((String) v2);
        }
        return v1.compareTo(v2);
    }
}
