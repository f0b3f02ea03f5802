package com.vmware.vcops.controller.retriever;

import java.util.ArrayList;
import java.util.List;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.model.common.param.ActionContextParam;
import com.vmware.vcops.platform.api.model.common.param.ActionParam;
import com.vmware.vcops.platform.api.model.common.param.ActionSearchParam;
import com.vmware.vcops.platform.api.model.common.result.ActionsResult;

/**
 * Reads the actions that the describe store gives an action adapter kind, or the one with the
 * key asked for. The describe store keeps no action contexts.
 */
public class ActionRetriever {

    private final ActionSearchParam param;

    public ActionRetriever(ActionSearchParam param) {
        this.param = param;
    }

    /** The actions; null when the adapter kind is not described. */
    public ActionsResult retrieve() {
        AdapterKind adapterKind = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                IAdapterKindDescribeDataService.class).fetchWillNotModify(param.getActionAdapterKey());
        if (adapterKind == null) {
            return null;
        }
        List<ActionParam> actions = new ArrayList<ActionParam>();
        for (String action : adapterKind.getActions()) {
            if (param.getActionKey() == null || param.getActionKey().equals(action)) {
                actions.add(new ActionParam(action, new ArrayList<ActionContextParam>()));
            }
        }
        return new ActionsResult(actions);
    }
}
