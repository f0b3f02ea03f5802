/*
 * Evaluates a formula parsed into postfix tokens for one calculation time with a value stack. run
 * walks the tokens once, and each step pops its operands and pushes a Double, a PointArray from
 * combine, or a StepError; references are fetched through the CMCallback passed to run. The error
 * and metric-time fields are rewritten by every run and read afterwards through the getters, so
 * they describe only the last run. They are transient, so a deserialized executor reports their
 * defaults until it runs. getResourceEntries lets a caller collect the references first, to know
 * what data the callback must supply.
 */
package com.galvarex.alive.common.computedmetric;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Runs a parsed super-metric formula for one calculation time, reading its references through a
 * {@link CMCallback}. After a run, getMetricTime gives the time of the latest data the formula read,
 * and after a failed run getErrMsg, getErrPos and isUnrecoverableError tell what failed. A step that
 * fails gives its error as its value, so it fails the run only where the result uses it, and not
 * from the side of a ? : that is not taken.
 */
public class CMExecutor implements Serializable {

    private static final long serialVersionUID = -2212846935400157102L;

    /**
     * The steps in postfix order as CMParser.parse returns them; run relies on each token's
     * argCount matching the number of values its step pops.
     */
    private final CMToken.CMTokenArray tokens;
    /**
     * Results of the last run only, reset at its start, so a failed run followed by a good one
     * leaves errMsg null.
     */
    private transient String errMsg;
    private transient int errPos;
    private transient boolean unrecoverableError;
    private transient long metricTime;

    public CMExecutor(CMToken.CMTokenArray tokens) {
        this.tokens = tokens;
    }

    /** Adds the references of the formula to the set. */
    public void getResourceEntries(Set<CMEntry> entrySet) {
        // Entries equal under CMEntry.equals collapse in the set, so sum(${X}) and max(${X}) add
        // one entry, since the aggregation name is kept on the token and not on the entry.
        for (CMToken token : tokens) {
            if (token.type == CMToken.TokenType.reference) {
                entrySet.add(token.entry);
            }
        }
    }

