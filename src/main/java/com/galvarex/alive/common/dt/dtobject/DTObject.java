package com.galvarex.alive.common.dt.dtobject;

public class DTObject {
}
