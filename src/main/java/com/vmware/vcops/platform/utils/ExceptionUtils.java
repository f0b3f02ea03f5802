package com.vmware.vcops.platform.utils;

/**
 * Text of exceptions for logs and error results.
 */
public class ExceptionUtils {

   private ExceptionUtils() {
   }

   /**
    * "ShortClassName: message" of the exception, followed by that of its root cause where it
    * has another one.
    */
   public static String getMessage(Throwable e) {
      String message = org.apache.commons.lang.exception.ExceptionUtils.getMessage(e);
      Throwable root = org.apache.commons.lang.exception.ExceptionUtils.getRootCause(e);
      if (root != null && root != e) {
         message += " (caused by " + org.apache.commons.lang.exception.ExceptionUtils.getMessage(root) + ")";
      }
      return message;
   }

   /** The stack trace of the exception, as printStackTrace writes it. */
   public static String getStackTrace(Throwable e) {
      return org.apache.commons.lang.exception.ExceptionUtils.getStackTrace(e);
   }

   /** The stack traces of the exception and of all its causes. */
   public static String getFullStackTrace(Throwable e) {
      return org.apache.commons.lang.exception.ExceptionUtils.getFullStackTrace(e);
   }
}
