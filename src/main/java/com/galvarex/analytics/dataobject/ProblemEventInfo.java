/*
 * Problem symptom information that also exposes an alarm id, symptom definition ids, a cancel
 * time, settable severity, and copying.
 */
package com.galvarex.analytics.dataobject;

import com.vmware.vcops.platform.common.XDBDocumentID;

import java.util.List;

public interface ProblemEventInfo extends IProblemSymptomInfo
{
    public XDBDocumentID getAlarmID();

    public List<String> getSymptomDefIds();

    public Long getCancelTime();

    public void setSymptomSeverity(int severity);

    public ProblemEventInfo copy();
}