    /** The result of the formula at the time, or null when it fails. */
    public CMResult run(CMCallback callback, long calcTime) {
        // Reset first so the getters never report an earlier run; metricTime 0 means no data was
        // read.
        errMsg = null;
        errPos = 0;
        unrecoverableError = false;
        metricTime = 0;
        Deque<Object> stack = new ArrayDeque<Object>();
        CMToken token = null;
        try {
            for (CMToken t : tokens) {
                token = t;
                // Stack height below this step's operands. Restoring it on failure drops whatever
                // the step had left: a binary step on a stack of 3 restores to 1 before its error
                // is pushed, leaving 2.
                int operands = stack.size() - t.argCount;
                try {
                    step(t, stack, callback, calcTime);
                } catch (CMException e) {
                    // Unrecoverable errors skip this recovery and end the run through the outer
                    // catch with their own message.
                    if (e instanceof CMException.UnrecoverableException) {
                        throw e;
                    }
                    // the failed step's error takes the place of its operands and value
                    while (stack.size() > operands) {
                        stack.pop();
                    }
                    // A StepError raised by an operand is pushed unchanged, so the run reports the
                    // position of the step that first failed and not of the operator that met it.
                    stack.push(e instanceof StepError ? e : new StepError(e, t.pos));
                }
            }
            // Well-formed postfix leaves exactly one value; an empty token list leaves none and
            // fails here as unrecoverable.
            if (stack.size() != 1) {
                throw new CMException.UnrecoverableException("the formula gives " + stack.size() + " values");
            }
            Object result = stack.pop();
            // An error that reached the result is thrown only now; errors in the untaken side of a
            // conditional were discarded earlier.
            if (result instanceof StepError) {
                throw (StepError) result;
            }
            // Points are a valid result only as the whole formula; inside any operator or function
            // popValue rejects them.
            if (result instanceof CMCallback.PointArray) {
                return new CMResult((CMCallback.PointArray) result);
            }
            double value = (Double) result;
            // NaN or infinity, from sqrt(-1), log(0) or 1e308 * 10, fail the run as a recoverable
            // error at the position of the last token.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                throw new CMException("the result is not a finite number");
            }
            return new CMResult(value);
        } catch (CMException e) {
            errMsg = e.getMessage();
            // A StepError carries the failing step's position; any other error takes the token
            // being run when it rose, which after the loop is the last token, or 0 for an empty
            // formula.
            errPos = e instanceof StepError ? ((StepError) e).pos : token != null ? token.pos : 0;
            unrecoverableError = e instanceof CMException.UnrecoverableException;
            return null;
        }
    }

    /**
     * Runs one token, popping its operands with the last operand on top. A recoverable CMException
     * thrown here is turned into a StepError by run.
     */
    private void step(CMToken token, Deque<Object> stack, CMCallback callback, long calcTime) throws CMException {
        switch (token.type) {
        case number:
            stack.push(token.number);
            break;
        // Every reference is fetched, even one in the untaken branch of a ? :, because all tokens
        // run in order; its data still counts toward metricTime.
        case reference:
            if ("combine".equals(token.name)) {
                CMCallback.PointArray points = callback.getCombinedMetrics(token.entry, calcTime);
                for (CMCallback.Point point : points) {
                    // metricTime ends as the newest time over all references read: points at 100
                    // and 160 after an earlier reference at 120 give 160.
                    metricTime = Math.max(metricTime, point.time);
                }
                stack.push(points);
            } else {
                CMCallback.AggrMetric aggr = callback.getAggregatedMetrics(token.entry, calcTime);
                metricTime = Math.max(metricTime, aggr.getTime());
                stack.push(aggregate(token, aggr));
            }
            break;
        case function:
            double[] args = new double[token.argCount];
            // Filled from the end because the last argument is on top: max(3, 7, 5) pops 5, 7, 3
            // into args [3, 7, 5].
            for (int i = args.length - 1; i >= 0; i--) {
                args[i] = popNumber(stack);
            }
            stack.push(function(token.name, args));
            break;
        case unaryOperator:
            double operand = popNumber(stack);
            // The parser emits only '-' and '!' (a unary '+' gives no token), so anything but '-'
            // is logical not: 0 gives 1, any other value 0.
            stack.push(token.name.equals("-") ? -operand : (operand == 0 ? 1.0 : 0.0));
            break;
        case binaryOperator:
            double right = popNumber(stack);
            double left = popNumber(stack);
            stack.push(binary(token.name, left, right));
            break;
        case conditional:
            // Both branches are taken with popValue, so a StepError in either stays a value and is
            // not thrown; only the chosen one is pushed, e.g. 1 ? 5 : error pushes 5. The
            // condition must be a number.
            Object otherwise = popValue(stack);
            Object then = popValue(stack);
            stack.push(popNumber(stack) != 0 ? then : otherwise);
            break;
        }
    }

    /**
     * count answers even with no data (0); the other aggregations on no data use defval when the
     * reference set one, else fail recoverably. A bare reference, with no name, must find exactly
     * one value.
     */
    private static double aggregate(CMToken token, CMCallback.AggrMetric aggr) throws CMException {
        if ("count".equals(token.name)) {
            return aggr.getCount();
        }
        if (aggr.getCount() == 0) {
            if (!Double.isNaN(token.number)) {
                return token.number;
            }
            throw new CMException("no data for " + token.entry);
        }
        if (token.name == null) {
            // E.g. a kind reference that finds 3 resources fails here, while sum(...) of it gives
            // their total.
            if (aggr.getCount() > 1) {
                throw new CMException(token.entry + " gives " + aggr.getCount() + " values; aggregate them with sum, avg, min, max or count");
            }
            return aggr.getSum();
        }
        switch (token.name) {
        case "sum":
            return aggr.getSum();
        case "avg":
            // Values 2, 4 and 9 give avg 15 / 3 = 5, min 2 and max 9.
            return aggr.getSum() / aggr.getCount();
        case "min":
            return aggr.getMin();
        // Only max reaches here: count is answered above, combine never comes to aggregate, and
        // the parser allows no other aggregation names.
        default:
            return aggr.getMax();
        }
    }

    /**
     * Any name beyond the one-argument functions and pow is min or max, the only other functions
     * the parser allows; the long from Math.round widens back to double.
     */
    private static double function(String name, double[] args) {
        switch (name) {
        case "abs":
            return Math.abs(args[0]);
        case "ceil":
            return Math.ceil(args[0]);
        case "floor":
            return Math.floor(args[0]);
        case "round":
            return Math.round(args[0]);
        case "sqrt":
            return Math.sqrt(args[0]);
        case "exp":
            return Math.exp(args[0]);
        case "log":
            return Math.log(args[0]);
        case "log10":
            return Math.log10(args[0]);
        case "sin":
            return Math.sin(args[0]);
        case "cos":
            return Math.cos(args[0]);
        case "tan":
            return Math.tan(args[0]);
        case "pow":
            return Math.pow(args[0], args[1]);
        default:
            // Starts from the first argument and folds in all of them, e.g. min(4, -1, 2) gives
            // -1.
            double result = args[0];
            for (double arg : args) {
                result = name.equals("min") ? Math.min(result, arg) : Math.max(result, arg);
            }
            return result;
        }
    }

    private static double binary(String op, double left, double right) throws CMException {
        switch (op) {
        case "+":
            return left + right;
        case "-":
            return left - right;
        case "*":
            return left * right;
        case "/":
        case "%":
            // Both / and % by zero fail the step recoverably instead of giving infinity or NaN.
            if (right == 0) {
                throw new CMException("division by zero");
            }
            return op.equals("/") ? left / right : left % right;
        // Comparisons and logic give 1 for true and 0 for false, and any nonzero operand counts as
        // true; both operands are already evaluated, so && and || do not short-circuit.
        case "==":
            return left == right ? 1 : 0;
        case "!=":
            return left != right ? 1 : 0;
        case "<":
            return left < right ? 1 : 0;
        case "<=":
            return left <= right ? 1 : 0;
        case ">":
            return left > right ? 1 : 0;
        case ">=":
            return left >= right ? 1 : 0;
        case "&&":
            return left != 0 && right != 0 ? 1 : 0;
        // Only || is left here, the last binary operator the parser knows.
        default:
            return left != 0 || right != 0 ? 1 : 0;
        }
    }

    /** A number, or the StepError of the steps that were to give it. */
    private static Object popValue(Deque<Object> stack) throws CMException {
        // A PointArray here means combine(...) sits inside an operator or function, which no later
        // calculation can change, so the error is unrecoverable.
        Object value = stack.pop();
        if (!(value instanceof Double) && !(value instanceof StepError)) {
            throw new CMException.UnrecoverableException("combine(...) gives points, which can only be the whole formula");
        }
        return value;
    }

    /**
     * Throws an operand's StepError, so an operator over a failed operand fails with the operand's
     * position.
     */
    private static double popNumber(Deque<Object> stack) throws CMException {
        Object value = popValue(stack);
        if (value instanceof StepError) {
            throw (StepError) value;
        }
        return (Double) value;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getErrPos() {
        return errPos;
    }

    public boolean isUnrecoverableError() {
        return unrecoverableError;
    }

    /** the time of the latest data that the last run read; 0 for none */
    public long getMetricTime() {
        return metricTime;
    }

    /** The error of a failed step at its position, kept on the stack as the step's value. */
    private static class StepError extends CMException {

        private static final long serialVersionUID = 5208393427131658274L;

        /**
         * Index in the formula text of the failed step's token.
         */
        final int pos;

        StepError(CMException cause, int pos) {
            super(cause.getMessage());
            this.pos = pos;
        }
    }
}
