/*
 * Turns formula text into CMTokens for CMExecutor by recursive descent: expression handles ? :,
 * binary climbs six precedence levels, unary takes prefix - + !, and primary takes parentheses,
 * numbers, references and function calls. Each rule appends its own token after those of its
 * operands, so the list comes out in postfix order, and each token keeps the text index where it
 * starts. The cursor, token list, errors and defVal are fields rewritten by every parse call, so
 * an instance parses one formula at a time and getErrMsg and getErrPos describe the last call.
 */
package com.galvarex.alive.common.computedmetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.galvarex.alive.common.adapter3.MetricKey;
import com.galvarex.alive.common.adapter3.ResourceKey;
import com.vmware.vcops.platform.common.AttributeKey;
import com.vmware.vcops.platform.common.ResourceKindKey;

/**
 * Parses a super-metric formula into its steps in postfix order. A formula is an arithmetic
 * expression (+ - * / %, comparisons, && || !, a ? b : c, functions abs ceil floor round sqrt exp
 * log log10 sin cos tan pow min max) over numbers and references to metrics:
 * <pre>
 *   ${this, metric=cpu|usage}
 *   ${adaptertype=A, objecttype=K, resourcename=N, metric=cpu|usage}
 *   sum(${adaptertype=A, objecttype=K, attribute=cpu|usage, depth=2, where=($value>=10)})
 *   combine(${adaptertype=A, objecttype=K, metric=cpu|usage, depth=-1})
 *   min(${adapterkind=A, resourcekind=K, metric=cpu|usage, depth=5, defval=-1})
 * </pre>
 * A reference names this resource (this), one resource (with resourcename) or the resources of a
 * kind related to this one up to depth levels (1 by default; below 0 for parents), and a metric or
 * all metrics of an attribute. Wrapped in sum, avg, min, max or count it gives their aggregate,
 * in combine their points; bare, it gives its one value. adapterkind and resourcekind stand for
 * adaptertype and objecttype; defval is the value of a reference that finds no data.
 */
public class CMParser {

    /**
     * Names that may wrap a single ${...}; min and max are in both sets, so min(${...}) aggregates
     * while min(a, b) is the function.
     */
    private static final Set<String> AGGREGATIONS = new HashSet<String>(Arrays.asList("sum", "avg", "min", "max", "count", "combine"));
    private static final Set<String> FUNCTIONS = new HashSet<String>(Arrays.asList("abs", "ceil", "floor", "round", "sqrt", "exp",
            "log", "log10", "sin", "cos", "tan", "pow", "min", "max"));

    /**
     * Carries the text index of a problem out of any depth of recursion to parse, which stores it
     * in errPos.
     */
    private static class ParseException extends Exception {
        private static final long serialVersionUID = 1L;
        final int pos;

        ParseException(int pos, String message) {
            super(message);
            this.pos = pos;
        }
    }

    private String text;
    private int pos;
    private CMToken.CMTokenArray tokens;
    private String errMsg;
    private int errPos;
    /** the defval of the last reference parsed, NaN for none */
    private double defVal;

