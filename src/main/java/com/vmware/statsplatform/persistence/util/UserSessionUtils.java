package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.cache.ResourceCache;
import com.vmware.statsplatform.persistence.impl.UserSessionDataServiceImpl;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The resources the user of the current call may see. A call without a user (from inside the
 * cluster) and an administrator see everything (null: no restriction); another user sees the
 * resources granted to him in the user resource access region, by user id and privilege ("*" for
 * every privilege); a call from an unknown session sees nothing.
 */
public class UserSessionUtils {

    static final String USER_RESOURCE_ACCESS_REGION = "USER_RESOURCE_ACCESS_REGION";

    public static Set<Integer> getAllAllowedResources() {
        return getAllAllowedResources(null);
    }

    public static Set<Integer> getAllAllowedResources(String privilege) {
        UserContext context = UserContextHolder.get();
        if (context == null) {
            return null;
        }
        UserData userData = UserSessionDataServiceImpl.getSpringInstance().getUserDataBySessionId(context.getSessionId(),
                false, true);
        if (userData == null) {
            return Collections.emptySet();
        }
        if (userData.isCurrentUserAdmin()) {
            return null;
        }
        Map<String, Set<Integer>> grants = PersistenceService.<String, Map<String, Set<Integer>>> getRegion(
                USER_RESOURCE_ACCESS_REGION).get(userData.getCurrentUser().getUserId().toString());
        Set<Integer> allowed = new HashSet<Integer>();
        if (grants != null) {
            for (String key : new String[] { "*", privilege }) {
                if (key != null && grants.get(key) != null) {
                    allowed.addAll(grants.get(key));
                }
            }
        }
        return allowed;
    }

    public static boolean checkIfCurrentUserHasAccessToResource(Integer resourceId) {
        Set<Integer> allowed = getAllAllowedResources();
        return allowed == null || allowed.contains(resourceId);
    }

    /** Those of the resources the user may see. */
    public static Collection<UUID> checkIfCurrentUserHasAccessToResourcesByUUIDs(Set<UUID> resourceUuids) {
        Set<Integer> allowed = getAllAllowedResources();
        if (allowed == null) {
            return resourceUuids;
        }
        ResourceCache cache = new ResourceCache();
        List<UUID> result = new ArrayList<UUID>();
        for (UUID uuid : resourceUuids) {
            if (allowed.contains(cache.getIntId(uuid))) {
                result.add(uuid);
            }
        }
        return result;
    }
}
