package com.vmware.vcops.controller;

public class SettingsModifierImpl {
}