    /** The steps of the formula, or null when it does not parse (see getErrMsg and getErrPos). */
    public CMToken.CMTokenArray parse(String formula) {
        // A null formula parses as empty text, which fails in primary with "unexpected end of the
        // formula" at index 0.
        text = formula == null ? "" : formula;
        pos = 0;
        tokens = new CMToken.CMTokenArray();
        errMsg = null;
        errPos = 0;
        try {
            expression();
            skipSpaces();
            // Text left after a whole expression, such as the ')' in "1 + 2)", fails here instead
            // of being ignored.
            if (pos < text.length()) {
                throw new ParseException(pos, "unexpected '" + text.charAt(pos) + "'");
            }
            return tokens;
        } catch (ParseException e) {
            errMsg = e.getMessage();
            errPos = e.pos;
            return null;
        }
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getErrPos() {
        return errPos;
    }

    /**
     * start is taken after leading spaces, so the conditional token points at the first character
     * of its condition.
     */
    private void expression() throws ParseException {
        int start = skipSpaces();
        binary(0);
        // Both branches are full expressions, so a ? b : c ? d : e groups as a ? b : (c ? d : e);
        // the conditional token follows its three operands, matching the executor popping else,
        // then and the condition.
        if (accept("?")) {
            expression();
            expect(":");
            expression();
            tokens.add(new CMToken(CMToken.TokenType.conditional, start, 0, "?:", null, 3));
        }
    }

    /**
     * Levels run from lowest to highest precedence; within a level a longer operator comes before
     * its prefix, so "<=" is matched before "<".
     */
    private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/", "%"}};

    private void binary(int level) throws ParseException {
        // Past the last level the operands are unary expressions.
        if (level == LEVELS.length) {
            unary();
            return;
        }
        binary(level + 1);
        // The loop makes each level left-associative: 8 - 3 - 2 emits 8 3 - 2 -, which is (8 - 3)
        // - 2 = 3.
        while (true) {
            int opPos = skipSpaces();
            String op = null;
            for (String candidate : LEVELS[level]) {
                if (text.startsWith(candidate, pos)) {
                    op = candidate;
                    break;
                }
            }
            if (op == null) {
                return;
            }
            pos += op.length();
            binary(level + 1);
            tokens.add(new CMToken(CMToken.TokenType.binaryOperator, opPos, 0, op, null, 2));
        }
    }

    private void unary() throws ParseException {
        int opPos = skipSpaces();
        // "!=" is excluded so that a comparison is not read as logical not; a "!=" at the start of
        // an operand then fails in primary.
        if (pos < text.length() && "-+!".indexOf(text.charAt(pos)) >= 0 && !text.startsWith("!=", pos)) {
            char op = text.charAt(pos++);
            // Recursion allows stacked operators such as --x or !!x; a unary '+' emits no token
            // since it leaves the value as it is.
            unary();
            if (op != '+') {
                tokens.add(new CMToken(CMToken.TokenType.unaryOperator, opPos, 0, String.valueOf(op), null, 1));
            }
            return;
        }
        primary();
    }

    private void primary() throws ParseException {
        int start = skipSpaces();
        if (pos >= text.length()) {
            throw new ParseException(pos, "unexpected end of the formula");
        }
        char c = text.charAt(pos);
        if (accept("(")) {
            expression();
            expect(")");
        } else if (text.startsWith("${", pos)) {
            CMEntry entry = reference();
            tokens.add(new CMToken(CMToken.TokenType.reference, start, defVal, null, entry, 0));
        } else if (Character.isDigit(c) || c == '.') {
            // A number runs over letters, digits and dots, and over a sign right after e or E, so
            // 1.5e-3 is one token; trailing letters, as in 12abc, make Double.parseDouble fail as
            // an invalid number.
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || ((text.charAt(pos) == '-' || text.charAt(pos) == '+') && Character.toLowerCase(text.charAt(pos - 1)) == 'e'))) {
                pos++;
            }
            try {
                tokens.add(new CMToken(CMToken.TokenType.number, start, Double.parseDouble(text.substring(start, pos)), null, null, 0));
            } catch (NumberFormatException e) {
                throw new ParseException(start, "invalid number '" + text.substring(start, pos) + "'");
            }
        } else if (Character.isLetter(c)) {
            // Names are letters and digits, lower-cased with Locale.ROOT so ABS and Abs both name
            // abs in any default locale; a name without a following '(' fails in function.
            while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
                pos++;
            }
            function(text.substring(start, pos).toLowerCase(Locale.ROOT), start);
        } else {
            throw new ParseException(pos, "unexpected '" + c + "'");
        }
    }

    private void function(String name, int start) throws ParseException {
        expect("(");
        int argPos = skipSpaces();
        // An aggregation tries the single-reference form first. reference only moves pos and sets
        // defVal and adds no token, so resetting pos to argPos is enough to reread the text as
        // plain arguments.
        if (AGGREGATIONS.contains(name) && text.startsWith("${", pos)) {
            CMEntry entry = reference();
            if (accept(")")) {
                tokens.add(new CMToken(CMToken.TokenType.reference, start, defVal, name, entry, 0));
                return;
            }
            // E.g. max(${...}, 0) has a comma after the reference, so it is reread as the function
            // max over a bare reference and 0.
            pos = argPos;
        }
        if (!FUNCTIONS.contains(name)) {
            // sum, avg, count and combine are not functions, so sum(${a} + 1) fails with the
            // one-reference message.
            throw new ParseException(start, AGGREGATIONS.contains(name) ? name + " takes one reference ${...}" : "unknown function '" + name + "'");
        }
        int argCount = 0;
        // At least one argument is parsed, so abs() fails in primary on the ')'.
        do {
            expression();
            argCount++;
        } while (accept(","));
        expect(")");
        boolean twoArgs = name.equals("pow");
        boolean manyArgs = name.equals("min") || name.equals("max");
        // pow takes exactly 2 arguments, min and max any count from 1, the rest exactly 1; the
        // stored argCount tells the executor how many values to pop.
        if (twoArgs ? argCount != 2 : (!manyArgs && argCount != 1)) {
            throw new ParseException(start, name + " takes " + (twoArgs ? 2 : 1) + " argument(s)");
        }
        tokens.add(new CMToken(CMToken.TokenType.function, start, 0, name, null, argCount));
    }

    /** Parses ${...} at pos into its entry. */
    private CMEntry reference() throws ParseException {
        // start is the index of the '$' and serves as the position of every error inside the
        // reference.
        int start = pos;
        pos += 2;
        int depthOfBraces = 1;
        int end = pos;
        // Nested braces are counted so a '}' inside the body does not end the reference early; end
        // stops just past the matching '}'.
        while (end < text.length() && depthOfBraces > 0) {
            char c = text.charAt(end++);
            depthOfBraces += c == '{' ? 1 : c == '}' ? -1 : 0;
        }
        if (depthOfBraces > 0) {
            throw new ParseException(start, "missing '}'");
        }
        String body = text.substring(pos, end - 1);
        pos = end;
        boolean isThis = false;
        // Reset for each reference because the caller reads the field after this returns to build
        // the token.
        defVal = Double.NaN;
        String adapterKind = null, resourceKind = null, resourceName = null, metric = null, attribute = null;
        int depth = 1;
        CMWhereClause condition = null;
        // Items split only on top-level commas, so a parenthesized where clause stays whole; keys
        // are case-insensitive, values are trimmed, and a repeated key keeps its last value.
        for (String item : splitTopLevel(body)) {
            String trimmed = item.trim();
            if (trimmed.equalsIgnoreCase("this")) {
                isThis = true;
                continue;
            }
            int eq = trimmed.indexOf('=');
            // eq <= 0 rejects an item without '=' or starting with '=', including the empty item
            // left by a trailing comma.
            if (eq <= 0) {
                throw new ParseException(start, "expected key=value in the reference, not '" + trimmed + "'");
            }
            String key = trimmed.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = trimmed.substring(eq + 1).trim();
            switch (key) {
            case "adaptertype":
            case "adapterkind":
                adapterKind = value;
                break;
            case "objecttype":
            case "resourcekind":
                resourceKind = value;
                break;
            case "resourcename":
                resourceName = value;
                break;
            case "metric":
                metric = value;
                break;
            case "attribute":
                attribute = value;
                break;
            case "depth":
                try {
                    depth = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new ParseException(start, "invalid depth '" + value + "'");
                }
                // The sign of depth chooses children or parents, so 0 is rejected.
                if (depth == 0) {
                    throw new ParseException(start, "depth must not be 0");
                }
                break;
            case "where":
                condition = whereClause(value, start);
                break;
            case "defval":
                try {
                    defVal = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new ParseException(start, "invalid defval '" + value + "'");
                }
                break;
            default:
                throw new ParseException(start, "unknown key '" + key + "' in the reference");
            }
        }
        // Exactly one of metric and attribute is required; both or neither fail.
        if ((metric == null) == (attribute == null)) {
            throw new ParseException(start, "a reference names either a metric or an attribute");
        }
        MetricKey metricKey = metric != null ? MetricKey.parseMetricKey(metric) : null;
        AttributeKey attrKey = attribute != null ? AttributeKey.parseAttributeKey(attribute) : null;
        // this overrides the other keys given with it: adaptertype, objecttype, resourcename and
        // depth are then ignored and depth is stored as 0.
        if (isThis) {
            return new CMEntry(metric != null ? CMEntry.EntryType.et_this_metric : CMEntry.EntryType.et_this_attribute,
                    null, null, metricKey, attrKey, 0, condition);
        }
        if (adapterKind == null || resourceKind == null) {
            throw new ParseException(start, "a reference names this, or adaptertype and objecttype");
        }
        // With resourcename the entry names one resource and depth is dropped; without it, the
        // kind and depth are kept.
        if (resourceName != null) {
            return new CMEntry(metric != null ? CMEntry.EntryType.et_resource_metric : CMEntry.EntryType.et_resource_attribute,
                    new ResourceKey(resourceName, resourceKind, adapterKind), null, metricKey, attrKey, 0, condition);
        }
        return new CMEntry(metric != null ? CMEntry.EntryType.et_resource_kind_metric : CMEntry.EntryType.et_resource_kind_attribute,
                null, new ResourceKindKey(adapterKind, resourceKind), metricKey, attrKey, depth, condition);
    }

    private CMWhereClause whereClause(String value, int start) throws ParseException {
        String clause = value;
        // One pair of outer parentheses is stripped, so a clause reads the same with or without
        // them.
        if (clause.startsWith("(") && clause.endsWith(")")) {
            clause = clause.substring(1, clause.length() - 1).trim();
        }
        // The first operator in the order of CMWhereClause.OPERATORS that occurs after at least
        // one character splits the clause; a left side of $value (any case) gives a null metric
        // key, any other a parsed metric key, and the right side must be a number.
        for (String op : CMWhereClause.OPERATORS) {
            int i = clause.indexOf(op);
            if (i <= 0) {
                continue;
            }
            String left = clause.substring(0, i).trim();
            String right = clause.substring(i + op.length()).trim();
            try {
                return new CMWhereClause(left.equalsIgnoreCase("$value") ? null : MetricKey.parseMetricKey(left), op,
                        Double.parseDouble(right));
            } catch (NumberFormatException e) {
                throw new ParseException(start, "the where clause compares with a number, not '" + right + "'");
            }
        }
        // Reached when no operator occurs past the first character, e.g. an empty clause.
        throw new ParseException(start, "invalid where clause '" + value + "'");
    }

    /** The parts of the text between the commas that lie outside parentheses and braces. */
    private static List<String> splitTopLevel(String body) {
        // Parentheses and braces count as one nesting, so "metric=a, where=(x,y)" gives two parts;
        // an empty body gives one empty part.
        List<String> parts = new ArrayList<String>();
        int nesting = 0;
        int from = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '(' || c == '{') {
                nesting++;
            } else if (c == ')' || c == '}') {
                nesting--;
            } else if (c == ',' && nesting == 0) {
                parts.add(body.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(body.substring(from));
        return parts;
    }

    /**
     * Returns the new cursor, which callers keep as a token's start so positions skip leading
     * spaces.
     */
    private int skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    private boolean accept(String s) {
        skipSpaces();
        if (text.startsWith(s, pos)) {
            pos += s.length();
            return true;
        }
        return false;
    }

    /**
     * The error position is after the skipped spaces, at the character found instead.
     */
    private void expect(String s) throws ParseException {
        if (!accept(s)) {
            throw new ParseException(pos, "expected '" + s + "'");
        }
    }
}
