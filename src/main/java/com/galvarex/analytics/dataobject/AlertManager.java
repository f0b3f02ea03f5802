package com.galvarex.analytics.dataobject;

import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;

import java.io.Serializable;

/**
 * Base class of the per-resource alert managers.
 * Implementations decide in manage() which conditions need to be met.
 *
 */
public abstract class AlertManager implements Serializable {

	/**
	 * This must stay fixed for stored instances to deserialize.
	 */
	private static final long serialVersionUID = -1322025401522531854L;
		
	private int resourceId;
	
	// Transient reference; refreshed from the AnalyticsEngine when
	// a current ResourceCache is available there.
	private transient ResourceCache resourceCache;

	public AlertManager(final ResourceCache resourceCache) {
		this.resourceCache = resourceCache;
		// The id is kept so the cache can be looked up again after deserialization, when the
		// transient reference is null.
		this.resourceId = resourceCache.getResourceId();
	}
	
	public abstract boolean manage();

	/**
	 * @return true if only administrative alerts are enabled in the analytics configuration
	 */
	public boolean isOnlyAdministrativeAlertEnabled() {
		AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
		return config.isOnlyAdministrativeAlertEnabled();
	}
	 
	/**
	 * @return true if Alerting functionality for analytics is enabled
	 */
	public boolean isAlertingEnabled() {
		AnalyticsConfiguration config = AnalyticsMain.analytics
				.getAnalyticsConfiguration();
		// This is always the exact negation of isOnlyAdministrativeAlertEnabled.
		return !config.isOnlyAdministrativeAlertEnabled();
	}
	
	/**
	 * Returns the {@link ResourceCache} held by the {@link AnalyticsEngine}
	 * for this resource. If it is not available there, falls back to the
	 * (perhaps outdated) locally held instance.
	 * 
	 * @return <code>ResourceCache</code> instance.
	 */
	public ResourceCache getResourceCache() {
		// The engine's instance replaces the local one whenever available. Otherwise the local one
		// is returned, which is null after deserialization.
		ResourceCache resCache = AnalyticsEngine.getLocalResourceCache(this.resourceId);
		
		if (resCache != null) {
			this.resourceCache = resCache;;
			return resCache;
		} 
		
		return this.resourceCache; 
	}
	
	public int getResourceId() {
		return resourceId;
	}
}
