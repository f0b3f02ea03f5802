package com.vmware.vcops.platform.api.model.policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The time the analysis covers: all hours or the business hours of the given week days
 * (Calendar.SUNDAY .. Calendar.SATURDAY), and how many days of data.
 */
public class TimeSettings extends PolicyElementBase {

    private static final long serialVersionUID = 1L;

    public static final Set<Integer> DEFAULT_DAYS = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)));

    private final boolean allHours;
    private final Set<Integer> days;
    private final int businessHourStart;
    private final int businessHourEnd;
    private final int dataRangeDays;

    public TimeSettings(boolean allHours, Set<Integer> days, int businessHourStart, int businessHourEnd, int dataRangeDays) {
        this.allHours = allHours;
        this.days = new HashSet<Integer>(days);
        this.businessHourStart = businessHourStart;
        this.businessHourEnd = businessHourEnd;
        this.dataRangeDays = dataRangeDays;
    }
}
