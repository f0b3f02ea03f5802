/*
 * Runs a background thread that drains the alternative forward-data entries that Gemfire reports
 * as locally primary, and dispatches each one. run polls and waits on entryAddedEvent or a timeout
 * while nothing is found. It then calls doRun, which orders the batch by collection time and hands
 * each entry to processObservations. That step records events, emails uncancelled class 5 events,
 * updates resource statuses and passes observations to MetricDataReceiver. The key is removed
 * afterwards whether or not processing succeeded.
 */
package com.galvarex.analytics.datareceiver;

import com.galvarex.alive.common.dataobject.ForwardData;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.EventData;
import com.galvarex.alive.common.email.Email;
import com.galvarex.alive.common.email.EmailSender;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.common.util.SyncEvent;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.utils.ExceptionUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.geode.cache.CacheClosedException;
import org.apache.geode.distributed.DistributedSystem;
import org.apache.geode.distributed.DistributedSystemDisconnectedException;
import org.apache.log4j.Logger;

/**
 * Receives metric and events data from data collectors. 
 *
 */
public class AlternativeMetricDataReceiver extends BaseThread {
	private static final Logger logger = Logger.getLogger(AlternativeMetricDataReceiver.class);
	
	private final MetricDataReceiver metricDataReceiver;
	private final GemfireCommunicator gemfire;
	private final SyncEvent entryAddedEvent = new SyncEvent(false);

	public AlternativeMetricDataReceiver(MetricDataReceiver metricDataReceiver) {
		super("Alternative Metric data receiver");
		this.metricDataReceiver = metricDataReceiver;
		this.gemfire = metricDataReceiver.getGemfireCommunicator();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.galvarex.alive.common.util.BaseThread#signalStopAndWait()
	 */
	@Override
	public void signalStopAndWait() {
		logger.info("Alternative MetricDataReceiver is stopping...");
		super.signalStopAndWait();
		logger.info("Alternative MetricDataReceiver has stopped successfully");
	}

	/*
	 * (non-Javadoc)
	 * @see com.galvarex.alive.common.util.BaseThread#run()
	 */
	public void run() {
		// Keyed by collection time to set the processing order, and reused across batches by
		// doRun, which clears it after each one.
		SortedMap<Long, String> localPrimaryDataSortedMap = new TreeMap<Long, String>();

		// Gives this thread its own sockets rather than shared ones; they are released when run
		// ends or on disconnection.
		DistributedSystem.setThreadsSocketPolicy(false);

		while (!checkStopEvent()) {
			try {
				Map<String, ForwardData> localPrimaryData = null;
				do {
					logger.debug("Listening for metrics ... ");

					// Polls until data arrives or a stop is signalled; each empty poll blocks up
					// to RECEIVE_TIMEOUT_MSECS or until onEntryAdded fires.
					localPrimaryData = gemfire.getLocalPrimaryForwardDataAlt();
					if (localPrimaryData.size() == 0) {
						entryAddedEvent.waitForEvent(MetricDataReceiver.RECEIVE_TIMEOUT_MSECS);
					}
				} while (!checkStopEvent() && localPrimaryData.size() == 0);

				doRun(localPrimaryData, localPrimaryDataSortedMap);
			} catch (DistributedSystemDisconnectedException dsde) {
				logger.error("This member has been kicked out of distributed system. Restarting analytics to rejoin. "
						+ dsde.getMessage(), dsde);

				DistributedSystem.releaseThreadsSockets();
				
				// Ends the process with status -1 after releasing sockets; the break only matters
				// if exitSystem returns.
				PlatformEnvironment.exitSystem(-1);
				break;
			} catch (CacheClosedException cce) {
				logger.error("Gemfire cache was closed from outside. Stopping the thread", cce);
				break;
			} catch (Exception e) {
				String msg = "Error occurred when receiving metric data: " + ExceptionUtils.getMessage(e);

				logger.error(msg, e);

				try {
					// Waits 5000 ms before polling again; an interrupt during the wait ends the
					// thread.
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}

		DistributedSystem.releaseThreadsSockets();
	}

	protected void doRun(Map<String, ForwardData> localPrimaryData, 
			SortedMap<Long, String> localPrimaryDataSortedMap)
			throws InterruptedException {
		if (!checkStopEvent()) {
			if (localPrimaryData.size() > 0) {
				// order the keys by collection time
				Iterator<Map.Entry<String, ForwardData>> entryIterator = localPrimaryData.entrySet().iterator();
				while (entryIterator.hasNext()) {
					Map.Entry<String, ForwardData> entry = entryIterator.next();
					if (entry.getValue() != null) {
						// Entries with equal collection times share one slot here, so only the
						// last one iterated is processed in this batch. Entries with null values
						// are only logged, and their keys are not removed.
						localPrimaryDataSortedMap.put(entry.getValue().getCollectionTime(), entry.getKey());
					} else {
						logger.warn("The region no longer contains forward data for the key " + entry.getKey());
					}
				}

				if (logger.isDebugEnabled()) {
					logger.debug("Processing " + localPrimaryDataSortedMap.size() + " observations ...");
				}
				Iterator<String> valueIterator = localPrimaryDataSortedMap.values().iterator();
				while (valueIterator.hasNext()) {
					final String forwardDataKey = valueIterator.next();
					// Reads the value from the snapshot map, not the region, using the key stored
					// under each collection time.
					final ForwardData forwardData = localPrimaryData.get(forwardDataKey);
					if (forwardData != null) {
						try {
							processObservations(forwardData, forwardDataKey);
						} catch (Throwable e) {
							String msg = "Issue processing forward data" + e.getMessage();
							logger.error(msg, e);
						} finally {
							// removing key even if we have failed to process it
							removeKey(forwardDataKey);
						}
					}
				}
				// Emptied so the next call, which gets the same map from run, starts fresh.
				localPrimaryDataSortedMap.clear();
			}
		}
	}
	
	protected void processObservations(ForwardData forwardData, String key) throws InterruptedException {
		assert (forwardData != null);

		EventData ed = forwardData.getEventData();
		if (ed != null) {
			processSystemEvent(ed);
		}
		
		if (forwardData.getResourceStatusList() != null) {
			int resourceId = forwardData.getResourceId();
			ResourceCache resourceCache = AnalyticsEngine.getLocalResourceCache(resourceId);
			// Statuses are dropped when no local cache is returned for the resource id.
			if (resourceCache != null) {
				resourceCache.updateResourceStatuses(forwardData.getResourceStatusList());
			}
		}
				
		if (forwardData.getObservations() != null) {
			metricDataReceiver.processObservations(forwardData, key);
		}
	}
	
	private void processSystemEvent(EventData eventData) {
		assert (eventData != null);
		for (EventBase eb : eventData.getEvents()) {
			AnalyticsEngine.addEvent(eb);

			// Only uncancelled events of class 5 trigger an email, with the message info used as
			// the body and in the subject.
			if (eb.getEventClass() == 5 && eb.getCancelDate() == null) {
				// send email
				Email email = new Email();
				email.setSubject("System alert: " + eb.getMessageInfo());
				email.setMessage(eb.getMessageInfo());
				EmailSender.send(email);
			}
		}
	}

	public void onEntryAdded() {
		// Wakes the idle wait in run before RECEIVE_TIMEOUT_MSECS expires.
		entryAddedEvent.setEvent();
	}
	
	protected void removeKey(String key) {
		gemfire.removeAltForwardData(key);
	}
}
