package com.vmware.statsplatform.persistence.alertdefinition;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants.DefinitionStatusEnum;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An alert definition as kept in global persistence: the definition with its evaluation cycles,
 * recommendations, referenced symptom definitions and lifecycle (status, deletion time). Its id
 * ("AlertDefinition-...") is its unique key.
 */
public class AlertDefinitionData extends AlertDefinition implements IGlobalSerializable {

    private static final long serialVersionUID = 1L;

    private final Integer nameKey;
    private final int waitCycles;
    private final int cancelCycles;
    private final boolean allowMultipleAlertsPerResource;
    private final boolean disableInBasePolicy;
    private final boolean modifiedByUser;
    private final DefinitionStatusEnum status;
    private final long deletionTimeUtc;
    private final List<String> recommendations;
    private final Set<String> symptoms;

    public AlertDefinitionData(AlertDefinition definition, Integer nameKey, int waitCycles, int cancelCycles,
            boolean allowMultipleAlertsPerResource, boolean disableInBasePolicy, boolean modifiedByUser,
            DefinitionStatusEnum status, long deletionTimeUtc, List<String> recommendations, Set<String> symptoms) {
        super(definition.getId(), definition.getName(), definition.getDescription(), definition.getAdapterKind(),
                definition.getResourceKind(), definition.getAdapterSource(), definition.getSolutionSource(),
                definition.getAlertType(), definition.getAlertSubType(), definition.isUserDefined(),
                definition.getAlertStates());
        this.nameKey = nameKey;
        this.waitCycles = waitCycles;
        this.cancelCycles = cancelCycles;
        this.allowMultipleAlertsPerResource = allowMultipleAlertsPerResource;
        this.disableInBasePolicy = disableInBasePolicy;
        this.modifiedByUser = modifiedByUser;
        this.status = status;
        this.deletionTimeUtc = deletionTimeUtc;
        this.recommendations = recommendations;
        this.symptoms = symptoms;
    }

    @Override
    public String getUniqueKey() {
        return getId();
    }

    public String getAlertDefinitionId() {
        return getId();
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public int getWaitCycles() {
        return waitCycles;
    }

    public int getCancelCycles() {
        return cancelCycles;
    }

    public boolean isAllowMultipleAlertsPerResource() {
        return allowMultipleAlertsPerResource;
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

    /** The ids of the recommendations of the definition. */
    public List<String> getRecommendations() {
        return recommendations;
    }

    /** The ids of the symptom definitions the definition refers to. */
    public Set<String> getSymptoms() {
        return symptoms;
    }

    /** The metadata the definition is searched by: its status ("Active" or "Deleted"). */
    public Map<String, String> getMetadata() {
        return Collections.singletonMap("Status", status == DefinitionStatusEnum.STATUS_DELETED ? "Deleted" : "Active");
    }

    /**
     * The definition for callers: a definition that is not user defined gets its name in the
     * caller's language when the names have it.
     */
    public AlertDefinition convertToAlertDefinition(FullFallBackNames localizedNames) {
        String name = getName();
        if (!isUserDefined() && localizedNames != null && nameKey != null) {
            LocalizedName localized = localizedNames.getLocalizedName(nameKey);
            if (localized != null && localized.getShortDescription() != null) {
                name = localized.getShortDescription();
            }
        }
        return new AlertDefinition(getId(), name, getDescription(), getAdapterKind(), getResourceKind(),
                getAdapterSource(), getSolutionSource(), getAlertType(), getAlertSubType(), isUserDefined(),
                getAlertStates());
    }
}
