/*
 * Static access point to the node's authorization services. One ObjectAuthorization, one
 * UserAuthenticationServer and one VcCommHelper are made when the class loads, and their getters
 * hand out those same instances, while the localization service is looked up in Spring on every
 * call. User records live in global persistence under the namespace auth, each keyed by
 * User.KEY_PREFIX plus the user's id. The nested server reads them afresh from the persistence
 * bean on each call and keeps no state of its own.
 */
package com.vmware.vcops.auth.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.statsplatform.persistence.localization.LocalizationDataService;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.auth.vc.manager.VcCommHelper;

/**
 * The authorization subsystem of the node: its users (kept in global persistence, namespace
 * {@link #USER_NAMESPACE}), object authorization, localized names and the communication with the
 * virtualization managers.
 */
public final class AuthorizationServer {

    public static final String USER_NAMESPACE = "auth";

    private static final ObjectAuthorization objectAuthorization = new ObjectAuthorization();
    private static final UserAuthenticationServer userAuthenticationServer = new UserAuthenticationServer();
    private static final VcCommHelper vcCommHelper = new VcCommHelper();

    /** The users of the node. */
    public static class UserAuthenticationServer {

        /**
         * Looked up on each call rather than kept, so a user query needs the bean registered in
         * Spring by the time it runs.
         */
        private static IGlobalPersistence globalPersistence() {
            return SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        }

        /** All users; with onlyNamed those that have a name. */
        public List<User> getAllAvailableUsers(boolean onlyNamed) {
            List<User> users = new ArrayList<User>();
            // The prefix query returns every user entry of the namespace; with onlyNamed false all
            // of them are kept, and with true those whose user name is null are dropped.
            for (IGlobalSerializable entry : globalPersistence().queryStartsWith(USER_NAMESPACE, User.class, User.KEY_PREFIX).values()) {
                User user = (User) entry;
                if (!onlyNamed || user.getUserName() != null) {
                    users.add(user);
                }
            }
            return users;
        }

        /** The known users among the ids. */
        public Map<UUID, User> getUsersDetails(Set<UUID> userIds) {
            Map<UUID, User> users = new HashMap<UUID, User>();
            for (UUID userId : userIds) {
                // Each id gets its own lookup, and an id with no entry, or whose entry is not a
                // User, is left out, so the map can be smaller than userIds.
                Object user = globalPersistence().get(USER_NAMESPACE, User.KEY_PREFIX + userId);
                if (user instanceof User) {
                    users.put(userId, (User) user);
                }
            }
            return users;
        }
    }

    private AuthorizationServer() {
    }

    public static ObjectAuthorization getObjectAuthorizationServer() {
        return objectAuthorization;
    }

    public static UserAuthenticationServer getUserAuthenticationServer() {
        return userAuthenticationServer;
    }

    public static LocalizationDataService getLocalizationDataService() {
        return SpringService.getBean(SpringService.Beans.DataService.LOCALIZATION_DATA_SERVICE, LocalizationDataService.class);
    }

    public static VcCommHelper getVcCommHelper() {
        return vcCommHelper;
    }

    /** The roles that the product holds in the virtualization managers. */
    public static Collection<String> getVcopsRoles() {
        return vcCommHelper.getRoles();
    }
}
