/*
 * Reads notification rules from the NotificationRule namespace of the KV store, which setKvStore
 * must supply first. Values of other types in the namespace are skipped rather than cast.
 */
package com.vmware.statsplatform.persistence.impl;

import com.vmware.statsplatform.persistence.global.KvStore;
import com.vmware.statsplatform.persistence.plugin.INotificationRuleDataService;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The notification rules in namespace NotificationRule of the KV store.
 */
public class NotificationRuleDataService implements INotificationRuleDataService {

    public static final String NAMESPACE = "NotificationRule";

    private KvStore kvStore;

    public void setKvStore(KvStore kvStore) {
        this.kvStore = kvStore;
    }

    @Override
    public Collection<NotificationRuleData> getAllNotificationRules() {
        List<NotificationRuleData> result = new ArrayList<NotificationRuleData>();
        // Every value in the namespace is scanned on each call.
        for (Object value : kvStore.getNamespace(NAMESPACE).values()) {
            if (value instanceof NotificationRuleData) {
                result.add((NotificationRuleData) value);
            }
        }
        return result;
    }

    @Override
    public NotificationRuleData getNotificationRule(String id) {
        // constructUniqueKey turns the plain rule id into the stored key, so callers pass the id.
        // A miss or a value of another type gives null.
        Object value = kvStore.get(NAMESPACE, NotificationRuleData.constructUniqueKey(id));
        return value instanceof NotificationRuleData ? (NotificationRuleData) value : null;
    }
}
