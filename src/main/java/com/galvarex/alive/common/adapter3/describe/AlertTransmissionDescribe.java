package com.galvarex.alive.common.adapter3.describe;

import java.io.Serializable;
import java.util.List;

/**
 * What an outbound alert plugin describes of itself: its name key and description, whether it takes
 * notification rules, the properties of a plugin instance and those of a notification rule.
 */
public class AlertTransmissionDescribe implements Serializable {

    private static final long serialVersionUID = -4527735318180420118L;
    private final Integer nameKey;
    private final String description;
    private final boolean ruleEnabled;
    private final List<ResourceIdentifierDescribe> resourceIdentifiers;
    private final List<ResourceIdentifierDescribe> notificationRuleProperties;

    public AlertTransmissionDescribe(Integer nameKey, String description, boolean ruleEnabled,
            List<ResourceIdentifierDescribe> resourceIdentifiers, List<ResourceIdentifierDescribe> notificationRuleProperties) {
        this.nameKey = nameKey;
        this.description = description;
        this.ruleEnabled = ruleEnabled;
        this.resourceIdentifiers = resourceIdentifiers;
        this.notificationRuleProperties = notificationRuleProperties;
    }

    public Integer getNameKey() {
        return nameKey;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRuleEnabled() {
        return ruleEnabled;
    }

    /** the properties of a plugin instance */
    public List<ResourceIdentifierDescribe> getResourceIdentifiers() {
        return resourceIdentifiers;
    }

    /** the properties of a notification rule */
    public List<ResourceIdentifierDescribe> getNotificationRuleProperties() {
        return notificationRuleProperties;
    }
}
