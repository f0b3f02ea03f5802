package com.vmware.vcops.platform.api.model.common.comparator;

import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefField;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Orders alert definitions by the sort criteria in turn, each ascending: a later criterion only
 * decides between definitions equal by the earlier ones. Texts compare without case and a
 * missing value comes first; a field that is not a single value (impact, symptom ...) does not
 * order.
 */
public class AlertDefinitionComparator implements Comparator<AlertDefinition>, Serializable {

    private static final long serialVersionUID = -6003617385413102473L;

    private final List<SortCriteria> sortCriterias;

    public AlertDefinitionComparator(List<SortCriteria> sortCriterias) {
        this.sortCriterias = sortCriterias;
    }

    @Override
    public int compare(AlertDefinition ad1, AlertDefinition ad2) {
        for (SortCriteria criteria : sortCriterias) {
            AlertDefField field = (AlertDefField) criteria.getField();
            int c = SymptomDefinitionComparator.compareValues(getValue(ad1, field), getValue(ad2, field));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static Comparable<?> getValue(AlertDefinition ad, AlertDefField field) {
        switch (field) {
        case id:
            return ad.getId();
        case name:
            return ad.getName();
        case description:
            return ad.getDescription();
        case adapterKind:
            return ad.getAdapterKind();
        case adapterKindName:
            return ad.getAdapterKindName();
        case resourceKind:
            return ad.getResourceKind();
        case resourceKindName:
            return ad.getResourceKindName();
        case adapterSource:
            return ad.getAdapterSource();
        case adapterSourceName:
            return ad.getAdapterSourceName();
        case solutionSourceName:
            return ad.getSolutionSourceName();
        case alert_type:
            return ad.getAlertType();
        case alert_subType:
            return ad.getAlertSubType();
        case userDefined:
            return ad.isUserDefined();
        default:
            return null;
        }
    }
}
