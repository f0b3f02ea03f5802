/*
 * Builds a two-level map from LDU to process instance id to startup state, starting from one entry
 * in the normal constructor. Merging calls the base class first, then copies each of the other
 * result's entries in through the same helper the constructor uses.
 */
package com.vmware.vcops.platform.api.model.management.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.info.StartupState;
import com.vmware.vcops.platform.common.LDUID;

import java.util.HashMap;
import java.util.Map;

/** The startup state of each analytics slice (by process instance id), per LDU. */
public class PlatformStateResult extends PlatformResult {

    private static final long serialVersionUID = 1L;

    /**
     * Final and owned; inner maps are created only by addPlatformState, which always puts an
     * entry, so every LDU present has a non-empty inner map.
     */
    private final Map<LDUID, Map<String, StartupState>> platformStates = new HashMap<LDUID, Map<String, StartupState>>();

    public PlatformStateResult(LDUID lduId, String processInstanceId, StartupState startupState) {
        addPlatformState(lduId, processInstanceId, startupState);
    }

    public PlatformStateResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public Map<LDUID, Map<String, StartupState>> getPlatformStates() {
        return platformStates;
    }

    private void addPlatformState(LDUID lduId, String processInstanceId, StartupState startupState) {
        Map<String, StartupState> slices = platformStates.get(lduId);
        if (slices == null) {
            slices = new HashMap<String, StartupState>();
            platformStates.put(lduId, slices);
        }
        // A repeated process instance id under the same LDU replaces the earlier state, so the
        // last merged report wins.
        slices.put(processInstanceId, startupState);
    }

    /** Takes in the slices another member reported too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        // Merging a result into itself is skipped, as its entries are already here.
        if (other instanceof PlatformStateResult && other != this) {
            for (Map.Entry<LDUID, Map<String, StartupState>> entry : ((PlatformStateResult) other).platformStates.entrySet()) {
                for (Map.Entry<String, StartupState> slice : entry.getValue().entrySet()) {
                    addPlatformState(entry.getKey(), slice.getKey(), slice.getValue());
                }
            }
        }
    }
}
