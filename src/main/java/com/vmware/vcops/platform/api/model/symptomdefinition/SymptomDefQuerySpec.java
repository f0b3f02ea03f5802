package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.alarm.query.QuerySpec;

/**
 * A query of symptom definitions: the filters they must pass, their order and the page wanted, whether deleted ones count, and whether wildcard definitions (of all resource kinds) are included.
 */
public class SymptomDefQuerySpec extends QuerySpec<SymptomDefFilterGroup> {

    private static final long serialVersionUID = 1L;

    private boolean queryDeleted;
    private boolean includeWildcardInResult;

    public SymptomDefQuerySpec(SymptomDefFilterGroup filterGroup) {
        super(filterGroup);
    }

    public boolean isQueryDeleted() {
        return queryDeleted;
    }

    public void setQueryDeleted(boolean queryDeleted) {
        this.queryDeleted = queryDeleted;
    }

    public boolean isIncludeWildcardInResult() {
        return includeWildcardInResult;
    }

    public void setIncludeWildcardInResult(boolean includeWildcardInResult) {
        this.includeWildcardInResult = includeWildcardInResult;
    }
}
