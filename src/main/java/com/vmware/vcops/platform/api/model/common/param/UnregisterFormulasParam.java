/*
 * Serializable request listing, per resource kind, the metric keys of the computed metrics to
 * drop; the map starts empty and, since the field is final, callers fill it in place.
 */
package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The computed metrics to unregister, per resource kind.
 */
public class UnregisterFormulasParam implements Serializable {

    private static final long serialVersionUID = -2619317460587437755L;

    public final Map<ResourceKindKey, Set<MetricKey>> resKndFormulas = new HashMap<ResourceKindKey, Set<MetricKey>>();
}
