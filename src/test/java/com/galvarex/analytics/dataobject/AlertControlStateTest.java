/*
 * Starts an analytics test node in a temporary folder and drives one host's alert through its
 * whole life. The test stores a critical CPU symptom definition and a health alert definition,
 * feeds samples above the threshold until an active alert is stored, then checks the health badge
 * alarm. It then suspends and cancels the alert through cluster functions. The steps must run in
 * this order: definitions before samples, the stored alert before the suspend, and the session
 * entry before the suspend call that names it. The one-element `stored` array carries the alert
 * found by the polling lambda into the later steps.
 */
package com.galvarex.analytics.dataobject;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertCriticalityEnum;
import com.galvarex.alive.common.adapter3.events.EventConstants.AlertStatusEnum;
import com.galvarex.analytics.AnalyticsTestNode;
import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alarm.IAlarmDataService;
import com.vmware.statsplatform.persistence.alert.AlertData;
import com.vmware.statsplatform.persistence.alert.IAlertDataService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.global.UserDataService;
import com.vmware.statsplatform.persistence.resource.ResourceData;
import com.vmware.statsplatform.persistence.symptomdefinition.SymptomDefinitionData;
import com.vmware.vcops.analytics.gemfire.GemfireCommunicator;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.bean.UserData;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertDefinition;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.AlertState;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.Impact;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomRef;
import com.vmware.vcops.platform.api.model.alertdefinition.dataobject.SymptomSet;
import com.vmware.vcops.platform.api.model.symptomdefinition.Constants;
import com.vmware.vcops.platform.api.model.symptomdefinition.HTCondition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomDefinition;
import com.vmware.vcops.platform.api.model.symptomdefinition.SymptomState;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A host's critical alert on its health: it raises the health badge's critical alarm; suspending it sends the badges
 * again, which drops that alarm while it is suspended; cancelling it stores it as cancelled.
 */
class AlertControlStateTest {

    /**
     * JUnit creates a fresh directory for each run, so the node's files never carry over from an
     * earlier run.
     */
    @TempDir
    Path base;

