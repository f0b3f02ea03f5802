package com.vmware.vcops.common.l10n;

/**
 * Locale helpers: the kinds of source whose names are localized.
 */
public final class LocaleUtils {

    /** The kind of source a set of localized names belongs to. */
    public enum LocalizationSourceKindEnum {
        SOLUTION
    }

    private LocaleUtils() {
    }
}
