/*
 * Links a notification rule id to the document id of the alert plugin instance it sends to, along
 * with the rule's own properties, and builds its storage key from the rule id.
 */
package com.vmware.statsplatform.persistence.plugin;

import com.vmware.statsplatform.persistence.global.IGlobalSerializable;
import com.vmware.vcops.platform.common.XDBDocumentID;

import java.io.Serializable;
import java.util.Map;

/**
 * A notification rule: which alerts go to which plugin instance; kept under
 * "NotificationRule.<id>".
 */
public class NotificationRuleData implements IGlobalSerializable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    /**
     * The UUID of this document id is what forms the target instance's key, through
     * AlertPluginInstanceConfig.constructUniqueKey.
     */
    private final XDBDocumentID pluginID;
    private final Map<String, String> properties;

    public NotificationRuleData(String id, XDBDocumentID pluginID, Map<String, String> properties) {
        this.id = id;
        this.pluginID = pluginID;
        this.properties = properties;
    }

    public String getId() {
        return id;
    }

    public XDBDocumentID getPluginID() {
        return pluginID;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * For example, id "r1" gives "NotificationRule.r1"; unlike AlertPluginInstanceConfig, the key
     * uses the plain id string.
     */
    public static String constructUniqueKey(String id) {
        return "NotificationRule." + id;
    }

    @Override
    public String getUniqueKey() {
        return constructUniqueKey(id);
    }
}
