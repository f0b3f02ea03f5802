package com.vmware.statsplatform.persistence.plugin;

import java.util.Collection;

/**
 * The notification rules.
 */
public interface INotificationRuleDataService {

    Collection<NotificationRuleData> getAllNotificationRules();

    /** The rule with the id, null when none. */
    NotificationRuleData getNotificationRule(String id);
}
