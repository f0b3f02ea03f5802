/*
 * Keeps the notification rules engine in step with rule changes in the key-value store. For each
 * changed key, change takes the rule id after the last dot and re-reads the rule. It configures
 * the rule in NotificationRulesEngine when it exists and deletes it there when it does not; the
 * reported change type is not used.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.alive.alertplugins.util.NotificationRulesEngine;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.impl.NotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.INotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;

import java.util.Map;

import org.apache.log4j.Logger;

public class NotificationRuleConfigListener implements IGlobalPersistenceLisenter {

    private static final Logger logger = Logger.getLogger(NotificationRuleConfigListener.class);

    /**
     * Fetched from the Spring context in the constructor under the notification rule bean name and
     * used for every rule read.
     */
    private INotificationRuleDataService notificationRuleDataService = null;

    public NotificationRuleConfigListener() {
        SpringService.getInstance();
        this.notificationRuleDataService = (INotificationRuleDataService) SpringService
                .getBean(SpringService.Beans.DataService.NOTIFICATION_RULE,
                        NotificationRuleDataService.class);
    }

    @Override
    public void change(Map<String, IGlobalPersistenceLisenter.ChangeType> keys) {
        if (keys == null || keys.isEmpty()) {
            logger.info("null or empty change events from KV store");

            return;
        }
        NotificationRuleData notificationRule = null;

        for (Map.Entry<String, IGlobalPersistenceLisenter.ChangeType> entry : keys.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                logger.error("null key in the change event from KV store");
                continue;
            }

            // Example: key NotificationRule.17 gives rule id 17; a key with no dot has no id and
            // is logged and skipped.
            int start = key.lastIndexOf('.');
            if (start == -1) {
                logger.error("Illegal notification rule key " + key);
                continue;
            }
            String ruleId = key.substring(start + 1); // extract the notification rule id from key
            // A failed read skips this key without touching the engine, so a store error never
            // removes a configured rule.
            try {
                notificationRule = this.notificationRuleDataService.getNotificationRule(ruleId);
            } catch (Exception e) {
                logger.error("Failed to get the notification rule from KV store with id = " + ruleId, e);
                continue;
            }
            // A null rule means it is gone from the store, so the engine drops it; the same
            // configureRule call is made for added and updated rules.
            if (notificationRule != null) {
                logger.info("add/update a notification rule with id = " + ruleId);
                try {
                    NotificationRulesEngine.getInstance().configureRule(notificationRule);
                } catch (Exception e) {
                    logger.error("Failed to configure notification rule with id = " + ruleId, e);
                    continue;
                }
            } else {
                logger.info("delete a notification rule with id = " + ruleId);
                try {
                    NotificationRulesEngine.getInstance().deleteRule(ruleId);
                } catch (Exception e) {
                    logger.error("Failed to delete notification rule with id = " + ruleId, e);
                    continue;
                }
            }
        }
    }

    @Override
    public String getFilter() {
        // Regular expression anchored to the NotificationRule prefix, naming the keys this
        // listener is about.
        return "^NotificationRule.*?";
    }

    @Override
    public boolean sendMeDeleteAll() {
        return false;
    }

    @Override
    public String getName() {
        return "NotificationRuleConfigListener";
    }
}
