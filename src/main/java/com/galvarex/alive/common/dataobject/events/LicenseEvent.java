package com.galvarex.alive.common.dataobject.events;

/**
 * A message event about the licence; its alarm is stored with the licence event type.
 */
public class LicenseEvent extends MessageEvent {

    private static final long serialVersionUID = -8431266085939612380L;

    public LicenseEvent(int resId, int eventClass, int eventSubclass, long startDate) {
        super(resId, eventClass, eventSubclass, startDate);
    }
}
