package com.galvarex.alive.common.computedmetric;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One step of a parsed formula. {@link CMParser} gives the steps in postfix order, which
 * {@link CMExecutor} runs over a stack: a number, a reference (read through the callback, with the
 * aggregation that wraps it), a function or operator over the values before it.
 */
public class CMToken implements Serializable {

    private static final long serialVersionUID = 6151948726605326201L;

    public enum TokenType {
        number,
        reference,
        function,
        unaryOperator,
        binaryOperator,
        conditional
    }

    /** The steps of a formula in postfix order. */
    public static class CMTokenArray extends ArrayList<CMToken> {

        private static final long serialVersionUID = -3342591905474130788L;
    }

    final TokenType type;
    /** the position of the step in the formula text */
    final int pos;
    /** for a reference its defval, NaN for none */
    final double number;
    /** operator or function; for a reference its aggregation, null for none */
    final String name;
    final CMEntry entry;
    final int argCount;

    CMToken(TokenType type, int pos, double number, String name, CMEntry entry, int argCount) {
        this.type = type;
        this.pos = pos;
        this.number = number;
        this.name = name;
        this.entry = entry;
        this.argCount = argCount;
    }

    @Override
    public String toString() {
        switch (type) {
        case number:
            return Double.toString(number);
        case reference:
            return (name != null ? name : "") + entry;
        default:
            return name;
        }
    }
}
