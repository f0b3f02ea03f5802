/*
 * Raises, escalates and cancels alert events about corrupted FSDB data files, attaching each event
 * to the FSDB's own resource and naming the affected resource by an "H" or "R" prefix plus its id
 * at the end of the message text. Callers report a corruption (repaired or not), a failed HA sync
 * or a successful sync, and the first call lazily loads the FSDB resource id and UUID. With HA
 * enabled, existing alarms are replayed by parsing their messages. Two synchronized sets track
 * which prefixes have an open "trying to sync" alert and which already got a sync-failed alert, so
 * sync outcomes only alert for resources reported as corrupted and a sync failure alerts once.
 * Events with a cancel date are posted twice through the analytics client, first open and then
 * cancelled.
 */
package com.vmware.vcops.fsdb;

import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.MessageEvent;
import com.galvarex.alive.controller.ControllerMain;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.model.alarm.AlarmResult;
import com.vmware.vcops.platform.api.model.alarm.dataobject.Alarm;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmField;
import com.vmware.vcops.platform.api.model.alarm.query.AlarmSearchParam;
import com.vmware.vcops.platform.api.model.alarm.query.SortCriteria;
import com.vmware.vcops.platform.common.analytics.AnalyticsClient;
import com.vmware.vcops.platform.common.controller.IControllerApi;

import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

public class FsdbAlertManager
{

    /**
     * Each constant pairs a message ending in "resource id - ", a criticality and whether the
     * event is raised already cancelled; extractResId matches stored alarms by these texts as
     * prefixes, so rewording a message stops older alarms from being recognized.
     */
    enum FSDBCorruptionMessage {
        REAPAIRED_NONHA("FSDB corruption detected. The system has partially recovered your data. Some data blocks may be lost. You should consider contacting Customer Support"
                + " : Affected data for resource id - ", 2, true), REPAIR_FAIL_NONHA(
                "FSDB recovery failed. Please contact Customer Support"
                + " : Affected data for resource id - ", 4, false), TRYING_TO_SYNC_HA(
                "FSDB corruption is detected. HA is enabled on cluster, a cluster synchronization has been initiated to attempt recovery of corrupted data,"
                + " in certain cases data may be lost : Affected data for resource id - ", 2, true), SYNCHED_AFTER_REPAIR_HA(
                "FSDB synchronization complete. Files are up to date"
                + " : Affected data for resource id - ", 1, true),SYNC_FAILED_AFTER_REPAIR_HA(
                        "FSDB synchronization failed. Please contact Customer Support"
                + " : Affected data for resource id - ", 4, false), REPAIR_FAIL_HA("Local recovery failed. Unable to proceed. Please contact Customer Support"
                + " : Affected data for resource id - ", 4, false);

        private final String msg;
        private final int criticality;
        /**
         * When true, constructEvent stamps a cancel date, and sentAlert then posts the event open
         * and immediately cancelled.
         */
        private final boolean isCancel;

        private FSDBCorruptionMessage(String msg, int criticality, boolean isCancel)
        {
            this.msg = msg;
            this.criticality = criticality;
            this.isCancel = isCancel;
        }

        public String getMsg()
        {
            return this.msg;
        }

        public int getCriticality()
        {
            return this.criticality;
        }

        public boolean isCancel()
        {
            return this.isCancel;
        }

        @Override
        public String toString()
        {
            return msg;
        }

    }

    private static final Logger logger = Logger.getLogger(FsdbAlertManager.class);

    private static final String rollupPrefix = "H";
    private static final String regularPrefix = "R";
    private static final int RESID_PREFIX_DIST = 2; // skips the "- " before the resource id prefix

    private final AnalyticsClient analyticsClient;
    /**
     * Prefixes of resources with an open "trying to sync" alert; added in constructEvent and when
     * replaying alarms, removed on successful sync.
     */
    private final Collection<String> alertedResources = Collections
            .synchronizedSet(new TreeSet<String>());
    /**
     * Prefixes that already received a sync-failed alert, so generateAlertForFailedSync raises it
     * at most once per prefix until a successful sync clears it.
     */
    private final Collection<String> syncFailedResources = Collections.synchronizedSet(new TreeSet<String>());

    private final boolean isHAEnabled;

    private volatile UUID fsdbResUuid;
    /**
     * -1 means not loaded yet; every entry point checks it before constructEvent, which asserts it
     * is set.
     */
    private volatile Integer fsdbResId = -1;

    public FsdbAlertManager(AnalyticsClient analyticsClient, boolean isHAEnabled)
    {
        this.analyticsClient = analyticsClient;
        this.isHAEnabled = isHAEnabled;
    }

