package com.vmware.vcops.analytics.statsprovider;

import com.vmware.vcops.platform.api.PlatformResult;

import java.util.UUID;

/**
 * The manager interface to manage PDRS related operations.
 *
 */
public interface StatsProviderManager {

    /**
     * Sends all the metrics which have been configured for a particular PDRS instance to the PDRS.
     * @return {@link PlatformResult} the result structure
     */
    PlatformResult sendStats();

    /**
     * Registers a PDRS provider.
     * @param instanceUuid {@link UUID} of the PDRS instance/provider
     * @param adapterKind {@link String} the adapter kind
     * @param resourceKind {@link String} the resource kind
     * @param predictive {@link boolean} true if adapter kind has predictive DTs
     * @return {@link PlatformResult} the result structure
     */
    PlatformResult registerPDRSProvider(UUID instanceUuid, String adapterKind, String resourceKind, boolean predictive);

    /**
     * Unregisters a PDRS provider.
     * @param instanceUuid {@link UUID} of the PDRS instance/provider
     * @param adapterKind {@link String} the adapter kind
     * @param resourceKind {@link String} the resource kind
     * @return {@link PlatformResult} the result structure
     */
    PlatformResult unRegisterPDRSProvider(UUID instanceUuid, String adapterKind, String resourceKind);
}
