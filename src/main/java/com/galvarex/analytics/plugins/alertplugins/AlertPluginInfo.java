/*
 * Alert plugin variant of PluginInfo, built from manifest attributes with no state of its own.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.alive.common.plugins.generic.PluginInfo;

import java.util.jar.Attributes;

public class AlertPluginInfo extends PluginInfo
{
	public AlertPluginInfo(Attributes attributes)
	{
		super(attributes);
	}
}
