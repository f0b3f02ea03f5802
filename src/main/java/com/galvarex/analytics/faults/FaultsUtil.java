/*
 * Marks a fault event invalid by setting its criticality and its rollup both to -1.
 */
package com.galvarex.analytics.faults;

import com.galvarex.alive.common.dataobject.events.FaultEvent;

public final class FaultsUtil
{
    private FaultsUtil() {}
    
    public static void setFaultEventAsInvalid(FaultEvent faultEvent)
    {        
        faultEvent.setCriticality(-1);
        faultEvent.setRollup(-1);
    }
}
