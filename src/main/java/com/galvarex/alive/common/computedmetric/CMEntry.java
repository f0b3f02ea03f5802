package com.galvarex.alive.common.computedmetric;

public class CMEntry {
}
