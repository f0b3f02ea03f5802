package com.vmware.vcops.platform.common;

/**
 * The kind of object that an {@link XDBDocumentID} names.
 */
public enum ObjectType {
   ALARM, ALERT, RESOURCE
}
