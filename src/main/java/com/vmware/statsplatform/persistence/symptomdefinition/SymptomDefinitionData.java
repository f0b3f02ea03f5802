package com.vmware.statsplatform.persistence.symptomdefinition;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.statsplatform.persistence.metadata.describe.ResourceKindNames;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.ConditionTypeEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.DefinitionStatusEnum;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.util.Collections;
import java.util.Map;

/**
 * A symptom definition as kept in global persistence: the definition with the metric, condition
 * type, operator and severity it is evaluated by, its evaluation cycles and its lifecycle. Its id
 * ("SymptomDefinition-...") is its unique key.
 */
public class SymptomDefinitionData extends SymptomDefinition implements IGlobalSerializable {

    private static final long serialVersionUID = 1L;

    private final Integer nameKey;
    private final MetricKey metricKey;
    private final boolean instanced;
    private final ConditionTypeEnum type;
    private final Integer operator;
    private final EventConstants.AlertCriticalityEnum severity;
    private final int waitCycle;
    private final int cancelCycle;
    private final boolean disableInBasePolicy;
    private final boolean modifiedByUser;
    private final DefinitionStatusEnum status;
    private final long deletionTimeUtc;

    public SymptomDefinitionData(SymptomDefinition definition, Integer nameKey, MetricKey metricKey, boolean instanced,
            ConditionTypeEnum type, Integer operator, EventConstants.AlertCriticalityEnum severity, int waitCycle,
            int cancelCycle, boolean disableInBasePolicy, boolean modifiedByUser, DefinitionStatusEnum status,
            long deletionTimeUtc) {
        super(definition.getId(), definition.getName(), definition.getAdapterKind(), definition.getResourceKind(),
                definition.getAdapterSource(), definition.getSolutionSource(), definition.isUserDefined(),
                definition.isBadgeSymptom(), definition.getSymptomStates());
        this.nameKey = nameKey;
        this.metricKey = metricKey;
        this.instanced = instanced;
        this.type = type;
        this.operator = operator;
        this.severity = severity;
        this.waitCycle = waitCycle;
        this.cancelCycle = cancelCycle;
        this.disableInBasePolicy = disableInBasePolicy;
        this.modifiedByUser = modifiedByUser;
        this.status = status;
        this.deletionTimeUtc = deletionTimeUtc;
    }

    @Override
    public String getUniqueKey() {
        return getId();
    }

    /** The id that policy entries of the definition are kept under. */
    public String getInternalId() {
        return getId();
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public MetricKey getMetricKey() {
        return metricKey;
    }

    /** Whether the metric has instances, so that each instance is evaluated. */
    public boolean isInstanced() {
        return instanced;
    }

    public ConditionTypeEnum getType() {
        return type;
    }

    public Integer getOperator() {
        return operator;
    }

    public EventConstants.AlertCriticalityEnum getSeverity() {
        return severity;
    }

    public int getWaitCycle() {
        return waitCycle;
    }

    public int getCancelCycle() {
        return cancelCycle;
    }

    public boolean isDisableInBasePolicy() {
        return disableInBasePolicy;
    }

    public boolean isModifiedByUser() {
        return modifiedByUser;
    }

    public DefinitionStatusEnum getStatus() {
        return status;
    }

    /** When the definition was marked deleted, 0 when it was not. */
    public long getDeletionTimeUtc() {
        return deletionTimeUtc;
    }

    /** The metadata the definition is searched by: its status ("Active" or "Deleted"). */
    public Map<String, String> getMetadata() {
        return Collections.singletonMap("Status", status == DefinitionStatusEnum.STATUS_DELETED ? "Deleted" : "Active");
    }

    /**
     * The definition for callers: a definition that is not user defined gets its name in the
     * caller's language when the names have it, and the name of its resource kind from the given
     * names, or from the describe data when none are given.
     */
    public SymptomDefinition convertToSymptomDefinition(IAdapterKindDescribeDataService describeDataService,
            FullFallBackNames localizedNames, ResourceKindNames resourceKindNames) {
        String name = getName();
        if (!isUserDefined() && localizedNames != null && nameKey != null) {
            LocalizedName localized = localizedNames.getLocalizedName(nameKey);
            if (localized != null && localized.getShortDescription() != null) {
                name = localized.getShortDescription();
            }
        }
        SymptomDefinition definition = new SymptomDefinition(getId(), name, getAdapterKind(), getResourceKind(),
                getAdapterSource(), getSolutionSource(), isUserDefined(), isBadgeSymptom(), getSymptomStates());
        ResourceKindNames kindNames = resourceKindNames != null ? resourceKindNames
                : describeDataService.getResourceKindNames(getAdapterKind(), null, (String) null);
        if (kindNames != null) {
            definition.setResourceKindName(
                    kindNames.getResourceKindName(new ResourceKindKey(getAdapterKind(), getResourceKind())));
        }
        return definition;
    }
}
