package com.vmware.vcops.platform.api.model.common.info;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The names of the threads of a process instance, by thread id. */
public class ThreadNameInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String instanceName;
    private final Map<Long, String> threadNames = new LinkedHashMap<Long, String>();

    public ThreadNameInfo(String instanceName) {
        this.instanceName = instanceName;
    }

    public void addThreadData(long threadId, String threadName) {
        threadNames.put(threadId, threadName);
    }
}
