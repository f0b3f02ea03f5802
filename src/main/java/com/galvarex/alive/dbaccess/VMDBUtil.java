/*
 * Declares a public class in the dbaccess package with no members.
 */
package com.galvarex.alive.dbaccess;

public class VMDBUtil {
}
