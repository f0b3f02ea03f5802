/*
 * Builds a single-member Geode cache that serves the shard's alarm and alert modules through the
 * function handler and stores a HostSystem resource with id 8. A static cpu|usage threshold of 80
 * is crossed by 95, and the violation is saved as an alarm, which gives it the id the alert refers
 * to. An active alert naming that alarm is then stored through AlertDistributorServer. Reading the
 * host's active alerts from the alert data service returns exactly that alert, with no cancel date
 * and the same trigger alarm. The finally block shuts Spring down and closes the cache for the
 * next test.
 */
package com.galvarex.alive.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants.AlertStateEnum;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.analytics.dataobject.HTObjectWrapper;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.sharding.AlarmShardingModule;
import com.vmware.vcops.sharding.AlertShardingModule;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
import org.junit.jupiter.api.Test;

/** A value over a hard threshold raises an alarm, and the problem alert of that alarm is stored as an active alert. */
class AlertDistributorServerTest {

    @Test
    void violationBecomesStoredActiveAlert() {
        PlatformEnvironment.initialize("1");
        // Only the shard groups are set here; no analytics function is called in this test.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").set("groups", "SHARD_GROUP," + PlatformEnvironment.getShardInstanceName()).create();
        try {
            // the handler registers itself once a JVM; closing an earlier cache dropped it
            FunctionService.registerFunction(GemfireFunctionHandler.getInstance());
            // the shard's alarm and alert modules, served through the function handler as the sharding manager does
            AlarmShardingModule alarms = new AlarmShardingModule();
            // The alarm module is registered first so that the alarm can be saved before the alert
            // that names it.
            alarms.init(cache, PlatformEnvironment.getShardInstanceName());
            GemfireFunctionHandler.getInstance().registerHandler(alarms.getServer());
            AlertShardingModule alerts = new AlertShardingModule();
            alerts.init(cache, PlatformEnvironment.getShardInstanceName());
            GemfireFunctionHandler.getInstance().registerHandler(alerts.getServer());
            // The host's id is kept because active alerts are looked up by resource document id.
            XDBDocumentID hostId = new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), 8);
            SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class).insertOrUpdateResources(
                    Collections.singletonList(new ResourceData(hostId, new ResourceKey("host-8", "HostSystem", "VMWARE"), null, null, 5,
                            ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false)));

            MetricKey cpu = new MetricKey("cpu", "usage");
            HTObjectWrapper threshold = new HTObjectWrapper(new SymptomConditionInfo(new HTCondition(cpu, 1, false,
                    Constants.ValueTypeEnum.NUMERIC, 80.0, null, Constants.ThresholdTypeEnum.STATIC, null),
                    AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, "sd-cpu", "CPU high", 1, 1), false);
            // 95 at 60000 crosses the static 80 threshold, so check yields the violation that
            // becomes the alarm.
            ValueEvent violation = threshold.check(8, 3, cpu, 60000, 95, null, null);
            // Saving sets the violation's alarm id, which the alert refers to in two places below.
            assertTrue(AlarmDistributorServer.getInstance().saveAlarm(violation, 3, 1, "VMWARE|HostSystem|cpu|usage"));

            // the alert of the violated symptom set as the alert definition's wrapper constructs it: no cancel date
            AlertBase alert = new AlertBase();
            // The alert's active alarm is the one just saved, tied to symptom sd-cpu and resource
            // 8.
            alert.addActiveAlarm("set-1", true, null, violation.getxAlarmID(), Collections.singletonList("sd-cpu"), 8);
            alert.setTriggerAlarmID(violation.getxAlarmID());
            alert.setResourceId(8);
            alert.setAlertDefinitionId("ad-cpu");
            alert.setCriticality(AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL.getLevel());
            alert.setType(16);
            alert.setSubtype(3);
            alert.setStartDate(60000L);
            alert.setUpdateDate(60000L);
            // as the problem alert manager adds it
            alert.setControlState(AlertStateEnum.ALERT_STATE_OPEN);
            alert.setSuspendUntilUTC(0L);
            // The returned document id must match the id of the stored alert read back below.
            XDBDocumentID alertId = AlertDistributorServer.getInstance().storeAlert(alert);
            assertNotNull(alertId);

            IAlertDataService stored = SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
            // Results are keyed by the resource ids asked for, so the host's set is taken from the
            // map under hostId.
            Set<AlertData> active = stored.getAllActiveAlerts(Collections.singleton(hostId), null).get(hostId);
            assertEquals(1, active.size());
            AlertData data = active.iterator().next();
            assertEquals(alertId, data.getId());
            AlertBase loaded = AlertData.alertFromAlertData(data);
            // An alert stored without a cancel date comes back with none, which is why it counts
            // as active.
            assertNull(loaded.getCancelDate());
            assertEquals(violation.getxAlarmID(), loaded.getTriggerAlarmID());
        } finally {
            // Spring is shut down before the cache it uses is closed.
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
