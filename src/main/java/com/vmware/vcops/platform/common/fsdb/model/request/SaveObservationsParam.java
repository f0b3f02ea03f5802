package com.vmware.vcops.platform.common.fsdb.model.request;

import com.galvarex.alive.common.adapter3.PropertyChanges;
import com.galvarex.alive.common.dataobject.Observations;

import java.io.Serializable;

/**
 * What a collector stores for a resource in one go: metric observations for FSDB and property
 * changes for the property history; either may be null.
 */
public class SaveObservationsParam implements Serializable {

    private static final long serialVersionUID = 7395107738010625818L;

    public final int resourceId;
    public final int aiResourceId;
    public final Observations observations;
    public final PropertyChanges propertyChanges;
    public final boolean confirmStoredProperties;

    public SaveObservationsParam(int resourceId, int aiResourceId, Observations observations, PropertyChanges propertyChanges,
            boolean confirmStoredProperties) {
        this.resourceId = resourceId;
        this.aiResourceId = aiResourceId;
        this.observations = observations;
        this.propertyChanges = propertyChanges;
        this.confirmStoredProperties = confirmStoredProperties;
    }
}
