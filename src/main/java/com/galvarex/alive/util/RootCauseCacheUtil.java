/*
 * A public class in the util package that declares no members.
 */
package com.galvarex.alive.util;

public class RootCauseCacheUtil {
}
