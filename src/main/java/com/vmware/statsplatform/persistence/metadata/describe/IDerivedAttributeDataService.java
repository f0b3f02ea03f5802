package com.vmware.statsplatform.persistence.metadata.describe;

import java.util.Set;

/**
 * The attributes of a resource kind that are derived from others.
 */
public interface IDerivedAttributeDataService {

    /** The metric ids of the derived attributes of the kind, null when the kind is not described. */
    Set<Integer> retrieveDerivedAttributes(String adapterKind, String resourceKind);
}
