package com.galvarex.alive.controller.collector;

import com.galvarex.alive.controller.ControllerMain;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.vcops.platform.api.event.common.PlatformDescribeEvent;
import com.vmware.vcops.platform.api.event.common.PlatformOperationEvent.State;
import com.vmware.vcops.platform.distributedtask.DistributedTask;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The controller's describe pass, run once per start on one controller member: it reads the
 * adapter kinds that the describe store holds and tells the platform that the describe started
 * and finished (or failed), so that the analytics caches, which wait for this task, load with
 * the adapters' definitions.
 */
public class DistributedTaskDescribe extends DistributedTask {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = Logger.getLogger(DistributedTaskDescribe.class);

    public DistributedTaskDescribe() {
        super(DistributedTaskDescribe.class.getSimpleName());
    }

    @Override
    protected void run() {
        send(State.STARTED);
        try {
            List<AdapterKind> adapterKinds = ControllerMain.controller.getDataServiceContainer().getDescribeDataService()
                    .fetchAll();
            logger.info("Describe complete: " + (adapterKinds == null ? 0 : adapterKinds.size()) + " adapter kinds");
        } catch (RuntimeException e) {
            send(State.FAILED);
            throw e;
        }
        send(State.FINISHED);
    }

    private static void send(State state) {
        ControllerMain.controller.getInitParam().platformEventSender.send(new PlatformDescribeEvent(state));
    }
}
