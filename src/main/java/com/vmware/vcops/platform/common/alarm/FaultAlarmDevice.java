/*
 * Value object pairing a device key with a description; equality and hashing use the key alone, so
 * two devices differing only in description count as one in sets and maps.
 */
package com.vmware.vcops.platform.common.alarm;

import java.io.Serializable;

/**
 * A device a fault alarm is about: its key and description. Devices with the same key are equal.
 */
public class FaultAlarmDevice implements Serializable {

    private static final long serialVersionUID = 3412871240911836523L;

    private final String deviceKey;
    private final String deviceDescription;

    public FaultAlarmDevice(String deviceKey, String deviceDescription) {
        this.deviceKey = deviceKey;
        this.deviceDescription = deviceDescription;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getDeviceDescription() {
        return deviceDescription;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FaultAlarmDevice)) {
            return false;
        }
        String otherKey = ((FaultAlarmDevice) obj).deviceKey;
        // A null key equals only another null key, and hashCode gives such devices 0 to match.
        return deviceKey == null ? otherKey == null : deviceKey.equals(otherKey);
    }

    @Override
    public int hashCode() {
        return deviceKey == null ? 0 : deviceKey.hashCode();
    }

    @Override
    public String toString() {
        // Prints key and description joined by "=", with a null shown as "null".
        return deviceKey + "=" + deviceDescription;
    }
}
