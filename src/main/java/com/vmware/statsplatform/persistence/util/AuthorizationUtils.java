/*
 * Spring-looked-up helper whose one method hands back the process-wide object authorization
 * server.
 */
package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.auth.core.ObjectAuthorization;
import com.vmware.vcops.auth.server.AuthorizationServer;

/**
 * The persistence layer's access to object authorization (traversal specs, resource hierarchy).
 */
public class AuthorizationUtils {

    /**
     * Looks the bean up by name on every call; nothing is cached here.
     */
    public static AuthorizationUtils getSpringInstance() {
        return SpringService.getInstance().getBean("authorizationUtils", AuthorizationUtils.class);
    }

    public ObjectAuthorization getObjectAuthorization() {
        return AuthorizationServer.getObjectAuthorizationServer();
    }
}
