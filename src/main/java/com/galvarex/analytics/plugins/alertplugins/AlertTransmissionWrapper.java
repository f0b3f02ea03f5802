/*
 * Fans alert notifications out to installed alert plugins through a bounded queue that one
 * dispatcher thread drains. The public add, update and cancel methods wrap an AlertBase into a
 * NotificationAlertBase carrying resource details and a detail link, and pushAlert queues it
 * together with its State; alerts of the self-alert definition skip the queue and run on their own
 * single-thread executor. The dispatcher polls the queue, keeps at most one notification per alert
 * id in flight, and hands each one to a bounded worker pool, where sendAlert picks target plugins
 * by their rule-enabled flag and by matching notification rules. When the queue overflows, a
 * queue-full event is raised, and it is cancelled after seven minutes without an overflow;
 * per-plugin failure counts briefly suppress plugins that keep failing.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.alive.alertplugins.util.NotificationRulesEngine;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.AlertInfo;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.common.plugins.generic.GenericPluginLoader;
import com.galvarex.alive.common.util.BaseThread;
import com.galvarex.alive.controller.ControllerMain;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.dataobject.AnalyticsEngine;
import com.galvarex.analytics.plugins.TransmissionWrapper;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.AlarmData;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.cache.ResourceDataCachingService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;
import com.vmware.statsplatform.persistence.resource.IResourceDataCachingService;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.common.util.IPHelper;
import com.vmware.vcops.controller.data.DataServiceContainer;
import com.vmware.vcops.platform.api.model.alarm.dataobject.AlarmResourceTuple;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public final class AlertTransmissionWrapper extends TransmissionWrapper<AlertPluginBase> {
    /**
     * Built when the class loads; its constructor starts the dispatcher thread, so the first use
     * of the class also starts dispatching.
     */
    private static AlertTransmissionWrapper instance = new AlertTransmissionWrapper();
    
    /**
     * Filled lazily under aliveServerExternalInfoLockObj by getAliveServerExternalProtocol, then
     * reused for every later link.
     */
    private static String aliveServerExternalProtocol;
    /**
     * Filled lazily under the same lock by getAliveServerExternalHost; an empty or null value
     * makes the next call try again.
     */
    private static String aliveServerExternalHost;
    private static final Object aliveServerExternalInfoLockObj = new Object();
    /**
     * store all alerts to be sent out if not already
     */
    private LinkedBlockingQueue<Alert> alertsQueue = new LinkedBlockingQueue<Alert>(AnalyticsMain.analytics.getAnalyticsConfiguration().getAlertQueueSize().intValue());
    /**
     * The AlertSender thread, which is responsible for sending notification out to installed plugins
     */
    private AlertSenderThread alertSenderThread = new AlertSenderThread();
    
    /**
     * True while the queue-full event is raised. It is read without a lock but changed only under
     * the lock on this instance, after a re-check and only when AnalyticsEngine.addEvent reports
     * success.
     */
    private volatile boolean isActive = false;
    /**
     * Time in milliseconds of the latest rejected offer. The constructor seeds it from the start
     * time of an active self alert, and the event is cancelled only once QUEUE_FULL_TIME_OUT has
     * passed since it.
     */
    private volatile long lastQueueFullTime = 0L;
    /**
     * Ids of alerts handed to the worker pool whose NotificationTask has not finished yet; the
     * dispatcher also waits on this object's monitor.
     */
    private ProcessedAlertIDs processAlertIds = new ProcessedAlertIDs();
    /**
     * Quiet period before the queue-full event is cancelled: 7 minutes, or 420000 ms.
     */
    private final static long QUEUE_FULL_TIME_OUT = TimeUnit.MINUTES.toMillis(7);
    /**
     * Runs self alerts one at a time, in the order they are submitted, on a thread separate from
     * the queue, so they still go out while the queue is full.
     */
    private ExecutorService selfAlertExecutor = Executors.newSingleThreadExecutor();
    /**
     * Alerts with this definition id are the queue-full alerts themselves; putting them through
     * the full queue would drop them.
     */
    private static final String SELF_ALERT_DEFINITION_ID = 
            "AlertDefinition-vCenter Operations Adapter-OutboundAlertQueueFullAlert";
    /**
     * Only alerts of this definition get an event message, read from their first alarm by
     * getNotificationEventMsg.
     */
    private static final String NOTIFICATION_ALERTDEF_ID = 
            "AlertDefinition-vCenter Operations Adapter-NotificationEventAlert";
    
    /**
     * One PluginState per plugin id, created lazily in sendAlertNotification and removed in
     * deletePluginInstance.
     */
    private Map<String, PluginState> pluginStates = new ConcurrentHashMap<String, PluginState>();
    
    /**
     * Per-plugin breaker. For example, three failures in a row, the third at time T, suppress the
     * plugin until T plus 5 minutes, while any success before that resets the count to zero.
     */
    private class PluginState {
    	private static final int MAX_FAIL_COUNT = 3;
    	private static final int SUPPRESS_TIME_MINS = 5;
    	
    	private int failCount = 0;
    	private long suppressUntil = 0;
    	
    	/**
    	 * The window is set only when the count reaches MAX_FAIL_COUNT; fewer failures leave
    	 * suppressUntil at zero, so the plugin keeps being called.
    	 */
    	public synchronized void failed() {
    		failCount += 1;
    		if (failCount >= MAX_FAIL_COUNT) {
    	    	suppressUntil = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(SUPPRESS_TIME_MINS);
    	    	logger.info("suppress the plugin temporarily due to its recent failures");
    		}
    	}
    	
    	/**
    	 * A single success clears both the count and any window, so failures must again be
    	 * consecutive to suppress.
    	 */
    	public synchronized void succeeded() {
    		failCount = 0;
    		suppressUntil = 0;
    	}
    	
    	/**
    	 * Zero means not suppressed. When a window has expired, this check also clears the count
    	 * and the window, so after that the plugin needs three new failures to be suppressed
    	 * again.
    	 */
    	public synchronized boolean isSuppressed() {
    		if (suppressUntil == 0) {
    			return false;
    		}
    		
    		if (System.currentTimeMillis() <= suppressUntil) {
    			return true;
    		} else {
    			logger.info("the plugin is no longer suppressed");
    			failCount = 0;
    			suppressUntil = 0;
    			return false;
    		}
    	}
    }
    
    /**
     * Returns the object built at class load; no lazy creation happens here.
     */
    public static AlertTransmissionWrapper getInstance() {
        return instance;
    }
        
    /**
     * Private constructor
     */
    private AlertTransmissionWrapper() {
        super();
        
        // initialize the current state of self alert
        try {
            SpringService.getInstance();
        	IResourceDataCachingService resourceDataCachingSrv =
        			(IResourceDataCachingService) SpringService.getBean(
        			        SpringService.Beans.DataService.LOCAL_CACHING, ResourceDataCachingService.class);
        			
        	Integer analyticsResId = AnalyticsMain.analytics.getAnalyticsResourceId();
        	if (null != analyticsResId) {
        		// Turns the integer resource id into the document id that the alert service is
        		// keyed by; a null result skips the lookup.
        		XDBDocumentID xdbId = resourceDataCachingSrv.getIdByIntegerId(analyticsResId);
        		if (null != xdbId) {
        			SpringService.getInstance();
        			IAlertDataService alertDataSrv = (IAlertDataService) SpringService.getBean(
        			        SpringService.Beans.DataService.ALERT_SHARDING_CLIENT,
                                    IAlertDataService.class);
        			Map<XDBDocumentID, Set<AlertData>> result = alertDataSrv.getAllActiveAlerts(Arrays.asList(xdbId), null);
        			if (null != result) {
        				Set<AlertData> alerts = result.get(xdbId);
        				if (null != alerts && !alerts.isEmpty()) {
        					// Stops at the first self alert found; its start time becomes
        					// lastQueueFullTime.
        					for (AlertData alertData : alerts) {
        						if (SELF_ALERT_DEFINITION_ID.equals(alertData.getAlertDefinitionId())) {
        							isActive = true;
        							lastQueueFullTime = alertData.getStartTimeUTC();
        							break;
        						}
        					}
        				}
        			}
        		}
        	}
        }
        catch (Exception ex) {
        	logger.error("Failed to load queue full alert, use default settings", ex);
        }
        if (logger.isDebugEnabled()) {
        	logger.debug("is queue full event active: " + isActive);
        	logger.debug("last queue full event time: " + lastQueueFullTime);
        }
        // start the alert sender thread
        this.alertSenderThread.start();
    }
    
    /**
     * Resolves the integer id through the controller's local caching service; the result may be
     * null, and callers handle that.
     */
    private XDBDocumentID getResourceXDBDocuementID(Integer id) {
        DataServiceContainer dataServiceContainer = ControllerMain.controller.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();        
        return localResourceDataCachingService.getIdByIntegerId(id);
    }
    
    /**
     * Null input gives null, so a missing document id yields no key instead of a lookup.
     */
    private ResourceKey getResourceKey(XDBDocumentID xdbDocId) {
        if (xdbDocId == null) {
            return null;
        }
        DataServiceContainer dataServiceContainer = ControllerMain.controller.getDataServiceContainer();
        IResourceDataCachingService localResourceDataCachingService = dataServiceContainer.getLocalResourceDataCachingService();
        return localResourceDataCachingService.getResourceKey(xdbDocId);
    }
    
    /**
     * Fields whose lookup returns null stay unset. alertInfo may be null, since getAlertDetailURL
     * returns null for one alert type. The event message is set only when it is non-empty.
     */
    private NotificationAlertBase createNotificationAlertBase(AlertBase alert, AlertInfo alertInfo) {
        NotificationAlertBase alertBase = new NotificationAlertBase(alert);
        XDBDocumentID xdbDocId = this.getResourceXDBDocuementID(alert.getResourceId());
        ResourceKey resourceKey = this.getResourceKey(xdbDocId);
        if (xdbDocId != null) {
            alertBase.setResourceUUID(xdbDocId.getUUID());
        }
        if (resourceKey != null) {
            alertBase.setResourceName(resourceKey.getResourceName());
            alertBase.setResourceKind(resourceKey.getResourceKind());
            alertBase.setAdapterKind(resourceKey.getAdapterKind());
        }
        alertBase.setAlertInfo(alertInfo);
        String eventMsg = getNotificationEventMsg(alert);
        if (eventMsg != null && !eventMsg.isEmpty()) {
            alertBase.setEventMsg(eventMsg);
        }
        return alertBase;
    }
    
    /**
     * Building the notification happens outside the try, so lookup errors reach the caller. Errors
     * from pushAlert, including the rethrown queue-full event failure, are only logged.
     */
    public void addAlertForAllPlugins(AlertBase alert) {        
        NotificationAlertBase alertBase = this.createNotificationAlertBase(alert, getAlertDetailURL(alert));       
        try {
            pushAlert(alertBase, State.NEW);
        } catch (Exception e) {
            logger.error("Error while trying to add alert", e);
        }
    }
    
    /**
     * Same path as add, but queued as UPDATED so plugins get updateAlert.
     */
    public void updateAlertForAllPlugins(AlertBase alert) {
        NotificationAlertBase alertBase = this.createNotificationAlertBase(alert, getAlertDetailURL(alert));
        try {
            pushAlert(alertBase, State.UPDATED);
        } catch (Exception e) {
            logger.error("Error while trying to update alert", e);
        }
    }
    
    /**
     * Same path as add, but queued as CANCELED so plugins get cancelAlert.
     */
    public void cancelAlertForAllPlugins(AlertBase alert) {
        NotificationAlertBase alertBase = this.createNotificationAlertBase(alert, getAlertDetailURL(alert));
        try {
            pushAlert(alertBase, State.CANCELED);
        } catch (Exception e) {
            logger.error("Error while trying to cancel alert", e);
        }
    }
    
    public AlertInfo getAlertInfo(String alertId, Integer alertResourceId) {
	boolean isVA = AnalyticsEngine.isVASetup();
        String host = getAliveServerExternalHost(isVA);
        String hostAddress = String.format("%s://%s", getAliveServerExternalProtocol(), host);
        String alertDetailURL = 
        	String.format("%s/ui/index.action#/object/%s/alertsAndSymptoms/alerts/%s", hostAddress, AnalyticsEngine.getUuidFromInteger(alertResourceId), alertId);
        
        return new AlertInfo(alertDetailURL, host, hostAddress);
    }
    
    private AlertInfo getAlertDetailURL(AlertBase alert) {
	if (alert.getType() == 8 
		&& alert.getSubtype().intValue() == 4) {
            // no detail link for alerts of this type and subtype
            return null;
	}
	
	// The alert's own UUID and its integer resource id, which getAlertInfo turns into a UUID, fill
	// the link.
	return getAlertInfo(alert.getAlertID().getUUID(), alert.getResourceId());
    }
    
    /**
     * isVA matters only on the call that first fills the cache; later calls return the cached host
     * whatever flag they pass. An empty result is logged, and the next call tries again.
     */
    private static String getAliveServerExternalHost(boolean isVA) {
    	if (null == aliveServerExternalHost || aliveServerExternalHost.isEmpty()) {
    		synchronized (aliveServerExternalInfoLockObj) {
    			if (null == aliveServerExternalHost || aliveServerExternalHost.isEmpty()) {
    				if(isVA) {
    					aliveServerExternalHost = getIPAddressOfLocalhost();
    				} else {
	    				AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();	    		    		
	    				String host = config.getAliveServerExternalHost();    		    		
	    				// A configured name of localhost is replaced with the local system's
	    				// address, since a link naming localhost would point at the reader's own
	    				// machine.
	    				if("localhost".equalsIgnoreCase(host)) {
	    					aliveServerExternalHost = getIPAddressOfLocalhost();
	    				} else {
	    					aliveServerExternalHost = host;
	    				}
    				}
    			}
    		}
    		if (null == aliveServerExternalHost || aliveServerExternalHost.isEmpty()) {
    			logger.error("Unable to fetch aliveServerExternalHost.");
    		}
    	}
    	
    	return aliveServerExternalHost;
    }
    private static String getIPAddressOfLocalhost() {
	return IPHelper.determineLocalSystemAddress();
	}
    
    /**
     * Only the exact string "http" selects http; anything else, including null or "HTTP", gives
     * https.
     */
    public static String getAliveServerExternalProtocol() {
    	if (null == aliveServerExternalProtocol || aliveServerExternalProtocol.isEmpty()) {
    		synchronized (aliveServerExternalInfoLockObj) {
    			if (null == aliveServerExternalProtocol || aliveServerExternalProtocol.isEmpty()) {
    				AnalyticsConfiguration config = AnalyticsMain.analytics.getAnalyticsConfiguration();
    	    		if ("http".equals(config.getAliveServerExternalProtocol())) {
    	    			aliveServerExternalProtocol = "http";
    	    		} else {
    	    			// Default to https
    	    			aliveServerExternalProtocol = "https";
    	    		}
    			}
    		}
    		if (null == aliveServerExternalProtocol || aliveServerExternalProtocol.isEmpty()) {
    			logger.error("Unable to fetch aliveServerExternalProtocol.");
    		}
    	}
    	
    	return aliveServerExternalProtocol;
    }
        
    /**
     * Self alerts go to their executor and never touch the queue or the queue-full state. For
     * other alerts, a rejected offer drops the alert, records the time and raises the event once;
     * an accepted offer may cancel the event. For example, with the last rejection at time t, an
     * accepted offer at t plus 6 minutes changes nothing, and one at t plus 7 minutes cancels the
     * event.
     */
    private void pushAlert(NotificationAlertBase alert, State state) {
        
        if (SELF_ALERT_DEFINITION_ID.equals(alert.getAlertDefinitionId())) {
            selfAlertExecutor.execute(new SelfAlertNotificationTask(new Alert(alert, state)));
            return;
        }
        // add alert into the queue
        if (logger.isDebugEnabled()) {
            logger.debug("Pushing alert into Alerts queue. curr size: " + alertsQueue.size() + " alert=" + (alert.getAlertID() != null ? alert.getAlertID().getUUID() : "null"));                        
        }
        // offer does not block, so callers never wait on a full queue; the alert is simply
        // discarded.
        if (!alertsQueue.offer(new Alert(alert, state))) {
            logger.error("Outbound notification queue is full, discard notification for alert " + alert.getAlertID().getUUID());
            // Updated on every rejection, before the isActive check, so each overflow pushes the
            // cancellation back by a full quiet period.
            lastQueueFullTime = System.currentTimeMillis();
            if (!isActive) {
                // The re-check inside the lock lets only one of several concurrent overflows raise
                // the event. If addEvent returns false, isActive stays false and the next overflow
                // tries again.
                synchronized (this) {
                    if (!isActive) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Create Alerts queue event. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                        }
                        try {
                            if (AnalyticsEngine.addEvent(createQueueFullEvent(true))) {
                                isActive = true;
                            }
                            else {
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Unable to Create Alerts queue event. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                                }
                            }
                        }
                        catch (Exception ex) {
                            logger.error("Error when creating queue full alert", ex);
                            throw ex;
                        }
                    }
                }
            }
        }
        else {
            if (logger.isDebugEnabled()) {
                logger.debug("Alerts queue size: " + alertsQueue.size() + " is not full");
            }
            // The same cancellation check also runs in the dispatcher loop, so the event is
            // cancelled even if no more alerts are pushed.
            long curTime = System.currentTimeMillis();
            if (curTime - lastQueueFullTime >= QUEUE_FULL_TIME_OUT) {
                if (isActive) {
                    synchronized (this) {
                        if (isActive) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Cancel Alerts queue event when doing push event. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                            }
                            try {
                                // isActive turns false only when the cancelling event is accepted;
                                // otherwise a later push or poll tries again.
                                if (AnalyticsEngine.addEvent(createQueueFullEvent(false))) {
                                    isActive = false;
                                }
                                else {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Unable to Cancel Alerts queue event when doing push event. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                                    }
                                }
                            }
                            catch (Exception ex) {
                                logger.error("Error when cancelling queue full alert", ex);
                                throw ex;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The parameter shadows the field; only the parameter decides whether a cancel date is set.
     * The raising and cancelling events differ only in that date, and all other values are fixed.
     */
    private EventBase createQueueFullEvent(boolean isActive) {
        EventBase me = new MessageEvent();        
        me.setNotificationMessage("Cannot send an outbound alert. The alert queue is full. Consider disabling or improving the performance of active outbound alert instances.");
        me.setEventClass(5);
        me.setEventSubclass(13);
        me.setResId(AnalyticsMain.analytics.getAnalyticsResourceId());
        me.setStartDate(System.currentTimeMillis());
        me.setType(2);
        me.setUpdateDate(me.getStartDate());        
        me.setState(1);
        me.setCriticality(4);
        me.setWatchWaitCycle(1);
        me.setManagedExternally(true);
        if (!isActive) {
            me.setCancelDate(System.currentTimeMillis());
        }
        return me;
    }
    
    /**
     * Only the first symptom is used, because the loop returns on its first pass. A null at any
     * step gives null, and so do non-matching definitions and empty symptom sets; exceptions are
     * logged and give null as well.
     */
    private String getNotificationEventMsg(AlertBase alert) {
        try {
            if (alert == null || !NOTIFICATION_ALERTDEF_ID.equals(alert.getAlertDefinitionId())) {
                return null;
            }
            Set<AlertBase.AlarmSymptomDef> symptoms = alert.getAlarms();
            if (symptoms == null || symptoms.isEmpty()) {
                return null;
            }
            for (AlertBase.AlarmSymptomDef symptom: symptoms) {
                if (symptom == null) {
                    return null;
                }
                XDBDocumentID alarmId = symptom.getAlarmId();
                if (alarmId == null || alarmId.getUUID() == null) {
                    return null;
                }
                // UUID.fromString throws IllegalArgumentException on a malformed id; the catch
                // below turns that into null.
                AlarmResourceTuple art = new AlarmResourceTuple(symptom.getResourceId(), UUID.fromString(alarmId.getUUID()));
                Set<AlarmResourceTuple> alarmResIds = Collections.singleton(art);
                IAlarmDataService alarmDataService = ControllerMain.controller.getDataServiceContainer().getAlarmShardingClient();
                // Only the first returned alarm is read, and its message becomes the event
                // message.
                List<AlarmData> alarmDataList = alarmDataService.getAlarmsByResourceIDs(null, alarmResIds);
                if (alarmDataList == null || alarmDataList.isEmpty()) {
                    return null;
                }
                AlarmData ad = alarmDataList.get(0);
                if (ad == null) {
                    return null;
                }
                return ad.getMessageInfo();
            }
        } 
        catch (Exception e) {
            logger.error("Failed to process Notification Alert", e);                    
        }
        return null;
    }
    
    /**
     * Decides which plugin method sendAlertNotification calls: addAlert, updateAlert or
     * cancelAlert.
     */
    private static enum State {
        NEW,
        UPDATED,
        CANCELED;        
    }
    
    /**
     * Immutable pair of notification and State, used both as the queue item and as the task
     * payload.
     */
    private class Alert  {
        private final NotificationAlertBase alert;
        private final State state;
        
        public Alert(NotificationAlertBase alert, State type) {
            this.alert = alert;
            this.state = type;
        }
        
        public NotificationAlertBase getAlert() {
            return alert;
        }
        
        public State getType() {
            return state;
        }
    }
    
    /**
     * Dumps every field by reflection for the no-matching-rules log line.
     */
    private String toString(AlertBase alert) {
        return new ReflectionToStringBuilder(alert).toString();
    }
    
    /**
     * Invokes all the plugins based on their notification rule settings
     */
    private void sendAlert(Alert alert) {
        // Rules are matched once per alert. Each plugin whose rule flag is off gets every alert,
        // with the whole list of matching rules, even when that list is empty, and before the
        // empty check below.
        List<NotificationRuleData> rules = NotificationRulesEngine.getInstance().getMatchingRules(alert.getAlert().getAlertBase());
        for (String pluginId : this.plugins.keySet()) {
            AlertPluginBase pluginInstance = this.plugins.get(pluginId);
            boolean isRuleEnabled = pluginInstance.describe().isRuleEnabled();
            if (!isRuleEnabled) {
                sendAlertNotification(pluginId, alert, pluginInstance, rules);
            }
        }
        
        // With no matching rules, only the plugins with their rule flag off have been notified.
        if (rules.size() == 0) {
            logger.info("No matching rules found for status = " + alert.getType() + " , alert = " + this.toString(alert.getAlert().getAlertBase()));
            return;
        }
        
        // For all other plugins
        Map<String, List<NotificationRuleData>> pluginRuleMap = new HashMap<String, List<NotificationRuleData>>();
        // Groups rules by plugin UUID. For example, rule r1 for p1, r2 for p2 and r3 for p1 give
        // p1 with [r1, r3] and p2 with [r2].
        for (NotificationRuleData rule : rules) {
            String pluginId = rule.getPluginID().getUUID();
            List<NotificationRuleData> ruleList = pluginRuleMap.get(pluginId);
            if (ruleList == null) {
                ruleList = new ArrayList<NotificationRuleData>();
                pluginRuleMap.put(pluginId, ruleList);
            }
            ruleList.add(rule);
        }
        
        // Each plugin is called once with only its own matching rules, however many of them
        // matched.
        for (Map.Entry<String, List<NotificationRuleData>> entry : pluginRuleMap.entrySet()) {
            String pluginId = entry.getKey();
            // A rule may name a plugin id that is not installed; plugins.get then returns null,
            // and sendAlertNotification ignores it.
            AlertPluginBase pluginInstance = plugins.get(pluginId);
            sendAlertNotification(pluginId, alert, pluginInstance, entry.getValue());
        }        
    }

	/**
	 * Runs on worker threads, so the lookup and insert of the state share one lock on
	 * pluginStates; without it, two workers could create separate states for one plugin and split
	 * its failure count. Throwable is caught, so even an Error from a plugin counts as a failure
	 * and does not end the worker thread.
	 */
	private void sendAlertNotification(String pluginId, Alert alert, AlertPluginBase pluginInstance, List<NotificationRuleData> rules) {
		if (null == pluginInstance) {
			return;
		}
		PluginState pluginState;
		synchronized (pluginStates) {
			pluginState = pluginStates.get(pluginId);
			if (null == pluginState) {
				pluginState = new PluginState();
				pluginStates.put(pluginId, pluginState);
			}
		}
		
		if (!pluginState.isSuppressed()) {
	        try {
	        	// Set the ContextClassLoader to the plugin class loader.
	        	ClassLoader classLoader = GenericPluginLoader.getInstance().getClassLoader(pluginInstance.getPluginInfo().getPluginKey());
				// Sets the plugin's own loader as the context loader, so classes and resources the
				// plugin loads by that loader resolve from its package.
				Thread.currentThread().setContextClassLoader(classLoader);
		            
	            if (alert.getType() == State.NEW) {
	                pluginInstance.addAlert(alert.getAlert(), rules);
	            }
	            else if (alert.getType() == State.UPDATED) {
	                pluginInstance.updateAlert(alert.getAlert(), rules); 
	            }
	            else if (alert.getType() == State.CANCELED) {
	                pluginInstance.cancelAlert(alert.getAlert(), rules);                        
	            }
	            // Reached only when the state-specific call returns normally, which resets the
	            // plugin's failure count.
	            pluginState.succeeded();
	        }
	        catch (Throwable e) {
	            logger.error("Error while trying to send alert notification by plugin " + pluginInstance.getPluginInfo().getPluginKey(), e);
	            // count the failure against the plugin
	            pluginState.failed();
	        }
		}
		else {
			logger.info(String.format("Plugin %s is suppressed for alert %s due to its recent failures", pluginId, alert.getAlert().getAlertID().getUUID()));
		}
	}

    /**
     * The single consumer of alertsQueue; it also cancels the queue-full event when the queue is
     * idle.
     */
    private class AlertSenderThread extends BaseThread {
        private BlockingThreadPoolExecutor executor;
        
        public AlertSenderThread() {
            super("Alert Notification Dispatcher");
            // Worker count comes from configuration and also limits how many notifications can run
            // at once.
            executor = new BlockingThreadPoolExecutor(AnalyticsMain.analytics.getAnalyticsConfiguration().getAlertNotificationThreads());
        }
        
        public void run() {
            while (!this.checkStopEvent()) {
                try {
                    // wait for any alerts to send out
                	if (logger.isDebugEnabled()) {
                		logger.debug("Alerts queue size: " + alertsQueue.size() + " before polling from the queue");                		
                	}
                    // The 60 second timeout makes the loop recheck the stop flag and the
                    // queue-full cancellation at least once a minute, even with no traffic.
                    Alert alert = alertsQueue.poll(60, TimeUnit.SECONDS);
                    // announce the event if it should be cancelled
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastQueueFullTime >= QUEUE_FULL_TIME_OUT) {
                        if (isActive) {
                            synchronized (AlertTransmissionWrapper.this)
                            {  
                                if (isActive) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Cancel Alerts queue event on poll. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                                    }
                                    try {
                                        if (AnalyticsEngine.addEvent(createQueueFullEvent(false))) {
                                            isActive = false;
                                        }
                                        else {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Unable to cancel Alerts queue event on poll. size: " + alertsQueue.size() + " lastQueueFullTime=" + lastQueueFullTime);                        
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        logger.error("Error when creating queue full alert", ex);
                                        throw ex;
                                    }
                                }
                            }                            
                        }
                    }
                    // Serializes work per alert id. If a notification for the same id is still
                    // running, the dispatcher waits until its NotificationTask removes the id and
                    // notifies, which keeps new, update and cancel for one alert in order across
                    // workers. While it waits, every later alert waits too.
                    if (alert != null) {
                        final UUID alertId = UUID.fromString(alert.getAlert().getAlertID().getUUID());
                        if (alertId == null) {
                            logger.error("unexpected null alertId");
                            continue;
                        }
                        synchronized (processAlertIds)
                        {
                            while (processAlertIds.hasAlert(alertId))
                            {
                                try {
                                    // An interrupt is ignored, and the loop checks the id again.
                                    processAlertIds.wait();
                                } catch (InterruptedException e) {
                                    // do nothing
                                }
                            }
                            // add the alertId to processAlertIds
                            processAlertIds.addAlert(alertId);
                        }
                        // Blocks on the executor's semaphore when all workers are busy, so a slow
                        // plugin slows draining and the queue fills up.
                        this.executor.execute(new NotificationTask(alert));
                    }
                }
                catch (Exception e) {
                    logger.error("Exception in Alert Sender thread", e);
                }
            }
            // Reached after the stop event; tasks already submitted still finish, and alerts left
            // in the queue are not dispatched.
            executor.shutdown();
        }
    }
    
    /**
     * Drops the plugin's suppression state, so a plugin added again under the same id starts with
     * no failures.
     */
    @Override
	public boolean deletePluginInstance(String pluginId) {
    	boolean deleted = super.deletePluginInstance(pluginId);
    	if (deleted) {
    		pluginStates.remove(pluginId);
    	}
    	
    	return deleted;
    }

    /**
     * Calls sendAlert directly, outside processAlertIds, so self alerts are not ordered against
     * other notifications for the same id.
     */
    public class SelfAlertNotificationTask implements Runnable {
        private Alert alert;
        
        public SelfAlertNotificationTask(Alert alert) {
            this.alert = alert;            
        }
        
        public void run() {
            try {
                sendAlert(alert);
            }
            catch (Exception e) {
                logger.error("Exception in self alert notification task", e);
            }            
        }
    }
    
    /**
     * The finally block removes the id and wakes the dispatcher whether or not sending failed.
     * notify is enough because, in this class, only the dispatcher waits on processAlertIds.
     */
    public class NotificationTask implements Runnable {
        private Alert alert;
    	
        public NotificationTask(Alert alert) {
            this.alert = alert;
        }
    	
        public void run() {
            UUID alertId = null;
            try {
                alertId = UUID.fromString(alert.getAlert().getAlertID().getUUID());
                sendAlert(alert);
            } catch (Exception e) {
                logger.error("Error while sending alert notification", e);
            } finally {
                if (alertId == null)
                {
                    logger.error("unexpected null alertId");
                } 
                else
                {
                    synchronized (processAlertIds)
                    {
                        if (processAlertIds.removeAlert(alertId))
                        {
                            processAlertIds.notify();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * A fixed pool of bound threads whose execute blocks instead of queuing without limit. The
     * semaphore holds bound permits: one is taken per submission and returned in afterExecute. For
     * example, with bound 4, a fifth execute waits until one of the four running tasks ends.
     */
    public static class BlockingThreadPoolExecutor extends ThreadPoolExecutor {
        private Semaphore semaphore;
        public BlockingThreadPoolExecutor(int bound)
        {
            super(bound, bound, 0L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            semaphore = new Semaphore(bound);
        }

        @Override
        public void execute(Runnable task)
        {
            boolean acquired = false;
            do {
                try {
                    semaphore.acquire();
                    acquired = true;
                } catch (final InterruptedException e)
                {
                    // On interrupt, the method returns without submitting the task.
                    logger.info("interrupted in BlockingThreadPoolExecutor.execute");
                    return;
                }
            } while(!acquired);
            
            try {
                super.execute(task);
            } catch (Throwable e) {
                // A rejected submission never reaches afterExecute, so its permit is returned here
                // before the failure is rethrown.
                semaphore.release();
                throw new RuntimeException("failed to execute the task", e);
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            // Runs after each task, whether it ended normally or threw, so every permit taken in
            // execute is returned.
            semaphore.release();
        }
    }

    /**
     * Thread-safe set of in-flight alert ids; the dispatcher and workers also use the instance as
     * their wait and notify monitor.
     */
    public static class ProcessedAlertIDs
    {
        private Set<UUID> alertIds = new HashSet<UUID>();
        public synchronized boolean hasAlert(UUID id)
        {
            return alertIds.contains(id);
        }
        public synchronized void addAlert(UUID id)
        {
            alertIds.add(id);
        }
        
        /**
         * Returns whether the id was present, so the caller notifies only when the set actually
         * changed.
         */
        public synchronized boolean removeAlert(UUID id)
        {
            return alertIds.remove(id);
        }
    }
}
