/*
 * STAND-IN for the licence store and licence enforcement. The licence store can't be had here, so
 * this stand-in always refuses: no licence is valid. Licensing starts without aborting the node,
 * and every check reports that the node runs unlicensed.
 */
package com.vmware.vcops.licensing.impl;

import org.apache.log4j.Logger;

import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.vcops.auth.sso.SsoObjectFactory;
import com.vmware.vcops.controller.PlatformServer;
import com.vmware.vcops.licensing.LicensingAnalyticsService;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;

public class LicensingAnalyticsServiceImpl implements LicensingAnalyticsService {

    private static final Logger logger = Logger.getLogger(LicensingAnalyticsServiceImpl.class);

    private final SsoObjectFactory.SsoManager ssoManager;

    public LicensingAnalyticsServiceImpl(IGlobalPersistence globalPersistence, PlatformServer platformServer,
            IAlarmDataService alarmDataService, AnalyticsClient analyticsClient, SsoObjectFactory.SsoManager ssoManager) {
        this.ssoManager = ssoManager;
    }

    /** The licence store refuses every licence; the node goes on unlicensed. */
    @Override
    public void initializeLicensing() {
        logger.warn("Licensing: the licence store (stand-in) holds no valid licence"
                + (ssoManager.isConfigured() ? "" : " and no SSO identity source is configured") + "; the node runs unlicensed");
    }

    @Override
    public void checkLicensing() {
        logger.warn("Licensing check: no valid licence (the licence store stand-in refuses every licence)");
    }
}
