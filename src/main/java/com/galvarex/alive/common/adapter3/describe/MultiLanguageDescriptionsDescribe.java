/*
 * Holds the localized names (key, short and long text) of a describe for one language code; both
 * fields are set once by the constructor and returned as given.
 */
package com.galvarex.alive.common.adapter3.describe;

import java.io.Serializable;
import java.util.List;

/**
 * The localized names of a describe in one language.
 */
public class MultiLanguageDescriptionsDescribe implements Serializable {

    private static final long serialVersionUID = -8718370011738212265L;
    private final String lang;
    private final List<NameDescribe> names;

    public MultiLanguageDescriptionsDescribe(String lang, List<NameDescribe> names) {
        this.lang = lang;
        this.names = names;
    }

    public String getLang() {
        return lang;
    }

    public List<NameDescribe> getNames() {
        return names;
    }
}
