/*
 * Answers platform management queries about this process using the shared Fsdb in FsdbMain.fsdb,
 * so each method relies on startup having already assigned it. Each call runs inside a tracer
 * whose name is built from the home LDU id, the FSDB resource name, this class and the method
 * name, and the ended tracer is attached to the returned result.
 */
package com.vmware.vcops.fsdb;

import com.vmware.vcops.federation.EntityManagementInterface;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.info.FsdbInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUInfo;
import com.vmware.vcops.platform.api.model.common.info.LDUPlatformStartupInfo;
import com.vmware.vcops.platform.api.model.common.info.PlatformInfo;
import com.vmware.vcops.platform.api.model.common.result.PlatformStartupInfoResult;
import com.vmware.vcops.platform.api.statistics.fsdb.FsdbAccessorStatistics;
import com.vmware.vcops.platform.common.LDUID;
import com.vmware.vcops.platform.common.PlatformEnvironment;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Fsdb management server
 */
public class FsdbManagementServer implements EntityManagementInterface {

    private static Logger logger = Logger.getLogger(FsdbManagementServer.class);

    /**
     * For example, home LDU id L, resource name R and method getPlatformInfo give the tracer name
     * L.R.FsdbManagementServer.getPlatformInfo.
     */
    private PlatformTracer newTracer(String method) {
        return new PlatformTracer(FsdbMain.fsdb.getHomeLDUId()
            + "."
            + PlatformEnvironment.getFsdbResourceName()
            + "."
            + FsdbManagementServer.class.getSimpleName()
            + "."
            + method);
    }

    /**
     * Returns a PlatformInfo with no LDU entries unless FSDB info is requested. When it is, state
     * and accessor statistics are always included, while properties and cache info are added only
     * when their own flags are set.
     */
    public PlatformInfo getPlatformInfo(PlatformInfo.PlatformInfoArgs platformInfoArgs) {
        assert platformInfoArgs != null;

        PlatformTracer pt = newTracer("getPlatformInfo");

        PlatformInfo pi = new PlatformInfo();

        boolean fillFSDBInfo = platformInfoArgs.isFsdbInfo();
        if (fillFSDBInfo) {
            LDUID ldu = FsdbMain.fsdb.getHomeLDUId();
            // Properties stay null when not requested, and FsdbInfo receives that null.
            Map<String, String> properties = null;
            if (platformInfoArgs.isFillProperties()) {
                properties = FsdbMain.fsdb.getFsdbProperties().toMap();
            }
            FsdbAccessorStatistics statistics = FsdbMain.fsdb.getFsdbAccessorStatistics(false);
            FsdbInfo fsdbInfo = new FsdbInfo(PlatformEnvironment.getFsdbResourceName(),
                PlatformEnvironment.getProcessInstanceId(),
                properties,
                FsdbMain.fsdb.getFsdbState(),
                statistics);


            if (platformInfoArgs.isFillGemfireInfo()) {
                fsdbInfo.setGemfireInfo(FsdbMain.fsdb.getGemfireInfo());
            }
            LDUInfo lduInfo = new LDUInfo(ldu);
            lduInfo.addFSDBInfo(fsdbInfo);
            pi.addLduInfo(lduInfo);
        }

        pi.setTracer(pt.end());

        return pi;
    }

    /**
     * Failures while building the startup info are caught and turned into an error result carrying
     * the message and the tracer, so result is set on both paths before setTracer runs.
     */
    public PlatformStartupInfoResult getPlatformStartupInfo() {
        PlatformTracer pt = newTracer("getPlatformStartupInfo");
        PlatformStartupInfoResult result = null;
        try {
            LDUPlatformStartupInfo ldustartupInf = new LDUPlatformStartupInfo(FsdbMain.fsdb.getHomeLDUId());
            ldustartupInf.addFsdbStartupInfo(FsdbMain.fsdb.startupInfo);
            result = new PlatformStartupInfoResult(ldustartupInf);
        } catch (Exception e) {
            String errMsg = "getPlatformStartupInfo failed: " + e.getMessage();
            logger.error(errMsg, e);
            result = new PlatformStartupInfoResult(errMsg, pt);
        }

        result.setTracer(pt.end());
        return result;
    }
}