    @Test
    void suspendUpdatesBadgesAndCancelIsStored() throws Exception {
        // Try-with-resources closes the node even when an assertion fails partway through.
        try (AnalyticsTestNode started = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"))) {
            // The communicator returned here is used both to look up the host and to send its
            // samples.
            GemfireCommunicator communicator = started.awaitCacheLoaded();
            MetricKey metricKey = new MetricKey("cpu", "usage");
            ResourceData host = AnalyticsTestNode.testHost(communicator);
            // cpu|usage > 80 is critical, and so is the alert of it on the health badge, in the definition store
            AlertCriticalityEnum critical = AlertCriticalityEnum.ALERT_CRITICALITY_LEVEL_CRITICAL;
            // One critical state with a static threshold of 80.0, so every sample of 95 sent below
            // violates it.
            SymptomDefinition symptom = new SymptomDefinition("SymptomDefinition-cpu", "CPU high", "TestAdapter", "HostSystem", null, null,
                    true, false, Collections.singleton(new SymptomState(critical, new HTCondition(metricKey, 1, false,
                            Constants.ValueTypeEnum.NUMERIC, 80.0, null, Constants.ThresholdTypeEnum.STATIC, null))));
            // The set holds a single reference to the symptom above, on the resource itself (SELF)
            // with ALL aggregation.
            SymptomSet symptoms = new SymptomSet(UUID.randomUUID(), Collections.singletonList(new SymptomRef(symptom.getId(), false)), 13,
                    Constants.RelationTypeEnum.SELF, null, Constants.AggregationTypeEnum.ALL, null, null);
            // The alert's only state pairs the critical criticality and the "health" impact with
            // the symptom set.
            AlertDefinition alert = new AlertDefinition("AlertDefinition-cpu", "CPU alert", "CPU high", "TestAdapter", "HostSystem", null,
                    null, 16, 3, true, Collections.singleton(new AlertState(critical, new Impact("health"), symptoms, new ArrayList<>())));
            IGlobalPersistence definitions = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            // The symptom definition is stored before the alert definition, whose data names the
            // symptom's id in its last argument.
            definitions.batchPutDelete(UserDataService.DEFINITION_NAMESPACE, Collections.singleton(new SymptomDefinitionData(symptom, null,
                    metricKey, false, Constants.ConditionTypeEnum.CONDITION_HT, 1, critical, 1, 1, false, false,
                    Constants.DefinitionStatusEnum.STATUS_ACTIVE, 0)), null, null, true);
            definitions.batchPutDelete(UserDataService.DEFINITION_NAMESPACE, Collections.singleton(new AlertDefinitionData(alert, null, 1, 1,
                    false, false, false, Constants.DefinitionStatusEnum.STATUS_ACTIVE, 0, new ArrayList<>(),
                    Collections.singleton(symptom.getId()))), null, null, true);

            // a collection every five minutes of the last hour, until the threshold is bound and the alert stored
            IAlertDataService alerts = SpringService.getBean(SpringService.Beans.DataService.ALERT_SHARDING_CLIENT, IAlertDataService.class);
            // A lambda can capture only effectively final locals, so the found alert is passed out
            // through this array slot.
            AlertData[] stored = new AlertData[1];
            // A null map entry means the host has no active alert yet; otherwise the first alert
            // of the set is kept.
            BooleanSupplier isStored = () -> {
                Set<AlertData> active = alerts.getAllActiveAlerts(Collections.singleton(host.getId()), null).get(host.getId());
                stored[0] = active == null ? null : active.iterator().next();
                return stored[0] != null;
            };
            // Truncated to a whole minute, so 125,000 ms becomes 120,000 ms.
            long now = System.currentTimeMillis() / 60000 * 60000;
            // From an hour back in 300,000 ms steps gives at most 13 samples, and the loop stops
            // early once an alert is stored, since the check runs before each send.
            for (long time = now - 3600000L; time <= now && !isStored.getAsBoolean(); time += 300000L) {
                // Resource 101 is the id that the alarm query and the suspend call use below, and
                // the value 95 is above the threshold of 80.
                AnalyticsTestNode.send(communicator, 101, 100, metricKey, time, 95);
                waitFor(isStored, 15000);
            }
            // Fails here if all 13 samples were sent without any alert being stored.
            assertNotNull(stored[0], "no alert was stored");
            IAlarmDataService alarms = SpringService.getBean(SpringService.Beans.DataService.ALARM_SHARDING_CLIENT, IAlarmDataService.class);
            // the critical alert caps the health badge at 25, which is the seeded critical health symptom's own threshold
            BooleanSupplier healthAlarm = () -> alarms.getAllActiveAlarms(Collections.singleton(101), null).stream()
                    .anyMatch(alarm -> "SymptomDefinition-ALL-All-health-4".equals(alarm.getSymptomDefinitionId()));
            // Waits up to 30 s; the assertion after it supplies the failure message.
            waitFor(healthAlarm, 30000);
            assertTrue(healthAlarm.getAsBoolean(), "the alert did not lower the health badge to critical");

            // suspended for a minute in a signed-in session, written into the session region
            PersistenceService.getRegion("USER_SESSION_REGION").put("session-1", new UserData(new User(UUID.randomUUID(), "user-1"), false));
            // The alert's document id carries its UUID as a string, and the suspend call takes a
            // UUID.
            UUID alertId = UUID.fromString(stored[0].getId().getUUID());
            // The context names "session-1", the entry put into the session region just above, and
            // the map sends resource 101 with the one alert id.
            GemfireFunctionExecutor.onMembers("AnalyticsInterface.suspendAlerts", "ANALYTICS_GROUP", new UserContext("session-1", Locale.US),
                    new HashMap<>(Collections.singletonMap(101, new HashSet<>(Collections.singleton(alertId)))), 1);
            // Success is the health alarm disappearing, so the supplier is negated.
            waitFor(() -> !healthAlarm.getAsBoolean(), 30000);
            assertFalse(healthAlarm.getAsBoolean(), "the badges were not updated on the suspend");

            // The alert is fetched again instead of reusing stored[0], which was read before the
            // suspend, and this call passes no user context.
            GemfireFunctionExecutor.onMembers("AnalyticsInterface.cancelAlerts", "ANALYTICS_GROUP", null,
                    new ArrayList<>(Collections.singleton(AlertData.alertFromAlertData(alerts.fetchById(stored[0].getId())))));
            // The alert is read right after the call with no waitFor, so the test expects the
            // cancel to be persisted by the time onMembers returns.
            AlertData cancelled = alerts.fetchById(stored[0].getId());
            assertFalse(cancelled.isActive());
            assertEquals(AlertStatusEnum.ALERT_STATUS_CANCELED, cancelled.getStatus());
        }
    }
}
