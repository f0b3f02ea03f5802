/*
 * Local copy of one adapter kind's badge thresholds, wrapping a PolicyBadgeAKInfoMap. Its contents
 * are copied from, and later synced against, the region info's map. Reads return null and update
 * returns false when the map is absent.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;

import java.io.Serializable;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeAKLocalInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(PolicyBadgeAKLocalInfo.class);
	private PolicyBadgeAKInfoMap akInfoMap = null;

	PolicyBadgeAKLocalInfo(String adapterKind)
	{
		this.akInfoMap = new PolicyBadgeAKInfoMap(adapterKind);
	}

	PolicyBadgeAKInfoMap getPolicyBadgeAKInfoMap()
	{
		return this.akInfoMap;
	}

	public BadgeThresholdSettingsWrapper getBadgeSettingForAkAll()
	{
		if (this.akInfoMap == null)
		{
			return null;
		}
		return this.akInfoMap.getBadgeSettingForAkAll();
	}

	public BadgeThresholdSettingsWrapper getBadgeThresholdSettingsWrapper(String resourceKind)
	{
		if (this.akInfoMap == null)
		{
			return null;
		}
		return this.akInfoMap.getBadgeThresholdSettingsWrapper(resourceKind);
	}

	BadgeThresholdSettingsWrapper getSetting(String resourceKind)
	{
		if (this.akInfoMap == null)
		{
			return null;
		}
		BadgeThresholdSettingsWrapper setting = this.akInfoMap.getSetting(resourceKind);
		return setting;
	}

	void createBadgeThreshold(PolicyBadgeAKRegionInfo policyBadgeAKInfo, UUID policyId, String adapterKind, String resourceKind)
	{
		// Rebuilds an empty map for the adapter kind if none is held before copying entries from
		// the region.
		if (this.akInfoMap == null)
		{
			this.akInfoMap = new PolicyBadgeAKInfoMap(adapterKind);
		}
		this.akInfoMap.create(policyBadgeAKInfo.getPolicyBadgeAKInfoMap(), policyId, adapterKind, resourceKind);
	}

	public boolean update(PolicyBadgeAKRegionInfo newInfo)
	{
		if (this.akInfoMap == null)
		{
			return false;
		}
		// Returns true when any local setting was replaced or removed.
		return this.akInfoMap.update(newInfo.getPolicyBadgeAKInfoMap());
	}
}
