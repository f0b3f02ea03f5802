package com.vmware.vcops.platform.api.model.common.param;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The computed metrics to register: per resource kind, each metric's formula.
 */
public class RegisterFormulasParam implements Serializable {

    private static final long serialVersionUID = 8110935279317420458L;

    public final Map<ResourceKindKey, Map<MetricKey, String>> resKndFormulas = new HashMap<ResourceKindKey, Map<MetricKey, String>>();
}
