package com.galvarex.analytics.events;

import com.galvarex.alive.common.dataobject.events.AlertBase;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Class which contains alert objects
 * and is able to manage them
 *
 * @see AlertBase
 */
public class AlertContainer<Type> {
	private static final Logger logger = Logger.getLogger(AlertContainer.class);
	
	private final Map<Type, AlertBase> alerts = new HashMap<Type, AlertBase>();
	
	/**
	 * Remove an alert
	 * 
	 * @param key
	 */
	public void remove(Type key){
		alerts.remove(key);
	}
	
	/**
	 * Get all the IDs from the alerts. Depending of the
	 * generic type of this class, different IDs will be
	 * returned.
	 * 
	 * @return
	 */
	public Collection<Type> getAlertsOwnerIds() {
		// The returned set is a view of the internal map, so removing a key from it also removes
		// that alert from this container.
		return alerts.keySet();
	}
	
	/**
	 * Get an alert by a given id. Depending of the
	 * generic type of this class, different IDs will be
	 * searched.
	 * 
	 * @param ownerId
	 * @return
	 */
	public AlertBase getAlertByOwnerId(Type ownerId) {
		// A null owner id gets null back without a lookup, the same answer as for an id that has
		// no alert.
		if (ownerId == null) {
			logger.info("Given key is null");
			return null;
		}
		return alerts.get(ownerId);
	}
	
	/**
	 * Add an alert with a given key. Except the AlertBase
	 * param is null. In that case the alert is not added.
	 * 
	 * @param key
	 * @param alert
	 */
	public void addAlert(Type key, AlertBase alert) {
		// Null alerts are logged and dropped, so the map never holds null values and a null result
		// from getAlertByOwnerId always means no alert.
		if (alert == null) {
			logger.error("AlertBase is null");
			return;
		}
		alerts.put(key, alert);
	}
	
	/**
	 * Get all the alerts
	 * 
	 * @return
	 */
	public Map<Type, AlertBase> getAlerts() {
		// This is the internal map itself, so changes made by callers change this container.
		return alerts;
	}
	
	/**
	 * Check whether there are any alerts in the container
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		return alerts.isEmpty();
	}
}
