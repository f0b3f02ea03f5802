/*
 * Reacts to updates of String-keyed Properties entries in a Geode region: it logs the event's key
 * and old and new values at debug level, then asks a new SettingsModifierImpl to store the
 * settings named by the key.
 */
package com.vmware.vcops.analytics.gemfire;

import com.vmware.vcops.controller.SettingsModifierImpl;
import com.vmware.vcops.platform.common.controller.SettingsModifier;

import java.util.Properties;

import org.apache.geode.cache.EntryEvent;
import org.apache.geode.cache.util.CacheListenerAdapter;
import org.apache.log4j.Logger;

class SettingsCacheListener extends CacheListenerAdapter<String, Properties>
{
	private static final Logger logger = Logger.getLogger(SettingsCacheListener.class.getName());

	@Override
	public void afterUpdate(EntryEvent<String, Properties> event)
	{
		if (logger.isDebugEnabled())
		{
			String msg = new StringBuilder().append("Received an update for settings: ").append("\n\tRegion = ").append(event.getRegion().getName())
					.append("\n\tKey = ").append(event.getKey() ).append("\n\tOldValueAvailable= ").append(event.isOldValueAvailable())
					.append("\n\tNewValue = ").append(event.getNewValue()).append("\n\tSerNewValue = ").append(event.getSerializedNewValue())
					.append("\n\tOldValue = ").append(event.getOldValue()).append("\n\tSerOldValue = ").append(event.getSerializedOldValue()).toString();
			logger.debug(msg);
		}

		SettingsModifier settingsModifier = new SettingsModifierImpl();
         // Two keys get dedicated store calls, and every other key is passed to the generic store
         // method. Only updates reach this code, since creates and destroys fall to the adapter's
         // empty defaults.
         switch ((String) event.getKey()) {
		case "LIAGENT":
			settingsModifier.storeLiAgentProps();
			break;
		case "SSO_PROPERTIES":
			settingsModifier.storeSsoProps();
			break;
		default:
			settingsModifier.store((String) event.getKey());
			break;
		}
	}
}
