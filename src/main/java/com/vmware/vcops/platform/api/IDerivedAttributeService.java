package com.vmware.vcops.platform.api;

import com.galvarex.alive.common.util.Pair;
import com.vmware.vcops.platform.api.model.common.result.Result;

/**
 * Tells the derived attributes, whose values are computed from other metrics instead of being
 * stored in FSDB. The ids may be attribute ids or metric ids; the attribute part decides.
 */
public interface IDerivedAttributeService {

    /**
     * The attribute ids of all derived attributes.
     */
    Result<long[]> availableDerivedAttributes();

    /**
     * The stored metrics the ids stand on: each id that is not derived. A derived id adds none.
     */
    Result<long[]> expandDerivedAttributes(long[] ids);

    /**
     * The ids split into those not derived (first) and the derived ones (second).
     */
    Result<Pair<long[], long[]>> separateDerivedAttributes(long[] ids);
}
