/*
 * Base for upload plugins. It builds the plugin info from the manifest attributes, and its final
 * upload hands the work to the subclass's internalUpload, which returns the files that were
 * uploaded.
 */
package com.galvarex.analytics.plugins.uploadplugins;

import com.galvarex.alive.common.plugins.generic.PluginBase;
import com.galvarex.analytics.plugins.alertplugins.AlertPluginInfo;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;

public abstract class UploadPluginBase extends PluginBase
{
	/**
	 * Volatile, so a change made on one thread is seen by the thread that checks isEnabled before
	 * queuing uploads.
	 */
	protected volatile boolean enabled = true; 
	
	public UploadPluginBase(Attributes attributes, String auxFolder)
	{
		super(attributes, auxFolder);
		pluginInfo = new AlertPluginInfo(attributes);
	}

	public final List<File> upload(String relativePath, Collection<File> filesToUpload)
	{
		return internalUpload(relativePath, filesToUpload);
	}
	
	protected abstract List<File> internalUpload(String relativePath, Collection<File> filesToUpload);

	public boolean init()
	{
		return true;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
