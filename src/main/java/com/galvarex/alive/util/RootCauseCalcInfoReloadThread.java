/*
 * Background thread whose name is fixed to its class name, so its constructor takes no arguments.
 */
package com.galvarex.alive.util;

import com.galvarex.alive.common.util.BaseThread;

public class RootCauseCalcInfoReloadThread extends BaseThread {

    public RootCauseCalcInfoReloadThread() {
        super("RootCauseCalcInfoReloadThread");
    }

    @Override
    public void run() {
    }
}
