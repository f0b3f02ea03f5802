/*
 * Builds a single-member Geode cache that serves the shard's alarm module through the function
 * handler and stores a VirtualMachine resource with id 7. It then drives a static cpu|usage
 * threshold of 90 with the value 95 to get a violation and saves it as an alarm through
 * AlarmDistributorServer. The alarm is read back by time window and cancelled, and its cancel time
 * is checked in the alarm data service. Last, the analytics test API is invoked by function name
 * on ANALYTICS_GROUP to create a second alarm in a later window. The finally block shuts Spring
 * down before closing the cache, so the next test can build a fresh one.
 */
package com.galvarex.alive.dbaccess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.dataobject.events.EventBase;
import com.galvarex.alive.common.dataobject.events.ValueEvent;
import com.galvarex.alive.common.util.CommonConstants.ResourceFlagEnum;
import com.galvarex.analytics.dataobject.HTObjectWrapper;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.resource.IResourceDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.resource.ResourceKey;
import com.vmware.vcops.analytics.AnalyticsTestServer;
import com.vmware.vcops.analytics.symptomdef.SymptomConditionInfo;
import com.vmware.vcops.common.violation.NumericViolation;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.PlatformEnvironment;
import com.vmware.vcops.platform.common.XDBDocumentID;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;
import com.vmware.vcops.sharding.AlarmShardingModule;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
import org.junit.jupiter.api.Test;

/**
 * A hard threshold violation becomes an alarm kept in the shard of its resource, read back and cancelled; the analytics
 * members' test API, called by name through the function handler, keeps one the same way.
 */
class AlarmDistributorServerTest {

    @Test
    void violationIsStoredAsAlarmAndCancelled() {
        PlatformEnvironment.initialize("1");
        // An mcast-port of 0 and empty locators keep the cache from joining other members.
        // ANALYTICS_GROUP is listed so that the onMembersPR call further down reaches this member;
        // the shard groups let the alarm module serve the shard.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").set("groups", "ANALYTICS_GROUP,SHARD_GROUP," + PlatformEnvironment.getShardInstanceName()).create();
        try {
            // the handler registers itself once a JVM; closing an earlier cache dropped it
            FunctionService.registerFunction(GemfireFunctionHandler.getInstance());
            // the shard's alarm module, served through the function handler as the sharding manager does
            AlarmShardingModule module = new AlarmShardingModule();
            // The module is initialised on this cache under this node's shard instance name, and
            // its server is then registered so that function calls reach it.
            module.init(cache, PlatformEnvironment.getShardInstanceName());
            GemfireFunctionHandler.getInstance().registerHandler(module.getServer());
            // The resource id 7 is the same id used for the threshold check and the alarm queries
            // below.
            ResourceData vm = new ResourceData(new XDBDocumentID(ObjectType.RESOURCE, UUID.randomUUID().toString(), 7),
                    new ResourceKey("vm-7", "VirtualMachine", "VMWARE"), null, null, 5, ResourceFlagEnum.RESOURCE_STATE_ACTIVE, false);
            SpringService.getBean(SpringService.Beans.DataService.RESOURCE, IResourceDataService.class)
                    .insertOrUpdateResources(Collections.singletonList(vm));

            MetricKey cpu = new MetricKey("cpu", "usage");
            HTObjectWrapper threshold = new HTObjectWrapper(new SymptomConditionInfo(new HTCondition(cpu, 1, false,
                    Constants.ValueTypeEnum.NUMERIC, 90.0, null, Constants.ThresholdTypeEnum.STATIC, null),
                    AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL, "sd-cpu", "CPU high", 1, 1), false);
            // 95 at time 60000 crosses the static 90 threshold, so check returns a violation
            // event; the later calls rely on it being non-null.
            ValueEvent violation = threshold.check(7, 3, cpu, 60000, 95, null, null);

            AlarmDistributorServer alarms = AlarmDistributorServer.getInstance();
            // Saving assigns the alarm id to the event itself, which is what the next assertion
            // checks.
            assertTrue(alarms.saveAlarm(violation, 3, 1, "VMWARE|VirtualMachine|cpu|usage"));
            assertNotNull(violation.getxAlarmID());
            // The window from 0 to 120000 contains the alarm's time of 60000.
            List<EventBase> contributing = alarms.getContributingAlarms(7, 0, 120000);
            assertEquals(1, contributing.size());
            ValueEvent alarm = (ValueEvent) contributing.get(0);
            assertEquals(violation.getxAlarmID(), alarm.getxAlarmID());
            assertEquals(95.0, ((NumericViolation) alarm.getViolation()).getValue());

            // The cancel time of 120000 is read back unchanged from the sharding client's data
            // service.
            assertTrue(alarms.cancelAlarm(violation, 120000));
            IAlarmDataService stored = SpringService.getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT, IAlarmDataService.class);
            assertEquals(Long.valueOf(120000), stored.fetchById(7, violation.getxAlarmID()).getCancelTimeUTC());

            // AlarmDistributorServer keeps the data services of the first test that uses it, so the test API is called here
            GemfireFunctionHandler.getInstance().registerHandler(new AnalyticsTestServer(null));
            // The test server is invoked by its function name with resource 7 and a new violation
            // of 97 at time 180000.
            PlatformResult created = GemfireFunctionExecutor.onMembersPR("AnalyticsTestInterface.createTestAlarm", "ANALYTICS_GROUP", null,
                    new Object[] { 7, threshold.check(7, 3, cpu, 180000, 97, null, null), 3, 1, "VMWARE|VirtualMachine|cpu|usage" },
                    PlatformResult.class, new PlatformTracer("createTestAlarm"));
            assertFalse(created.anyFailure(), created.getErrorMessage());
            // The window from 150000 to 240000 holds only the alarm at 180000; the one at 60000
            // lies outside it.
            assertEquals(1, alarms.getContributingAlarms(7, 150000, 240000).size());
        } finally {
            // Spring is shut down before the cache it uses is closed.
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
