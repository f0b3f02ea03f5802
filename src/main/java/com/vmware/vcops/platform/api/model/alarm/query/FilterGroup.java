package com.vmware.vcops.platform.api.model.alarm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters and nested groups joined by one operator: a group matches when all (AND) or any (OR) of
 * its members match.
 */
public abstract class FilterGroup implements IFilter {

    private static final long serialVersionUID = 1L;

    public enum CompoundOperator {
        AND,
        OR
    }

    private final CompoundOperator operator;
    private final List<IFilter> filters;

    protected FilterGroup(CompoundOperator operator, List<IFilter> filters) {
        this.operator = operator;
        this.filters = filters;
    }

    public CompoundOperator getOperator() {
        return operator;
    }

    public List<IFilter> getFilters() {
        return filters;
    }

    /** Collects the members and the operator (AND unless set) of a group. */
    protected abstract static class Builder<B extends Builder<B>> {
        protected CompoundOperator operator = CompoundOperator.AND;
        protected final List<IFilter> filters = new ArrayList<IFilter>();

        @SuppressWarnings("unchecked")
        public B setCompoundOperator(CompoundOperator operator) {
            this.operator = operator;
            return (B) this;
        }

        @SuppressWarnings("unchecked")
        public B addFilter(IFilter filter) {
            filters.add(filter);
            return (B) this;
        }
    }
}
