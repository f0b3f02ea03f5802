/*
 * Holds one symptom definition as the API returns it. Identity, kinds, sources, flags and states
 * are fixed by the constructor, while the four localized display names start as null and are
 * filled in through setters afterwards. Nothing is validated or copied, so getSymptomStates
 * returns the same set the caller passed in, and changes to that set show through.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import java.io.Serializable;
import java.util.Set;

/**
 * A symptom definition as the API shows it: what it applies to (adapter and resource kind), where
 * it comes from (adapter or solution), its states, and the localized names of the kinds and
 * sources.
 */
public class SymptomDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String adapterKind;
    private final String resourceKind;
    private final String adapterSource;
    private final String solutionSource;
    private final boolean userDefined;
    private final boolean badgeSymptom;
    /**
     * Each state pairs a criticality with the Condition that raises it. The field is whatever the
     * caller passed, which may be null.
     */
    private final Set<SymptomState> symptomStates;
    /**
     * None of the four names are constructor arguments, so each getter returns null until its
     * setter has been called, and readers must allow for that.
     */
    private String adapterKindName;
    private String resourceKindName;
    private String adapterSourceName;
    private String solutionSourceName;

    /**
     * Stores each argument as given, with no null checks, so any of them may be null.
     */
    public SymptomDefinition(String id, String name, String adapterKind, String resourceKind, String adapterSource,
            String solutionSource, boolean userDefined, boolean badgeSymptom, Set<SymptomState> symptomStates) {
        this.id = id;
        this.name = name;
        this.adapterKind = adapterKind;
        this.resourceKind = resourceKind;
        this.adapterSource = adapterSource;
        this.solutionSource = solutionSource;
        this.userDefined = userDefined;
        this.badgeSymptom = badgeSymptom;
        this.symptomStates = symptomStates;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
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

    public boolean isUserDefined() {
        return userDefined;
    }

    public boolean isBadgeSymptom() {
        return badgeSymptom;
    }

    public Set<SymptomState> getSymptomStates() {
        return symptomStates;
    }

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
