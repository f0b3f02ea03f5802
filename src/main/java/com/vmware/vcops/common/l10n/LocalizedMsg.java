/*
 * Holds an English key with numbered placeholders plus its arguments, and fills them in on
 * toString in a single left-to-right scan of the key.
 */
package com.vmware.vcops.common.l10n;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message that can be localized: its key is the English text, in which %1, %2 ... stand for
 * the arguments. toString() gives the text with the arguments put in.
 */
public class LocalizedMsg implements Serializable {

    private static final long serialVersionUID = 2319532446263958851L;

    private final String key;
    private final Object[] args;

    private LocalizedMsg(String key, Object[] args) {
        this.key = key;
        // A null varargs array becomes empty, so toString can index args without checking for
        // null.
        this.args = args == null ? new Object[0] : args;
    }

    public static LocalizedMsg _tr(String key, Object... args) {
        return new LocalizedMsg(key, args);
    }

    @Override
    public String toString() {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < key.length()) {
            char c = key.charAt(i);
            int j = i + 1;
            while (c == '%' && j < key.length() && Character.isDigit(key.charAt(j))) {
                j++;
            }
            // Example: key "Load %2 of %1" with args (a, b) gives "Load b of a". %0, or %3 with
            // two args, is out of range and is copied as written. A % with no digit after it
            // copies just itself, and an array argument prints through Arrays.toString.
            int index = j > i + 1 ? Integer.parseInt(key.substring(i + 1, j)) - 1 : -1;
            if (index >= 0 && index < args.length) {
                Object arg = args[index];
                sb.append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : String.valueOf(arg));
                i = j;
            } else {
                sb.append(key, i, j);
                i = j;
            }
        }
        return sb.toString();
    }
}
