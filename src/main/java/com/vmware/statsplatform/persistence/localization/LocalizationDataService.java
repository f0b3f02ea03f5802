package com.vmware.statsplatform.persistence.localization;

import com.vmware.statsplatform.persistence.PersistenceService;
import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil;
import com.vmware.statsplatform.persistence.util.AdapterKindLanguageNamesUtil.FullFallBackNames;
import com.vmware.vcops.common.l10n.LocaleUtils.LocalizationSourceKindEnum;

/**
 * The localized names of the sources other than adapter kinds (solutions), in a persistence
 * region by "kind|source". The name of a source itself is kept under its name key 0.
 */
public class LocalizationDataService {

    static final String REGION = "LOCALIZATION_REGION";
    private static final int SOURCE_NAME_KEY = 0;

    private AdapterKindLanguageNamesUtil getNames(LocalizationSourceKindEnum kind, String source) {
        return PersistenceService.<String, AdapterKindLanguageNamesUtil> getRegion(REGION).get(kind + "|" + source);
    }

    /** The names of the source in the caller's language, null when the source has none. */
    public FullFallBackNames getFullFallBackNames(LocalizationSourceKindEnum kind, String source) {
        AdapterKindLanguageNamesUtil names = getNames(kind, source);
        return names == null ? null : names.getFullFallBackNames();
    }

    /** The name of the solution in the caller's language, its id when it has none. */
    public String getLocalizedSolutionName(String solution) {
        FullFallBackNames names = getFullFallBackNames(LocalizationSourceKindEnum.SOLUTION, solution);
        LocalizedName name = names == null ? null : names.getLocalizedName(SOURCE_NAME_KEY);
        return name != null && name.getShortDescription() != null ? name.getShortDescription() : solution;
    }
}
