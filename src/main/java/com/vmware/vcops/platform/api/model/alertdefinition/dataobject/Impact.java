package com.vmware.vcops.platform.api.model.alertdefinition.dataobject;

import java.io.Serializable;

/** What an alert affects: the key of the badge it impacts (health, risk or efficiency). */
public class Impact implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String key;

    public Impact(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Impact && (key == null ? ((Impact) obj).key == null : key.equals(((Impact) obj).key));
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
