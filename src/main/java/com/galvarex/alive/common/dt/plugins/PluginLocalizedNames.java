package com.galvarex.alive.common.dt.plugins;

public class PluginLocalizedNames {
}
