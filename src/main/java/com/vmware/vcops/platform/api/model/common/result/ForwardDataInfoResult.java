/*
 * Reports forward data counts as a two-level map: LDU id, then slice instance name, then a pair of
 * primary and local counts. Each member builds a result for one LDU and one slice; merge folds
 * another result in, adding an unknown LDU whole or, for a known LDU, copying its slice entries
 * into the existing slice map. The two nested types are plain serializable holders for those
 * levels.
 */
package com.vmware.vcops.platform.api.model.common.result;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * How many forward data entries each slice holds, per LDU.
 */
public class ForwardDataInfoResult extends PlatformResult {

    private static final long serialVersionUID = 1583260712260470395L;

    /**
     * Public and final: the reference cannot change, but any caller can edit the map's contents.
     */
    public final Map<LDUID, ForwardDataSliceInfo> lduForwardDataInfo = new HashMap<LDUID, ForwardDataSliceInfo>();

    public ForwardDataInfoResult(String errorMessage, PlatformTracer tracer) {
        super(errorMessage, tracer);
    }

    public ForwardDataInfoResult(LDUID lduid, ForwardDataSliceInfo sliceInfo) {
        lduForwardDataInfo.put(lduid, sliceInfo);
    }

    @Override
    public void merge(PlatformResult other) {
        if (other instanceof ForwardDataInfoResult) {
            for (Map.Entry<LDUID, ForwardDataSliceInfo> e : ((ForwardDataInfoResult) other).lduForwardDataInfo.entrySet()) {
                // Example: this holds L1→{s1} and the other holds L1→{s2} and L2→{s3}; the result
                // is L1→{s1, s2} and L2→{s3}, and a slice name in both takes the other's counts.
                ForwardDataSliceInfo info = lduForwardDataInfo.get(e.getKey());
                if (info == null) {
                    // The other's slice info object is shared, not copied, so later merges into
                    // this LDU also change that object as the other result sees it.
                    lduForwardDataInfo.put(e.getKey(), e.getValue());
                } else {
                    info.sliceForwardDataInfo.putAll(e.getValue().sliceForwardDataInfo);
                }
            }
        }
        super.merge(other);
    }

    /**
     * The forward data counts of the slices of one LDU, by slice instance name.
     */
    public static class ForwardDataSliceInfo implements Serializable {

        private static final long serialVersionUID = -6709143812450335306L;

        /**
         * Starts with exactly one slice; further slices arrive only through
         * ForwardDataInfoResult's merge.
         */
        public final Map<String, ForwardDataInfo> sliceForwardDataInfo = new HashMap<String, ForwardDataInfo>();

        public ForwardDataSliceInfo(String instanceName, ForwardDataInfo info) {
            sliceForwardDataInfo.put(instanceName, info);
        }
    }

    public static class ForwardDataInfo implements Serializable {

        private static final long serialVersionUID = 7437416045091300625L;

        public final int primaryDataCount;

        public final int localDataCount;

        public ForwardDataInfo(int primaryDataCount, int localDataCount) {
            this.primaryDataCount = primaryDataCount;
            this.localDataCount = localDataCount;
        }
    }
}
