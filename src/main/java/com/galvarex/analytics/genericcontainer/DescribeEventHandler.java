/*
 * Singleton listener for adapter describe and adapter install platform events. Each accepted event
 * starts its own daemon thread. If the operation's state is FINISHED, that thread invokes a
 * Gemfire function on the members of ANALYTICS_GROUP. The function name is built from
 * IDescribeCompletionProcessor's simple name plus ".describeComplete". Events of other types are
 * only logged as warnings.
 */
package com.galvarex.analytics.genericcontainer;

import com.vmware.vcops.platform.api.event.common.PlatformAdapterInstallEvent;
import com.vmware.vcops.platform.api.event.common.PlatformDescribeEvent;
import com.vmware.vcops.platform.api.event.common.PlatformEvent;
import com.vmware.vcops.platform.api.event.common.PlatformEventEnum;
import com.vmware.vcops.platform.api.event.common.PlatformEventHandler;
import com.vmware.vcops.platform.api.event.common.PlatformOperationEvent;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import org.apache.log4j.Logger;

/**
 * Listens to platform event bus to determine then if describe completion has been finished.
 */
public class DescribeEventHandler implements PlatformEventHandler {
    private static final Logger logger = Logger.getLogger(DescribeEventHandler.class);

    /**
     * Assigned only by init and null until then, so no handler is registered before init runs.
     */
    private static DescribeEventHandler instance;

    private DescribeEventHandler() {
    }

    /**
     * Initialize the singleton and register the describe and adapter install handlers.
     */
    public static synchronized void init(PlatformEventSender eventSender) {
        // The class lock and null check make repeated init calls do nothing, so each handler is
        // registered once; later eventSender arguments are ignored.
        if(instance == null) {
            instance = new DescribeEventHandler();
            eventSender.registerHandler(PlatformEventEnum.ADAPTER_DESCRIBE, instance);
            eventSender.registerHandler(PlatformEventEnum.ADAPTER_INSTALL, instance);
        }
    }

    @Override
    public void onPlatformEvent(PlatformEvent event) {
        if(event instanceof PlatformDescribeEvent || event instanceof PlatformAdapterInstallEvent) {
            // The cast assumes both accepted event types are PlatformOperationEvent subtypes;
            // otherwise it throws ClassCastException here.
            PlatformOperationEvent ev = (PlatformOperationEvent)event;
            
            CapacityDefinitionUpdater updater = new CapacityDefinitionUpdater(ev);
            // Handing off to a thread lets onPlatformEvent return at once, and the daemon flag
            // keeps these threads from holding the JVM open.
            Thread thread = new Thread(updater);
            thread.setDaemon(true);
            thread.start();
        } else {
            logger.warn("A event indicating neither describe completion or adapter install was sent");
        }
    }

    private class CapacityDefinitionUpdater implements Runnable {
        private PlatformOperationEvent event;
        private CapacityDefinitionUpdater(PlatformOperationEvent event) {
            this.event = event;
        }
        @Override
        public void run() {
            // Only a finished operation triggers distribution; events in any other state end the
            // thread without effect.
            if (event.getState() == PlatformOperationEvent.State.FINISHED) {
                if(logger.isInfoEnabled()) {
                    logger.info("Distributing describe completion notification");
                }

                // Gives "IDescribeCompletionProcessor.describeComplete", so renaming the interface
                // changes the function name being called.
                String funcName = IDescribeCompletionProcessor.class.getSimpleName() + ".describeComplete";
                GemfireFunctionExecutor.onMembers(funcName,
                        "ANALYTICS_GROUP",
                        null, (Object[])null);
            }
        }
    }
}
