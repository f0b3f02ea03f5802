/*
 * Result carrying the action statuses a search found, or, through the second constructor, an error
 * message and tracer handed to PlatformResult.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.ActionStatusInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The action statuses that a search found.
 */
public class ActionStatusResult extends PlatformResult {

    private static final long serialVersionUID = 7315090402874119063L;

    private final List<ActionStatusInfo> elements = new ArrayList<ActionStatusInfo>();

    /**
     * Copies the entries into its own list, so later changes to the caller's list don't show; a
     * null list throws NullPointerException.
     */
    public ActionStatusResult(List<ActionStatusInfo> elements) {
        this.elements.addAll(elements);
    }

    /**
     * The list stays empty here, never null.
     */
    public ActionStatusResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<ActionStatusInfo> getElements() {
        return elements;
    }
}
