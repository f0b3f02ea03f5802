package com.galvarex.alive.common.computedmetric;

public interface CMCallback {
}
