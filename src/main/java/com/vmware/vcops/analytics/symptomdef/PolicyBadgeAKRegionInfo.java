/*
 * Region-side badge thresholds for one adapter kind, built from the policy's symptom definitions
 * rather than copied. createBadgeThreshold builds the adapter-wide "All" wrapper once and a
 * resource-kind wrapper the first time that kind is asked for. recalculateBadgeSettings rebuilds
 * settings from the alert symptom assignment cache and writes changed settings into the existing
 * wrappers. compareTo checks whether a local info holds an equal map.
 */
package com.vmware.vcops.analytics.symptomdef;

import com.galvarex.alive.common.dataobject.vm.VMConstants;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettingsWrapper;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentPartitionedCache;
import com.vmware.vcops.analytics.alertdef.AlertSymptomAssignmentUtil;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyBadgeAKRegionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	static Logger logger = LoggerFactory.getLogger(PolicyBadgeAKRegionInfo.class);
	private PolicyBadgeAKInfoMap akInfoMap = null;

	PolicyBadgeAKRegionInfo(String adapterKind)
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

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(31, 47).append(this.akInfoMap).toHashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		if (!(obj instanceof PolicyBadgeAKRegionInfo))
		{
			return false;
		}
		PolicyBadgeAKRegionInfo other = (PolicyBadgeAKRegionInfo) obj;
		return new EqualsBuilder().append(this.akInfoMap, other.akInfoMap).isEquals();
	}

	@Override
	public String toString()
	{
		return "PolicyBadgeAKRegionInfo [akInfoMap=" + this.akInfoMap + "]";
	}

	/**
	 * Same fallback as the map's own getSetting: no wrapper gives null, and a wrapper with null
	 * settings gives the "All" wrapper.
	 */
	BadgeThresholdSettingsWrapper getSetting(UUID policyId, String resourceKind)
	{
		BadgeThresholdSettingsWrapper setting = this.akInfoMap.getBadgeThresholdSettingsWrapper(resourceKind);
		if (setting == null)
		{
			return null;
		}
		if (setting.getBadgeThresholdSetting() == null)
		{
			return this.akInfoMap.getBadgeSettingForAkAll();
		}
		return setting;
	}

	void createBadgeThreshold(UUID policyId, String adapterKind, String resourceKind, Map < Badge, List < PolicyBadgeSettingCache.BadgeSymptomInfo >> badgeSymptomMap, AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy)
	{
		ResourceKindKey adapterResourceKindKey = new ResourceKindKey(adapterKind, "All");
		// The same badgeSymptomMap goes to the adapter-level step and then to the resource-kind
		// step, so whatever the first step adds is present when the resource kind's settings are
		// built.
		PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(adapterResourceKindKey, badgeSymptomMap, symptomsFromPolicy);
		if (this.akInfoMap.getBadgeSettingForAkAll() == null)
		{
			synchronized (this)
			{
				if (this.akInfoMap.getBadgeSettingForAkAll() == null)
				{
					BadgeThresholdSettings badgeSetting = null;
					// Settings are built only when the policy has symptoms for the adapter's "All"
					// key; otherwise the wrapper holds null settings.
					if (symptomsFromPolicy.hasResourceKey(adapterResourceKindKey))
					{
						badgeSetting = PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap, symptomsFromPolicy.getSympSettings());
					}
					this.akInfoMap.setBadgeSettingForAkAll(new BadgeThresholdSettingsWrapper(adapterKind, "All", badgeSetting));
				}
			}
		}
		// A request for "All" itself ends after the adapter-level wrapper, so no map entry is made
		// under "All".
		if ("All".equals(resourceKind))
		{
			return;
		}
		BadgeThresholdSettingsWrapper btsWrap = this.akInfoMap.getBadgeThresholdSettingsWrapper(resourceKind);
		ResourceKindKey currentResourceKindKey = new ResourceKindKey(adapterKind, resourceKind);
		// An existing wrapper is not rebuilt here; changing it is left to
		// recalculateBadgeSettings.
		if (btsWrap == null)
		{
			BadgeThresholdSettings badgeSetting = null;
			if (symptomsFromPolicy.hasResourceKey(currentResourceKindKey))
			{
				PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(currentResourceKindKey, badgeSymptomMap, symptomsFromPolicy);
				badgeSetting = PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap, symptomsFromPolicy.getSympSettings());
			}
			btsWrap = new BadgeThresholdSettingsWrapper(adapterKind, resourceKind, badgeSetting);
			this.akInfoMap.addBadgeThresholdSettingWrapper(resourceKind, btsWrap);
		}
	}

	/**
	 * Rebuilds settings for an existing wrapper and returns true if any wrapper's settings
	 * changed. Symptoms are collected from broad to narrow: first the global all-resource key,
	 * then the adapter's "All" key, then the requested resource kind. Wrappers that do not exist
	 * yet are not created.
	 */
	boolean recalculateBadgeSettings(UUID policyId, ResourceKindKey resKey)
	{
		boolean ret = false;
		String adapterKind = this.akInfoMap.getAdapterKind();
		AlertSymptomAssignmentUtil.SymptomSettingInfo symptomsFromPolicy = AlertSymptomAssignmentPartitionedCache.getInstance().getSymptomDefinitionsFromPolicy(policyId, adapterKind, resKey.resourceKind);
		if (symptomsFromPolicy == null)
		{
			logger.error("Unable to get SymptomSettingInfo from the alert assignment cache. policyId:" + policyId);

			return false;
		}
		Map < Badge, List < PolicyBadgeSettingCache.BadgeSymptomInfo >> badgeSymptomMap = new HashMap < > ();
		PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(VMConstants.ALL_RESOURCE_KIND_KEY, badgeSymptomMap, symptomsFromPolicy);
		ResourceKindKey adapterResourceKindKey = new ResourceKindKey(adapterKind, "All");
		PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(adapterResourceKindKey, badgeSymptomMap, symptomsFromPolicy);
		if ("All".equals(resKey.resourceKind))
		{
			if (this.akInfoMap.getBadgeSettingForAkAll() != null)
			{
				BadgeThresholdSettings newSetting = PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap, symptomsFromPolicy.getSympSettings());
				if (Objects.equals(newSetting, this.akInfoMap.getBadgeSettingForAkAll().getBadgeThresholdSetting()))
				{
					// An unchanged "All" setting returns at once, skipping the resource-kind
					// lookup below.
					return false;
				}
				this.akInfoMap.getBadgeSettingForAkAll().setBadgeThresholdSetting(newSetting);
				ret = true;
			}
		}
		BadgeThresholdSettingsWrapper btsWrap = this.akInfoMap.getBadgeThresholdSettingsWrapper(resKey.resourceKind);
		if (btsWrap != null)
		{
			ResourceKindKey currentResourceKindKey = new ResourceKindKey(adapterKind, resKey.resourceKind);
			PolicyBadgeSettingCache.processBadgeSymptomsForResKindKey(currentResourceKindKey, badgeSymptomMap, symptomsFromPolicy);
			BadgeThresholdSettings newSetting = PolicyBadgeSettingCache.createBadgeThresholdSettings(policyId, badgeSymptomMap, symptomsFromPolicy.getSympSettings());
			// The setting is replaced in place only when it differs; Objects.equals also treats
			// two nulls as equal.
			if (!Objects.equals(newSetting, btsWrap.getBadgeThresholdSetting()))
			{
				btsWrap.setBadgeThresholdSetting(newSetting);
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Returns equality, not an ordering. Two absent maps count as equal; otherwise the maps are
	 * compared with PolicyBadgeAKInfoMap.equals.
	 */
	public boolean compareTo(PolicyBadgeAKLocalInfo oldInfo)
	{
		if (this.akInfoMap == null)
		{
			if (oldInfo.getPolicyBadgeAKInfoMap() == null)
			{
				return true;
			}
			return false;
		}
		return this.akInfoMap.equals(oldInfo.getPolicyBadgeAKInfoMap());
	}
}
