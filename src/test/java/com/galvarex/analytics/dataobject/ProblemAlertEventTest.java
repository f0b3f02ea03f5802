package com.galvarex.analytics.dataobject;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.vmware.vcops.platform.common.ObjectType;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/** The problem alert manager matches the alert events of a cycle to the alerts it holds by event equality. */
class ProblemAlertEventTest {

    @Test
    void laterEvaluationMatchesTheHeldAlert() {
        // the alert held since an earlier cycle, with the id it was stored under
        AlertBase held = alert(101);
        Map<ProblemAlertEvent, AlertBase> alertMap = new ConcurrentHashMap<>();
        alertMap.put(new ProblemAlertEvent(held, 1, 1), held);

        // this cycle's evaluation: a new object carrying the held alert's id, as the definition's wrapper copies it
        AlertBase next = new AlertBase();
        next.setAlertID(held.getAlertID());
        next.setAlertDefinitionId("ad-cpu");
        next.setResourceId(101);
        next.setCriticality(5);
        List<ProblemAlertEvent> events = Collections.singletonList(new ProblemAlertEvent(next, 1, 1));
        assertSame(held, alertMap.get(events.get(0)), "the held alert is updated");
        assertTrue(events.containsAll(alertMap.keySet()), "the held alert is not cancelled");

        // another host's alert of the same definition is another alert
        assertFalse(alertMap.containsKey(new ProblemAlertEvent(alert(102), 1, 1)));
    }

    private static AlertBase alert(int resourceId) {
        AlertBase alert = new AlertBase();
        alert.setAlertID(new XDBDocumentID(ObjectType.ALERT, UUID.randomUUID().toString(), null));
        alert.setAlertDefinitionId("ad-cpu");
        alert.setResourceId(resourceId);
        alert.setCriticality(4);
        return alert;
    }
}
