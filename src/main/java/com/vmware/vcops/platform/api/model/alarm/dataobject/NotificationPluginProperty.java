package com.vmware.vcops.platform.api.model.alarm.dataobject;

/** A configuration property of a notification plugin. */
public class NotificationPluginProperty {

    /** The type of a property's value, as a plugin's describe names it. */
    public enum DataTypeEnum {
        STRING;

        /** The type of this describe name, compared without case; STRING for any other name. */
        public static DataTypeEnum getDataType(String type) {
            for (DataTypeEnum dataType : values()) {
                if (dataType.name().equalsIgnoreCase(type)) {
                    return dataType;
                }
            }
            return STRING;
        }
    }
}
