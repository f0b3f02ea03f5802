package com.vmware.statsplatform.persistence.util;

import com.vmware.statsplatform.persistence.metadata.LocalizedName;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The localized names of an adapter kind or solution, by locale ("en", "de_DE" ...; "" for the
 * names without a locale), each by name key.
 */
public class AdapterKindLanguageNamesUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Map<Integer, LocalizedName>> namesByLocale;

    public AdapterKindLanguageNamesUtil(Map<String, Map<Integer, LocalizedName>> namesByLocale) {
        this.namesByLocale = new HashMap<String, Map<Integer, LocalizedName>>(namesByLocale);
    }

    /**
     * The names in the locale of the calling user (of this process for a call without a user),
     * falling back to its language, then to the names without a locale, then to English.
     */
    public FullFallBackNames getFullFallBackNames() {
        UserContext context = UserContextHolder.get();
        Locale locale = context != null && context.getLocale() != null ? context.getLocale() : Locale.getDefault();
        return getFullFallBackNames(locale.toString());
    }

    /**
     * The names in the locale ("de_DE"; null for the locale of this process), falling back to its
     * language, then to the names without a locale, then to English.
     */
    public FullFallBackNames getFullFallBackNames(String localeName) {
        Locale locale = localeName == null ? Locale.getDefault() : Locale.forLanguageTag(localeName.replace('_', '-'));
        List<Map<Integer, LocalizedName>> chain = new ArrayList<Map<Integer, LocalizedName>>();
        for (String name : new String[] { locale.toString(), locale.getLanguage(), "", Locale.ENGLISH.getLanguage() }) {
            Map<Integer, LocalizedName> names = namesByLocale.get(name);
            if (names != null && !chain.contains(names)) {
                chain.add(names);
            }
        }
        return new FullFallBackNames(chain);
    }

    /** The short name of the key in each locale that has it. */
    public Map<String, String> getNames(Integer nameKey) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, Map<Integer, LocalizedName>> locale : namesByLocale.entrySet()) {
            LocalizedName name = locale.getValue().get(nameKey);
            if (name != null && name.getShortDescription() != null) {
                result.put(locale.getKey(), name.getShortDescription());
            }
        }
        return result;
    }

    /** The names of one locale, with the locales to fall back to after it. */
    public static class FullFallBackNames {

        private final List<Map<Integer, LocalizedName>> chain;

        FullFallBackNames(List<Map<Integer, LocalizedName>> chain) {
            this.chain = chain;
        }

        /** The name of the key in the first locale that has it, null when none has. */
        public LocalizedName getLocalizedName(Integer nameKey) {
            for (Map<Integer, LocalizedName> names : chain) {
                LocalizedName name = names.get(nameKey);
                if (name != null) {
                    return name;
                }
            }
            return null;
        }
    }
}
