package com.galvarex.alive.common.dt.store;

public class DTObjectReadWriter {
}
