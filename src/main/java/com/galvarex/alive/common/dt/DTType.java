package com.galvarex.alive.common.dt;

public enum DTType {
}
