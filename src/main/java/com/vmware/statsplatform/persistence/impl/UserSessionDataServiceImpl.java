package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.auth.bean.UserData;

import org.apache.geode.CopyHelper;

/**
 * The user data of the signed-in sessions, in a persistence region by session id; the time each
 * session was last used is kept beside it.
 */
public class UserSessionDataServiceImpl {

    static final String SESSION_REGION = "USER_SESSION_REGION";
    static final String SESSION_ACCESS_REGION = "USER_SESSION_ACCESS_REGION";

    public static UserSessionDataServiceImpl getSpringInstance() {
        return SpringService.getInstance().getBean("userSessionDataService", UserSessionDataServiceImpl.class);
    }

    /**
     * The user data of the session, null when there is no such session; a copy the caller may
     * change when asked, and the session marked used now when asked.
     */
    public UserData getUserDataBySessionId(String sessionId, boolean copy, boolean touch) {
        UserData userData =
                sessionId == null ? null : PersistenceService.<String, UserData> getRegion(SESSION_REGION).get(sessionId);
        if (userData == null) {
            return null;
        }
        if (touch) {
            PersistenceService.<String, Long> getRegion(SESSION_ACCESS_REGION).put(sessionId, System.currentTimeMillis());
        }
        return copy ? CopyHelper.copy(userData) : userData;
    }
}