    void generateAlertForCorruptedFile(int resourceId, String fileName,
            boolean isRepaired, boolean isRollup)
    {
        // late loading stuff
        if (fsdbResId == -1)
        {
            // Retrieval must come first because fillAlertedResources queries alarms by
            // fsdbResUuid.
            retrieveFsdbResIdAndUuid();
            fillAlertedResources();
        }
        logger.info("Generateing alert for resId : " + resourceId
                + ", fileName : " + fileName + ", repaired : " + isRepaired);
        // If repaired, raise the "trying to sync" alert with HA or the
        // "repaired" alert without HA, otherwise raise the matching
        // "repair failed" alert.
        FSDBCorruptionMessage fsdbCorruptionMessage = null;
        if (isRepaired)
        {
            // repaired
            fsdbCorruptionMessage = isHAEnabled ? FSDBCorruptionMessage.TRYING_TO_SYNC_HA
                    : FSDBCorruptionMessage.REAPAIRED_NONHA;
        }
        else
        {
            // not repaired
            fsdbCorruptionMessage = isHAEnabled ? FSDBCorruptionMessage.REPAIR_FAIL_HA
                    : FSDBCorruptionMessage.REPAIR_FAIL_NONHA;
        }
        // In HA mode the "trying to sync" case also records the prefix in alertedResources inside
        // constructEvent, which later lets sync results match it.
        EventBase event = constructEvent(fsdbCorruptionMessage, resourceId,
                isRollup);
        // The send result is ignored here, so a failed post is only logged.
        sentAlert(event);
    }

    private void retrieveFsdbResIdAndUuid()
    {
        // double-checked lazy initialization
        if (fsdbResId == -1)
        {
            synchronized (fsdbResId)
            {
                if (fsdbResId == -1)
                {
                    // Requires FsdbMain.fsdb to be initialized before the first alert is
                    // generated.
                    fsdbResId = FsdbMain.fsdb.getFsdbResourceId();
                    fsdbResUuid = FsdbMain.fsdb.getFsdbResourceUuid();
                }
            }
        }
    }

    /**
     * Only does anything with HA enabled; the replay in extractResId depends on order, since a
     * "synchronization complete" alarm removes a prefix that an earlier "trying to sync" alarm
     * added, which is why the query sorts by start time.
     */
    private void fillAlertedResources()
    {
        if (isHAEnabled)
        {
            assert fsdbResUuid != null : "FSDB resource UUID is null!";

            IControllerApi controllerApi = ControllerMain.controller
                    .getControllerApiServer();
            AlarmSearchParam alarmSearchParam = new AlarmSearchParam();
            alarmSearchParam.setSortCriteria(new SortCriteria(
                    AlarmField.start_time));
            alarmSearchParam.setResourceIds(Collections.singleton(fsdbResUuid));
            alarmSearchParam.setFetchCount(false);
            AlarmResult alarmResult = controllerApi
                    .queryAlarms(alarmSearchParam);
            if (alarmResult.isFailedCompletely())
            {
                logger.error("Failed to fetch alarms");
            }
            for (Alarm alarm : alarmResult.getAlarms())
            {
                String alarmMsg = alarm.getMessageInfo();
                extractResId(alarmMsg);
            }

        }

    }

    /**
     * Messages matching none of the three HA prefixes, such as repair-failed or non-HA ones, leave
     * both sets unchanged.
     */
    private void extractResId(String msg)
    {
        try
        {
            if (msg.startsWith(FSDBCorruptionMessage.TRYING_TO_SYNC_HA.getMsg()))
            {
                alertedResources.add(getAlarmPrefix(msg));
            }
            else if(msg.startsWith(FSDBCorruptionMessage.SYNC_FAILED_AFTER_REPAIR_HA.getMsg())){
                syncFailedResources.add(getAlarmPrefix(msg));
            } else if (msg.startsWith(FSDBCorruptionMessage.SYNCHED_AFTER_REPAIR_HA.getMsg()))
            {
                alertedResources.remove(getAlarmPrefix(msg));
                syncFailedResources.remove(getAlarmPrefix(msg));
            }
        }
        catch (NumberFormatException nfe)
        {
            logger.error("Wrong alert message format!");
        }
    }
    
    private String getAlarmPrefix(String alarm_msg){
        
        // For a message ending "resource id - R42", lastIndexOf finds the dash, skipping two
        // characters lands on 'R', and the result is "R42".
        return alarm_msg.substring(alarm_msg.lastIndexOf('-') + RESID_PREFIX_DIST, alarm_msg.length());
    }

