package com.vmware.vcops.common.stats;

import java.io.Serializable;

/**
 * A stats provider as a stats consumer registers it: its id and its description.
 */
public class ProviderDetails implements Serializable {

    private static final long serialVersionUID = 6419533217704582140L;

    private final String id;
    private final String description;

    public ProviderDetails(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
