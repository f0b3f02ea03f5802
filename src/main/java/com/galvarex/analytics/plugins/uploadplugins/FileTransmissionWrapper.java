/*
 * Uploads a set of files through each chosen upload plugin on one background thread, then deletes
 * each file once every chosen plugin is done with it. upload maps each file to the number of
 * plugin ids and queues one FileUploader per enabled plugin. It then counts down once for each id
 * it did not queue. Each FileUploader retries its plugin and counts files down through
 * updateFilesStatus as they succeed or are given up. The caller and the worker share that map
 * under its own lock.
 */
package com.galvarex.analytics.plugins.uploadplugins;

import com.galvarex.analytics.plugins.TransmissionWrapper;
import com.vmware.vcops.platform.common.controller.FileUploaderInterface;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class FileTransmissionWrapper extends TransmissionWrapper<UploadPluginBase> implements FileUploaderInterface
{
	/**
	 * A single shared instance whose executor has one thread, so queued uploads run one after
	 * another in submission order.
	 */
	private static FileTransmissionWrapper instance = new FileTransmissionWrapper();
	
	private final static ExecutorService executor = Executors.newSingleThreadExecutor();

	public static FileTransmissionWrapper getInstance()
	{
		return instance;
	}
	
	public static final int DEFAULT_MAX_RETRY_COUNT = 10;
	/**
	 * Five minutes in milliseconds (300000), the wait between upload attempts.
	 */
	public static final long DEFAULT_SLEEP_TIME = 5L*60*1000;
	
	public void upload(Collection<String> pluginInstanceIds, String relativePath, File... filesToUpload)
	{
		// A null id collection means every registered plugin.
		Collection<String> pluginInstIds = (pluginInstanceIds != null)?pluginInstanceIds:plugins.keySet();
		int pluginInstCount = pluginInstIds.size();
		Map<File, Integer> fileToCountMap = new HashMap<File, Integer>(pluginInstCount);
		for (File file : filesToUpload)
			fileToCountMap.put(file, pluginInstCount);
		int submitted = 0;
		
		for (String id : pluginInstIds)
		{
			// Unknown or disabled ids are not queued, so the release step below counts them down.
			UploadPluginBase pluginInstance = plugins.get(id);
			if ((pluginInstance != null) && pluginInstance.isEnabled())
			{
				try
				{
					executor.submit(new FileUploader(pluginInstance, relativePath, fileToCountMap, filesToUpload));
					submitted++;
				}
				catch (RejectedExecutionException ex)
				{
					logger.error("Error while trying to upload file by plugin " + pluginInstance.getPluginInfo().getPluginKey(), ex);
					// Once the executor refuses work, no later ids are queued.
					break;
				}
			}
		}
		// Once some upload was submitted, release the pending count of every id whose upload was
		// not; with none submitted the files stay where they are.
		if (submitted > 0)
		{
			FileUploader releaser = new FileUploader(null, relativePath, fileToCountMap, filesToUpload);
			// For example, with 3 ids and 2 queued uploads, one pass counts each file down from 3
			// to 2.
			for (int i = submitted; i < pluginInstCount; i++)
				releaser.updateFilesStatus(Arrays.asList(filesToUpload));
		}
	}
	
	private class FileUploader implements Runnable
	{
		private UploadPluginBase plugin;
		private String relativePath;
		private Map<File, Integer> fileToCountMap;
		private List<File> filesToUpload;

		public FileUploader(UploadPluginBase plugin, String relativePath, Map<File, Integer> fileToCountMap, File... filesToUpload)
		{
			this.plugin = plugin;
			this.relativePath = relativePath;
			this.fileToCountMap = fileToCountMap;
			this.filesToUpload = new LinkedList<File>(Arrays.asList(filesToUpload));
		}
		
		private void updateFilesStatus(List<File> files)
		{
			for (File file : files)
			{
				synchronized (fileToCountMap)
				{
					Integer count = fileToCountMap.get(file);
					// A missing entry or a count reaching zero means no plugin still needs the
					// file. A count of 2 becomes 1 and is stored back. A count of 1 becomes 0 and
					// the file is deleted, or removed at JVM exit if the delete fails.
					if ((count == null) || ((count = count - 1) == 0))
					{
						fileToCountMap.remove(file);
						if (!file.delete())
							file.deleteOnExit();
					}
					else
						fileToCountMap.put(file, count);
				}
			}
		}

		@Override
		public void run()
		{
			int retryCount = 0;
			List<File> uploadedFiles = null;
			
			do
			{
				// Pre-increment makes the eleventh pass give up, so the plugin gets at most ten
				// attempts. Files still pending are then counted down as if done.
				if ((++retryCount) > DEFAULT_MAX_RETRY_COUNT)
				{
					logger.debug("Maximum retries reached. Retry count is " + DEFAULT_MAX_RETRY_COUNT);
					logger.error("Error while trying to upload file by plugin " + plugin.getPluginInfo().getPluginKey());
					updateFilesStatus(filesToUpload);
					return;
				}
				uploadedFiles = plugin.upload(relativePath, filesToUpload);
				updateFilesStatus(uploadedFiles);
				// Only files the plugin did not report as uploaded are retried.
				filesToUpload.removeAll(uploadedFiles);
				if (filesToUpload.isEmpty())
					break;

				try
				{
					logger.debug("Attempt " + retryCount + " is failed. Sleeping " + DEFAULT_SLEEP_TIME + " ms...");
					Thread.sleep(DEFAULT_SLEEP_TIME);
				}
				catch (InterruptedException e1)
				{
					// An interrupt only ends the current wait; the loop goes on to the next
					// attempt.
					logger.warn(e1.getMessage());
				}
			} while (filesToUpload.size() > 0);

			logger.info("Files are uploaded successfully.");
		}
	}
}
