package com.galvarex.alive.common.computedmetric;

/**
 * An error in a super-metric formula or in the data it reads. A plain CMException spoils one
 * calculation (such as missing data); an {@link UnrecoverableException} spoils every one.
 */
public class CMException extends Exception {

    private static final long serialVersionUID = 4970234812376400922L;

    public CMException(String message) {
        super(message);
    }

    /** An error that no later calculation of the formula gets over. */
    public static class UnrecoverableException extends CMException {

        private static final long serialVersionUID = -1830962151243870461L;

        public UnrecoverableException(String message) {
            super(message);
        }
    }
}
