package com.galvarex.alive.alertplugins.util;

import com.galvarex.alive.common.dataobject.events.AlertBase;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.plugin.INotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The notification rules of the node, kept in step with the KV store, and the choice of the rules
 * that an alert matches. A rule's properties are its criteria, each a comma separated list of the
 * values it accepts: criticality, alertType, alertSubtype, alertDefinitionId, resourceId, impact.
 * An alert matches a rule when it meets every criterion the rule sets; a rule without criteria
 * matches every alert.
 */
public final class NotificationRulesEngine {

    private static final Logger logger = Logger.getLogger(NotificationRulesEngine.class);

    private static final NotificationRulesEngine instance = new NotificationRulesEngine();

    private final Map<String, NotificationRuleData> rules = new ConcurrentHashMap<String, NotificationRuleData>();

    private NotificationRulesEngine() {
    }

    public static NotificationRulesEngine getInstance() {
        return instance;
    }

    /**
     * Replaces the rules by those of the KV store.
     */
    public synchronized void loadRules() {
        INotificationRuleDataService service = SpringService.getBean(SpringService.Beans.DataService.NOTIFICATION_RULE,
                INotificationRuleDataService.class);
        rules.clear();
        for (NotificationRuleData rule : service.getAllNotificationRules()) {
            rules.put(rule.getId(), rule);
        }
        logger.info("Loaded " + rules.size() + " notification rules");
    }

    public void configureRule(NotificationRuleData rule) {
        rules.put(rule.getId(), rule);
    }

    public void deleteRule(String ruleId) {
        rules.remove(ruleId);
    }

    /**
     * The rules that the alert matches; empty for none.
     */
    public List<NotificationRuleData> getMatchingRules(AlertBase alert) {
        List<NotificationRuleData> matching = new ArrayList<NotificationRuleData>();
        for (NotificationRuleData rule : rules.values()) {
            Map<String, String> criteria = rule.getProperties();
            if (criteria == null
                    || (accepts(criteria, "criticality", alert.getCriticality())
                            && accepts(criteria, "alertType", alert.getType())
                            && accepts(criteria, "alertSubtype", alert.getSubtype())
                            && accepts(criteria, "alertDefinitionId", alert.getAlertDefinitionId())
                            && accepts(criteria, "resourceId", alert.getResourceId())
                            && accepts(criteria, "impact", alert.getImpact()))) {
                matching.add(rule);
            }
        }
        return matching;
    }

    private static boolean accepts(Map<String, String> criteria, String name, Object value) {
        String accepted = criteria.get(name);
        if (accepted == null || accepted.trim().isEmpty()) {
            return true;
        }
        return value != null && Arrays.asList(accepted.trim().split("\\s*,\\s*")).contains(String.valueOf(value));
    }
}
