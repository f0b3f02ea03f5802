/*
 * Contract for consumers of incoming data, taking either a forward data list or an observations
 * batch.
 */
package com.galvarex.analytics.datareceiver;

import com.galvarex.alive.common.dataobject.ForwardDataList;
import com.galvarex.alive.common.dataobject.Observations;

public interface IDataHandler {
	void handleAddData(ForwardDataList forwardDataRequest);
	void handleAddData(Observations observations);
}
