package com.vmware.vcops.common;

import com.vmware.vcops.common.l10n.LocalizedMsg;
import com.vmware.vcops.common.violation.Violation;

/**
 * Builds the short notification text of an alarm from what it violated.
 */
public final class AlarmLocalizationUtil {

    private AlarmLocalizationUtil() {
    }

    /**
     * The alarm's information text followed by its violation; either alone where the other is
     * missing. The class and subclass of the event name it where there is neither.
     */
    public static String formatShortAlarmMessage(int eventClass, int eventSubclass, Violation violation, String messageInfo) {
        boolean hasInfo = messageInfo != null && !messageInfo.isEmpty();
        if (violation == null) {
            return hasInfo ? messageInfo
                    : LocalizedMsg._tr("Alarm of class %1, subclass %2", eventClass, eventSubclass).toString();
        }
        return hasInfo ? LocalizedMsg._tr("%1 (%2)", messageInfo, violation).toString() : violation.toString();
    }
}
