package com.vmware.vcops.controller.retriever;

import java.util.Locale;
import java.util.Map;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertdefinition.AlertDefinitionData;
import com.vmware.statsplatform.persistence.global.IUserDataService;
import com.vmware.statsplatform.persistence.metadata.AdapterKind;
import com.vmware.statsplatform.persistence.metadata.describe.IAdapterKindDescribeDataService;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;

/**
 * Helpers shared by the alarm and alert services.
 */
public final class AlarmAlertUtil {

    private AlarmAlertUtil() {
    }

    /**
     * The name of the alert definition (the problem of its alerts) in the language of the caller
     * as its adapter kind describes it, else its own name; null for an unknown definition.
     */
    public static String getLocalizedProblemNameById(String alertDefinitionId) {
        AlertDefinitionData definition = SpringService.getBean(SpringService.Beans.DataService.USER_DATA, IUserDataService.class)
                .getAlertDefinition(alertDefinitionId);
        if (definition == null) {
            return null;
        }
        AdapterKind adapterKind = definition.getAdapterKind() == null ? null
                : SpringService.getBean(SpringService.Beans.DataService.DESCRIBE, IAdapterKindDescribeDataService.class)
                        .fetchWillNotModify(definition.getAdapterKind());
        if (adapterKind != null) {
            Map<String, String> names = SpringService.getBean(SpringService.Beans.DataService.DESCRIBE,
                    IAdapterKindDescribeDataService.class).getAlertDefinitionNames(adapterKind).get(alertDefinitionId);
            UserContext context = UserContextHolder.get();
            Locale locale = context != null && context.getLocale() != null ? context.getLocale() : Locale.ENGLISH;
            if (names != null && names.get(locale.getLanguage()) != null) {
                return names.get(locale.getLanguage());
            }
        }
        return definition.getName();
    }
}
