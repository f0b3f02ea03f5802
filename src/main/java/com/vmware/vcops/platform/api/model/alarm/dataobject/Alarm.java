/*
 * Holds one alarm: its own id, the resource it is raised on, its start and cancel times in UTC,
 * and its message text. All fields are final, and only the message has a getter.
 */
package com.vmware.vcops.platform.api.model.alarm.dataobject;

import java.io.Serializable;
import java.util.UUID;

/** An alarm (a symptom raised on a resource) as the API shows it. */
public class Alarm implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UUID id;
    private final UUID resourceId;
    private final long startTimeUtc;
    private final long cancelTimeUtc;
    private final String messageInfo;

    /**
     * No argument is checked, so null ids and any time values are stored exactly as given.
     */
    public Alarm(UUID id, UUID resourceId, long startTimeUtc, long cancelTimeUtc, String messageInfo) {
        this.id = id;
        this.resourceId = resourceId;
        this.startTimeUtc = startTimeUtc;
        this.cancelTimeUtc = cancelTimeUtc;
        this.messageInfo = messageInfo;
    }

    public String getMessageInfo() {
        return messageInfo;
    }
}
