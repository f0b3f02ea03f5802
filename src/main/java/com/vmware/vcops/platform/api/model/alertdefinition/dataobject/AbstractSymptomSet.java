package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;
import java.util.Set;

/** The symptoms an alert state needs: a set of symptoms, or sets of sets joined by an operator. */
public abstract class AbstractSymptomSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The ids of all symptom definitions referred to, at any depth. */
    public abstract Set<String> getSymptoms();
}
