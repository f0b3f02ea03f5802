package com.vmware.vcops.common.l10n;

/**
 * An exception whose message is a {@link LocalizedMsg}.
 */
public class LocalizedException extends Exception {

    private static final long serialVersionUID = -1936120465012478318L;

    public LocalizedException(LocalizedMsg localizedMessage) {
        super(String.valueOf(localizedMessage));
    }
}
