/*
 * Base for retrievers. It gives subclasses a tracer named from the home LDU id, the analytics
 * resource name, the runtime class name and the function, plus the retrieve entry point they
 * implement.
 */
package com.vmware.vcops.analytics.retriever;

import com.galvarex.analytics.AnalyticsMain;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.common.PlatformEnvironment;

public abstract class RetrieverBase {
	protected PlatformTracer newTracer(String funcName) {
		return new PlatformTracer(
			AnalyticsMain.analytics.getHomeLDUId() + "." + 
			PlatformEnvironment.getAnalyticsResourceName() + "." +
			getClass().getSimpleName() + "." + funcName
			);
	}

	protected abstract PlatformResult retrieve(Object... params);
}
