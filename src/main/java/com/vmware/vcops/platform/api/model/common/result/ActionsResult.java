/*
 * Result holding the actions a search found, or an error message and tracer passed to
 * PlatformResult when built through the second constructor.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.param.ActionParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions that a search found.
 */
public class ActionsResult extends PlatformResult {

    private static final long serialVersionUID = 1904517035861732004L;

    private final List<ActionParam> actions = new ArrayList<ActionParam>();

    public ActionsResult(List<ActionParam> actions) {
        this.actions.addAll(actions);
    }

    public ActionsResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    /**
     * Returns the internal list itself, so callers can change the result's contents; it is empty
     * for an error result.
     */
    public List<ActionParam> getActions() {
        return actions;
    }
}