    /**
     * Returns true only if every post succeeded; if the open post fails, the cancelled one is
     * never sent.
     */
    private boolean sentAlert(EventBase event)
    {
        if (event.getCancelDate() != null)
        {

            // The second event is built before the cancel date is cleared, and it gets a fresh
            // cancel timestamp after the open event has been posted.
            EventBase canceledEvent = new MessageEvent(event);
            event.setCancelDate(null);
            PlatformResult platformResult = this.analyticsClient
                    .addEvent(event);
            if (!platformResult.isSucceededCompletely())
            {
                logger.error("Failed to add an event with msg: "
                        + platformResult.getErrorMessage());
                return false;
            }
            event = canceledEvent;
            event.setCancelDate(System.currentTimeMillis());
        }
        PlatformResult platformResult = this.analyticsClient.addEvent(event);
        if (!platformResult.isSucceededCompletely())
        {
            logger.error("Failed to add an event with msg: "
                    + platformResult.getErrorMessage());
            return false;
        }
        return true;

    }

    /**
     * Requires the prefix to be in alertedResources and absent from syncFailedResources; for resId
     * 42, not rollup, the key is "R42".
     */
    void generateAlertForFailedSync(int resId, boolean isRollup)
    {
        if (fsdbResId == -1)
        {
            retrieveFsdbResIdAndUuid();
            fillAlertedResources();
        }
        String resIdPrefix = constructResIdPrefix(resId, isRollup);
        // allow to alert on failed sync only for the resources that has been
        // corrupted
        if (!syncFailedResources.contains(resIdPrefix) && alertedResources.contains(resIdPrefix))
        {
            FSDBCorruptionMessage fsdbCorruptionMessage = FSDBCorruptionMessage.SYNC_FAILED_AFTER_REPAIR_HA;
            EventBase event = constructEvent(fsdbCorruptionMessage, resId,
                    isRollup);
            if (sentAlert(event))
            {
                // Recorded only after a successful send, so a failed post allows a retry on the
                // next call.
                syncFailedResources.add(resIdPrefix);
            }

        }

    }

    /**
     * Rollup files get "H", others "R", so (7, true) gives "H7"; getAlarmPrefix parses this same
     * format back from message text.
     */
    private String constructResIdPrefix(int resId, boolean isRollup)
    {
        return (isRollup ? rollupPrefix : regularPrefix) + resId;
    }

    /**
     * This path loads only the id and not the alarm history, so it acts only on prefixes already
     * in alertedResources.
     */
    void cancelAlertAfterSuccessfulSync(int resourceId, boolean isRollup)
    {
        String resIdPrefix = constructResIdPrefix(resourceId, isRollup);
        if (alertedResources.contains(resIdPrefix))
        {
            if (fsdbResId == -1)
            {
                retrieveFsdbResIdAndUuid();
            }
            EventBase event = constructEvent(
                    FSDBCorruptionMessage.SYNCHED_AFTER_REPAIR_HA, resourceId,
                    isRollup);
            sentAlert(event);
            // Both sets are cleared whether or not the send succeeded.
            alertedResources.remove(resIdPrefix);
            syncFailedResources.remove(resIdPrefix);
        }
    }

    /**
     * The event's resource is always the FSDB's own id, not resourceId; the affected resource
     * appears only as the prefix appended to the message.
     */
    private EventBase constructEvent(FSDBCorruptionMessage fsdbCorruptionMessage,
            int resourceId, boolean isRollup)
    {
        assert fsdbResId != -1 : "FSDB resource ID is null!";

        EventBase event = new MessageEvent();
        event.setEventClass(5);
        event.setEventSubclass(17);
        event.setResId(fsdbResId);
        event.setStartDate(System.currentTimeMillis());
        event.setType(1);
        event.setState(1);
        event.setCriticality(fsdbCorruptionMessage.getCriticality());
        event.setWatchWaitCycle(1);
        event.setManagedExternally(true);
        String prefix = constructResIdPrefix(resourceId, isRollup);
        event.setNotificationMessage(fsdbCorruptionMessage.getMsg() + prefix);
        event.setUpdateDate(System.currentTimeMillis());
        // Cancel-type messages get a cancel date, which is what makes sentAlert post them in two
        // steps.
        if (fsdbCorruptionMessage.isCancel)
        {
            event.setCancelDate(System.currentTimeMillis());
        }

        // The prefix is recorded when the event is built, before sentAlert runs, so it is tracked
        // even if the post later fails.
        if (isHAEnabled
                && fsdbCorruptionMessage == FSDBCorruptionMessage.TRYING_TO_SYNC_HA)
        {
            alertedResources.add(prefix);
        }

        return event;

    }
}
