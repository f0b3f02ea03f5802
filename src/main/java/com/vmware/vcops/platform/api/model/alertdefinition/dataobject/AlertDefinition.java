/*
 * Holds one alert definition for API callers. The constructor fixes the identifying and structural
 * values, including the set of alert states. The four localized display names for adapter kind,
 * resource kind, adapter source and solution source start null and are filled later through their
 * setters. Getters return fields as stored, so the alert state set is shared with whoever supplied
 * it.
 */
package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;
import java.util.Set;

/**
 * An alert definition as the API shows it: what it applies to (adapter and resource kind), its
 * type and sub type, where it comes from (adapter or solution), its states, and the localized
 * names of the kinds and sources.
 */
public class AlertDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String description;
    private final String adapterKind;
    private final String resourceKind;
    private final String adapterSource;
    private final String solutionSource;
    /**
     * Type and sub type are plain ints, stored without any range check.
     */
    private final int alertType;
    private final int alertSubType;
    private final boolean userDefined;
    /**
     * Stored by reference, and a null set is accepted and returned as is.
     */
    private final Set<AlertState> alertStates;
    /**
     * The four display name fields are the only mutable state, and each stays null until its
     * setter runs.
     */
    private String adapterKindName;
    private String resourceKindName;
    private String adapterSourceName;
    private String solutionSourceName;

    /**
     * No argument is validated, so null strings and any int values pass through unchanged.
     */
    public AlertDefinition(String id, String name, String description, String adapterKind, String resourceKind,
            String adapterSource, String solutionSource, int alertType, int alertSubType, boolean userDefined,
            Set<AlertState> alertStates) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.adapterSource = adapterSource;
        this.solutionSource = solutionSource;
        this.alertType = alertType;
        this.alertSubType = alertSubType;
        this.userDefined = userDefined;
        this.alertStates = alertStates;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getAdapterKind() {
        return adapterKind;
    }

    public String getResourceKind() {
        return resourceKind;
    }

    public String getAdapterSource() {
        return adapterSource;
    }

    public String getSolutionSource() {
        return solutionSource;
    }

    public int getAlertType() {
        return alertType;
    }

    public int getAlertSubType() {
        return alertSubType;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    /**
     * Returns the stored set itself, not a copy.
     */
    public Set<AlertState> getAlertStates() {
        return alertStates;
    }

    /**
     * Returns null unless setAdapterKindName was called, so callers must fall back to
     * getAdapterKind when no display name is set.
     */
    public String getAdapterKindName() {
        return adapterKindName;
    }

    public void setAdapterKindName(String adapterKindName) {
        this.adapterKindName = adapterKindName;
    }

    public String getResourceKindName() {
        return resourceKindName;
    }

    public void setResourceKindName(String resourceKindName) {
        this.resourceKindName = resourceKindName;
    }

    public String getAdapterSourceName() {
        return adapterSourceName;
    }

    public void setAdapterSourceName(String adapterSourceName) {
        this.adapterSourceName = adapterSourceName;
    }

    public String getSolutionSourceName() {
        return solutionSourceName;
    }

    public void setSolutionSourceName(String solutionSourceName) {
        this.solutionSourceName = solutionSourceName;
    }
}
