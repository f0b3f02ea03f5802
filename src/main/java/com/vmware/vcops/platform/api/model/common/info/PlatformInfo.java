package com.vmware.vcops.platform.api.model.common.info;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.common.LDUID;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the members of the platform report of themselves, per LDU. */
public class PlatformInfo extends PlatformResult {

    private static final long serialVersionUID = 1L;

    private final Map<LDUID, LDUInfo> lduInfos = new LinkedHashMap<LDUID, LDUInfo>();

    /** Adds the report of an LDU, joining it with what is there for the same LDU. */
    public void addLduInfo(LDUInfo lduInfo) {
        LDUInfo existing = lduInfos.get(lduInfo.getLduId());
        if (existing == null) {
            lduInfos.put(lduInfo.getLduId(), lduInfo);
        } else if (existing != lduInfo) {
            existing.addAll(lduInfo);
        }
    }

    /** Takes in the LDU reports of another member too. */
    @Override
    public void merge(PlatformResult other) {
        super.merge(other);
        if (other instanceof PlatformInfo && other != this) {
            for (LDUInfo lduInfo : ((PlatformInfo) other).lduInfos.values()) {
                addLduInfo(lduInfo);
            }
        }
    }

    /** What a caller wants reported. */
    public static class PlatformInfoArgs implements Serializable {

        private static final long serialVersionUID = 1L;

        private final boolean analiticsInfo;
        private final boolean fsdbInfo;
        private final boolean fillProperties;
        private final boolean fillGemfireInfo;

        public PlatformInfoArgs(boolean analiticsInfo, boolean fsdbInfo, boolean fillProperties, boolean fillGemfireInfo) {
            this.analiticsInfo = analiticsInfo;
            this.fsdbInfo = fsdbInfo;
            this.fillProperties = fillProperties;
            this.fillGemfireInfo = fillGemfireInfo;
        }

        public boolean isAnaliticsInfo() {
            return analiticsInfo;
        }

        public boolean isFsdbInfo() {
            return fsdbInfo;
        }

        public boolean isFillProperties() {
            return fillProperties;
        }

        public boolean isFillGemfireInfo() {
            return fillGemfireInfo;
        }
    }
}
