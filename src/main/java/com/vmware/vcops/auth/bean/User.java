/*
 * Immutable user record whose global-persistence key is the prefix "User-" followed by the user
 * id, with the name used only for display.
 */
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.UUID;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;

/**
 * A user of the product, kept in global persistence under "User-" and its id.
 */
public class User implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 5504936126012877319L;

    public static final String KEY_PREFIX = "User-";

    private final UUID userId;
    private final String userName;

    public User(UUID userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public UUID getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String getUniqueKey() {
        // String concatenation uses the UUID's canonical text form, so the key is "User-" plus
        // that form, or "User-null" when the id is null.
        return KEY_PREFIX + userId;
    }

    @Override
    public String toString() {
        return userName + " (" + userId + ")";
    }
}
