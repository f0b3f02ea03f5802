package com.vmware.vcops.alerts.badges;

public class BadgeThresholdSettingsWrapper {
}
