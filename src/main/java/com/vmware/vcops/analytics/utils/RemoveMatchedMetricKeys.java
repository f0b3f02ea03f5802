/*
 * Matches every stored metric key string against a required regular expression and appends each
 * match, plus totals, to an output file. When --remove true is given, it deletes the matched IDs
 * from the metric key store in batches of 700. It then removes those IDs from each resource's
 * metric key ID set and saves the resources that changed. Errors go to stderr instead of being
 * thrown, and the finally block shuts the Spring service down after the try.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.impl.IntegerToMetricKeyMapping;
import com.vmware.statsplatform.persistence.resource.IMetricKeyDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

@Parameters(commandDescription = "Find all used/unused metric keys")
public class RemoveMatchedMetricKeys implements IToolCommand {
	@Parameter(names = "--outputFile", description = "output file name", required = true)
	private File file;
	/**
	 * matches() is used below, so the pattern must cover the whole key: cpu:usage.* matches
	 * "cpu:usage_average", but cpu:usage alone would not.
	 */
	@Parameter(names = "--regex", description = "metric key string regular expression to match like cpu:usage.*", required = true)
	private String regEx;
	/**
	 * arity 1 means the flag takes an explicit value such as --remove true; when absent it stays
	 * false and the command only reports.
	 */
	@Parameter(names = "--remove", arity = 1, description = "whether to remove unused metric keys. (true or false). default is false.")
	private Boolean bRemove = false;

	public String getName() {
		return "RemoveMatchedMetricKeys";
	}

	public void run() {
		Pattern p = Pattern.compile(regEx);

		IResourceDataService resourceService = (IResourceDataService) SpringService.getInstance().getBean(
				SpringService.Beans.DataService.RESOURCE);

		IMetricKeyDataService metricKeyService = (IMetricKeyDataService) SpringService.getInstance().getBean(
				"metricKeyDataService", IMetricKeyDataService.class);

		PrintWriter pw = null;
		try {
			System.out.println("write used/unused metric key to file:" + file.getCanonicalPath());
			pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));

			// get all metrics
			List<IntegerToMetricKeyMapping> allMetrics = metricKeyService.getAllMetricsFromDBForMigration();
			pw.println("total metric keys count:" + allMetrics.size());

			pw.println("now print out all metric keys that are matched with regexp:" + regEx);
			// A set, so an ID seen twice is counted once in the matched total.
			Set<Integer> metricIdList = new HashSet<Integer>();
			// find all matched metrics
			for (IntegerToMetricKeyMapping entry : allMetrics) {
				// The unique key is parsed as a decimal integer; a non-numeric key throws
				// NumberFormatException, which the catch below reports, ending run.
				Integer id = Integer.parseInt(entry.getUniqueKey());
				String metricKey = entry.getMetricKeyInString();

				if (p.matcher(metricKey).matches()) {
					pw.println(metricKey);
					metricIdList.add(id);
				}
			}
			pw.println("total matched size is:" + metricIdList.size());

			// remove matched keys
			if (bRemove) {
				pw.println("match str:" + regEx + ", total deletion size:" + metricIdList.size());
				// A copy is needed because the loop below empties metricIdList through
				// iter.remove(); resources are later stripped against this copy.
				Set<Integer> removedMetricIdSet = new HashSet<Integer>(metricIdList);
				// remove all matched metric key ID set
				Iterator<Integer> iter = metricIdList.iterator();
				// With 1500 matched IDs, deletion calls carry 700, 700 and then the remaining 100
				// after the loop.
				final int chunkSize = 700;
				List<Integer> batchJob = new ArrayList<Integer>();
				while (iter.hasNext()) {
					Integer id = iter.next();
					batchJob.add(id);
					iter.remove();
					if (batchJob.size() == chunkSize) {
						metricKeyService.removeMetricsFromDB(batchJob);
						batchJob.clear();
					}
				}
				if (!batchJob.isEmpty()) {
					metricKeyService.removeMetricsFromDB(batchJob);
				}

				pw.println("now remove deleted metric keys from resources.");
				// need to remove these matched metric keys in resources
				List<ResourceData> allResources = resourceService.fetchAll();
				pw.println("total resource size:" + allResources.size());

				pw.println("now print out all resources updated.");
				for (ResourceData data : allResources) {
					Set<Integer> allMetricIdSet = data.getMetricKeyIds();
					if (allMetricIdSet != null && !allMetricIdSet.isEmpty()) {
						// removeAll returns true only when at least one deleted ID was in the set,
						// so update is called only for resources that referenced a removed key.
						boolean anyChange = allMetricIdSet.removeAll(removedMetricIdSet);
						if (anyChange) {
							pw.println("update resource id:" + data.getId() + ", resource key:" + data.getResourceKey());
							resourceService.update(data);
						}
					}
				}

			}

		} catch (Exception ex) {
			// Only the message is printed; the return still runs the finally block, which closes
			// the file and shuts Spring down.
			System.err.println("error:" + ex.getMessage());
			return;
		} finally {
			try {
				if (pw != null) {
					pw.flush();
					pw.close();
				}
			} catch (Exception ex) {
				System.err.println("error closing file:" + ex.getMessage());
			}

			SpringService.getInstance().shutdown();
		}
	}
}
