package com.galvarex.alive.common.dt;

/**
 * The shape of the data that a DT plugin is made for: the noise of the alarm count, sparse data
 * and multinomial (multimodal) data.
 */
public enum DTSubtype {
    noise,
    sparse,
    multinomial
}
