package com.vmware.vcops.platform.common.controller;

public interface SettingsModifier {
}
