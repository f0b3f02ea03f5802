package com.galvarex.alive.common.dt.plugins;

public abstract class PluginBase {
}
