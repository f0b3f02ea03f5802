package com.galvarex.alive.common.adapter3.describe;

import java.io.Serializable;

/**
 * A localized name of a describe element: the key of the name and its short and long text.
 */
public class NameDescribe implements Serializable {

    private static final long serialVersionUID = 1207414416937205839L;
    private final Integer key;
    private final String shortDescription;
    private final String longDescription;

    public NameDescribe(Integer key, String shortDescription, String longDescription) {
        this.key = key;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
    }

    public Integer getKey() {
        return key;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }
}
