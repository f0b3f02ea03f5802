/*
 * Immutable locator address that is built only through parse and prints back in the same
 * host[port] form.
 */
package com.vmware.vcops.platform.common;

import java.io.Serializable;

/**
 * Host and port of a Geode locator, written "host[port]" as Geode's locators setting has it.
 */
public class ConnectionInfo implements Serializable {
   private static final long serialVersionUID = 1L;

   private final String host;
   private final int port;

   private ConnectionInfo(String host, int port) {
      this.host = host;
      this.port = port;
   }

   /**
    * Parses "host[port]".
    */
   public static ConnectionInfo parse(String value) {
      String s = value.trim();
      int open = s.indexOf('[');
      // Requiring open > 0 rejects an empty host such as "[10334]". For example, " host1 [ 10334 ]
      // " parses to host1 and 10334, while a non-numeric port makes parseInt throw
      // NumberFormatException.
      if (open > 0 && s.endsWith("]")) {
         return new ConnectionInfo(s.substring(0, open).trim(), Integer.parseInt(s.substring(open + 1, s.length() - 1).trim()));
      }
      throw new IllegalArgumentException("Not a host[port]: " + value);
   }

   @Override
   public String toString() {
      return host + "[" + port + "]";
   }
}
