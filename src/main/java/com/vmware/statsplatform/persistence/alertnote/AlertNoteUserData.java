/*
 * Pairs a user's UUID with a display name as an immutable serializable value; both are fixed at
 * construction and nothing here checks them for null.
 */
package com.vmware.statsplatform.persistence.alertnote;

import java.io.Serializable;
import java.util.UUID;

/**
 * A user who may write alert notes: id and name.
 */
public class AlertNoteUserData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID userId;
    private final String userName;

    public AlertNoteUserData(UUID userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public UUID getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
