/*
 * Wraps the list of alarms a query returned, held by reference in a public mutable field.
 */
package com.vmware.statsplatform.persistence.alarm;

import java.io.Serializable;
import java.util.List;

/**
 * The alarms a query found.
 */
public class AlarmSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<AlarmData> alarms;

    public AlarmSearchResult(List<AlarmData> alarms) {
        this.alarms = alarms;
    }
}
