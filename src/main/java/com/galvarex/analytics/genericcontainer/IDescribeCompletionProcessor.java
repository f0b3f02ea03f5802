package com.galvarex.analytics.genericcontainer;

/**
 * Describe completion processor interface.
 */
public interface IDescribeCompletionProcessor {
    /**
     * Processing after describe has completed event from platform.
     */
    void describeComplete();
}
