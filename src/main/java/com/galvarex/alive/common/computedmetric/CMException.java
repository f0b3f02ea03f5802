package com.galvarex.alive.common.computedmetric;

public class CMException extends Exception {
}
