package com.vmware.vcops.platform.api.model.recommendation;

import java.io.Serializable;

/**
 * The action a recommendation offers: the adapter that runs it, the method it calls (with its
 * localized name), and the adapter and resource kind it acts on.
 */
public class RecommendedAction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String actionAdapterKey;
    private final String methodName;
    private final String localizedMethodName;
    private final String targetAdapterKey;
    private final String targetResourceKind;

    public RecommendedAction(String actionAdapterKey, String methodName, String localizedMethodName,
            String targetAdapterKey, String targetResourceKind) {
        this.actionAdapterKey = actionAdapterKey;
        this.methodName = methodName;
        this.localizedMethodName = localizedMethodName;
        this.targetAdapterKey = targetAdapterKey;
        this.targetResourceKind = targetResourceKind;
    }

    public String getActionAdapterKey() {
        return actionAdapterKey;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getLocalizedMethodName() {
        return localizedMethodName;
    }

    public String getTargetAdapterKey() {
        return targetAdapterKey;
    }

    public String getTargetResourceKind() {
        return targetResourceKind;
    }
}
