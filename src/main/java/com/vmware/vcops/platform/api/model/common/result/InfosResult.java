/*
 * Collects per-node info entries in a list; merge appends another result's entries only when it
 * has exactly the same runtime class, so subclasses with different entry types never mix.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries of the nodes, one per LDU that answered; the entries of the members' results are joined
 * on merge.
 */
public class InfosResult<T> extends PlatformResult {

    private static final long serialVersionUID = -5313964310254512687L;

    private final List<T> infos = new ArrayList<T>();

    /**
     * Constructors are protected, so instances come only from subclasses or from this package.
     */
    protected InfosResult() {
    }

    protected InfosResult(T info) {
        infos.add(info);
    }

    protected InfosResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public List<T> getInfos() {
        return infos;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void merge(PlatformResult other) {
        // The exact class check, unlike instanceof, rejects a subclass or superclass result; a
        // null other is ignored here as well.
        if (other != null && other.getClass() == getClass()) {
            infos.addAll(((InfosResult<T>) other).infos);
        }
        super.merge(other);
    }
}
