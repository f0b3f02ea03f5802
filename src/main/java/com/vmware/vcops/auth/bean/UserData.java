package com.vmware.vcops.auth.bean;

import java.io.Serializable;

/**
 * What a session knows of its user: the user and whether the user is an administrator.
 */
public class UserData implements Serializable {

    private static final long serialVersionUID = 1871734150637706128L;

    private final User currentUser;
    private final boolean currentUserAdmin;

    public UserData(User currentUser, boolean currentUserAdmin) {
        this.currentUser = currentUser;
        this.currentUserAdmin = currentUserAdmin;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isCurrentUserAdmin() {
        return currentUserAdmin;
    }
}
