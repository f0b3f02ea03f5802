/*
 * Holds the badge threshold settings for one adapter kind: one adapter-wide "All" wrapper plus a
 * concurrent map of wrappers keyed by resource kind. The create method fills missing entries from
 * a region copy, and update brings existing entries in line with a region copy; both take deep
 * copies of the settings. The update method writes the new settings into the existing wrapper
 * objects rather than swapping them, and drops resource kinds the region no longer has. The
 * getSetting method falls back to the "All" wrapper when a resource kind's wrapper carries no
 * settings. Equality and hash cover the adapter kind, the "All" wrapper and the map.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.util.CopyUtil;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeAKInfoMap implements Serializable {
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(PolicyBadgeAKInfoMap.class);

	private final String adapterKind;
	/**
	 * Volatile so that the double-checked creation in create publishes the wrapper to threads that
	 * read it without the lock.
	 */
	private volatile BadgeThresholdSettingsWrapper badgeSettingForAkAll;
	private ConcurrentHashMap < String, BadgeThresholdSettingsWrapper > policyBadgeSettings;

	PolicyBadgeAKInfoMap(String adapterKind)
	{
		this.policyBadgeSettings = new ConcurrentHashMap < > ();
		this.adapterKind = adapterKind;
	}

	public BadgeThresholdSettingsWrapper getBadgeSettingForAkAll()
	{
		return this.badgeSettingForAkAll;
	}

	public BadgeThresholdSettingsWrapper getBadgeThresholdSettingsWrapper(String resourceKind)
	{
		// An empty map gives null, the same answer as a missing resource kind.
		if (this.policyBadgeSettings == null || this.policyBadgeSettings.isEmpty())
		{
			return null;
		}
		return this.policyBadgeSettings.get(resourceKind);
	}

	public String getAdapterKind()
	{
		return this.adapterKind;
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(31, 47).append(this.adapterKind).append(this.badgeSettingForAkAll).append(this.policyBadgeSettings).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof PolicyBadgeAKInfoMap))
		{
			return false;
		}
		PolicyBadgeAKInfoMap other = (PolicyBadgeAKInfoMap) obj;
		return new EqualsBuilder().append(this.adapterKind, other.adapterKind).append(this.policyBadgeSettings, other.policyBadgeSettings).append(this.badgeSettingForAkAll, other.badgeSettingForAkAll).isEquals();
	}

	@Override
	public String toString()
	{
		return "PolicyBadgeAKInfoMap [adapterKind=" + this.adapterKind + ", badgeSettingForAkAll=" + this.badgeSettingForAkAll + ", policyBadgeSettings=" + this.policyBadgeSettings + "]";
	}

	/**
	 * Resolves the effective setting for a resource kind. No entry gives null. An entry whose
	 * inner settings are null gives the adapter-wide "All" wrapper instead, which may itself be
	 * null. For example, "HostSystem" mapped to a wrapper with null settings returns the "All"
	 * wrapper.
	 */
	BadgeThresholdSettingsWrapper getSetting(String resourceKind)
	{
		BadgeThresholdSettingsWrapper setting = this.policyBadgeSettings.get(resourceKind);
		if (setting == null)
		{
			return null;
		}
		if (setting.getBadgeThresholdSetting() == null)
		{
			return this.badgeSettingForAkAll;
		}
		return setting;
	}

	void setBadgeSettingForAkAll(BadgeThresholdSettingsWrapper badgeSettingForAkAll)
	{
		this.badgeSettingForAkAll = badgeSettingForAkAll;
	}

	void addBadgeThresholdSettingWrapper(String resourceKind, BadgeThresholdSettingsWrapper bts)
	{
		// If the resource kind already has a wrapper, the existing wrapper stays and this call has
		// no effect.
		this.policyBadgeSettings.putIfAbsent(resourceKind, bts);
	}

	/**
	 * Syncs this map to the region's map and returns true when anything was replaced or removed. A
	 * local "All" wrapper that is null is left alone, so update never creates it. If a deep copy
	 * fails, the error is logged and the old settings stay, but the change is still reported.
	 */
	boolean update(PolicyBadgeAKInfoMap newInfoFromRegion)
	{
		boolean changed = false;
		BadgeThresholdSettings localBts = null;
		if ((this.badgeSettingForAkAll != null) && !this.badgeSettingForAkAll.equals(newInfoFromRegion.getBadgeSettingForAkAll()))
		{
			try
			{
				localBts = ((BadgeThresholdSettings) CopyUtil.deepCopy(newInfoFromRegion.getBadgeSettingForAkAll().getBadgeThresholdSetting()));
			}
			catch (Exception e)
			{
				logger.error("Error while doing a deep copy of Badge setting for Ak,All for ak:" + this.adapterKind, e);
			}
			if (localBts != null)
			{
				// The new copy goes into the existing wrapper object, so code already holding that
				// wrapper sees the new settings.
				this.badgeSettingForAkAll.setBadgeThresholdSetting(localBts);
			}
			changed = true;
		}
		// Resource kinds that the region no longer has are gathered here and removed after the
		// scan. Only keys already present locally are visited, so region entries missing here are
		// not added.
		Set < String > rkToRemove = new HashSet < > ();
		for (Map.Entry < String, BadgeThresholdSettingsWrapper > old : this.policyBadgeSettings.entrySet())
		{
			BadgeThresholdSettingsWrapper oldBts = old.getValue();
			// An empty region map yields null for every key, so every local resource kind is
			// removed.
			BadgeThresholdSettingsWrapper newBts = newInfoFromRegion.getBadgeThresholdSettingsWrapper(old.getKey());
			if (newBts == null)
			{
				rkToRemove.add(old.getKey());
				continue;
			}
			if (newBts.equals(oldBts))
			{
				continue;
			}
			localBts = null;
			try
			{
				localBts = ((BadgeThresholdSettings) CopyUtil.deepCopy(newBts.getBadgeThresholdSetting()));
			}
			catch (Exception e)
			{
				logger.error("Error while doing a deep copy of Badge setting for ak:" + newBts.getAdapterKind() + " rk:" + newBts.getResourceKind(), e);
			}
			if (localBts != null)
			{
				oldBts.setBadgeThresholdSetting(localBts);
			}
			changed = true;
		}

		if (!rkToRemove.isEmpty())
		{
			for (String ak : rkToRemove)
			{
				this.policyBadgeSettings.remove(ak);
			}
			changed = true;
		}

		return changed;
	}

	/**
	 * Fills entries that are missing locally from the region's map, using deep copies. The "All"
	 * wrapper is created under the instance lock with a second null check, so only one thread
	 * builds it. A resource kind is added only when it is absent here and present in the region.
	 */
	void create(PolicyBadgeAKInfoMap aKInfoMapFromRegion, UUID policyId, String adapterKind, String resourceKind)
	{
		if (this.badgeSettingForAkAll == null)
		{
			synchronized (this)
			{
				if (this.badgeSettingForAkAll == null)
				{
					BadgeThresholdSettings bts = null;
					if (aKInfoMapFromRegion.getBadgeSettingForAkAll() != null)
					{
						try
						{
							bts = ((BadgeThresholdSettings) CopyUtil.deepCopy(aKInfoMapFromRegion.getBadgeSettingForAkAll().getBadgeThresholdSetting()));
						}
						catch (Exception e)
						{
							logger.error("Error while doing a deep copy of Badge setting for Ak,All for policyId:" + policyId + " ak:" + adapterKind, e);
						}
					}

					// The wrapper is created even when the region has no "All" settings, with null
					// inside, so later calls skip this block.
					this.badgeSettingForAkAll = new BadgeThresholdSettingsWrapper(adapterKind, "All", bts);
				}
			}
		}
		BadgeThresholdSettingsWrapper btsWrap = this.policyBadgeSettings.get(resourceKind);
		if (btsWrap == null)
		{
			BadgeThresholdSettingsWrapper btsRegion = aKInfoMapFromRegion.getBadgeThresholdSettingsWrapper(resourceKind);
			if (btsRegion != null)
			{
				BadgeThresholdSettings bts = null;
				try
				{
					// If the copy fails, the wrapper is still stored with null settings, and
					// getSetting will then return the "All" wrapper for this kind.
					bts = ((BadgeThresholdSettings) CopyUtil.deepCopy(btsRegion.getBadgeThresholdSetting()));
				}
				catch (Exception e)
				{
					logger.error("Error while doing a deep copy of Badge setting for policyId:" + policyId + " ak:" + adapterKind + " rk" + resourceKind, e);
				}
				BadgeThresholdSettingsWrapper settingWrap = new BadgeThresholdSettingsWrapper(adapterKind, resourceKind, bts);
				// When two callers race, the first wrapper stored is kept.
				this.policyBadgeSettings.putIfAbsent(resourceKind, settingWrap);
			}
		}
	}
}
