/*
 * Starts a lone Geode cache, registers a NotificationRuleConfigListener with the global
 * persistence bean, then writes and deletes one notification rule through batchPutDelete. After
 * each step it asks the NotificationRulesEngine singleton which rules match alerts of a given
 * criticality. The engine is shared static state, so each assertion sees what the listener last
 * pushed into it. The finally block shuts the Spring context down before it closes the cache.
 */
package com.galvarex.analytics.plugins.alertplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.alive.alertplugins.util.NotificationRulesEngine;
import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;

import java.util.Collections;
import java.util.List;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.junit.jupiter.api.Test;

/** Notification rules written to the KV store reach the node's rules engine, which picks the rules an alert matches. */
class NotificationRuleConfigListenerTest {

    /**
     * Builds a bare alert with only its criticality set and asks the engine singleton for the
     * matching rules; with the rule stored below, 4 matches and 2 does not.
     */
    private static List<NotificationRuleData> matching(int criticality) {
        AlertBase alert = new AlertBase();
        alert.setCriticality(criticality);
        return NotificationRulesEngine.getInstance().getMatchingRules(alert);
    }

    @Test
    void storedRulesAreConfiguredAndDeleted() {
        // mcast-port 0 and an empty locators list keep this cache a lone member with no discovery,
        // and the JMX manager is switched off.
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("log-level", "error")
                .set("jmx-manager", "false").create();
        try {
            // as the server registers it at start
            IGlobalPersistence globalPersistence = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
            // Registered before any write, so the listener sees both the put and the delete below.
            globalPersistence.registerNotificationListener(new NotificationRuleConfigListener());

            // Rule id "42" whose criticality criterion is the string "4, 5"; the asserts show that
            // 4 matches and 2 does not.
            NotificationRuleData rule = new NotificationRuleData("42", null, Collections.singletonMap("criticality", "4, 5"));
            globalPersistence.batchPutDelete("NotificationRule", Collections.singleton(rule), null, null, true);
            assertEquals("42", matching(4).get(0).getId());
            assertTrue(matching(2).isEmpty());

            // The delete goes by the rule's unique key, passed in the third argument with no
            // entities to put, and must also empty the engine.
            globalPersistence.batchPutDelete("NotificationRule", null, Collections.singleton(rule.getUniqueKey()), null, true);
            assertTrue(matching(4).isEmpty());
        } finally {
            SpringService.getInstance().shutdown();
            cache.close();
        }
    }
}
