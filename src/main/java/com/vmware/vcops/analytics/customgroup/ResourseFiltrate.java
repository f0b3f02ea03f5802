/*
 * Runs grouped resource filters over a collection of resource caches and packages the matching
 * UUIDs by numeric id. A ResourceFilterGroups holds ResourceFilters, and each ResourceFilters
 * intersects the UUID outputs of its filters. RelationshipFilters instead keeps each relationship
 * filter's output under that filter's rule. filterMatchedResources walks the groups, then the
 * filter sets inside each, recording one result per id. The result classes can later merge other
 * results into themselves by id, and Id2Collection gives the holders identity by id alone.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.analytics.dataobject.ResourceCache;
import com.vmware.vcops.platform.api.model.common.customgroup.rule.RelationshipRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ResourseFiltrate {

    private static Logger logger = Logger.getLogger(ResourseFiltrate.class);
    
    /**
     * With null or empty primaryResources this returns an empty result without reading
     * resourceFilterGroups. Otherwise each group adds its own result.
     */
    public static FilterToResourceResult filterMatchedResources(Collection<ResourceCache> primaryResources, Collection<ResourceFilterGroups> resourceFilterGroups)
    {
        FilterToResourceResult result = new FilterToResourceResult();
        if (primaryResources != null && !primaryResources.isEmpty()) {
            for (ResourceFilterGroups filterGroups : resourceFilterGroups) {
                ResourceFilterGroupsResult resFilterGroupsResult = filterMatchedResources(filterGroups, primaryResources);
                result.add(resFilterGroupsResult);
            }
        }
        return result;
    }
    
    public static ResourceFilterGroupsResult filterMatchedResources(ResourceFilterGroups filterGroups,
                                                                    Collection<ResourceCache> primaryResources
                                                                    )
    {
        // Every filter set runs against the same primaryResources. Results are keyed by the set's
        // id, so two sets sharing an id leave only the later result.
        Collection<ResourceFilters> listResourceFilters = filterGroups.get();
        ResourceFilterGroupsResult result = new ResourceFilterGroupsResult(filterGroups);
        for (ResourceFilters resourceFilters : listResourceFilters) {
            ResourceFiltersResult resourceFiltersResult = resourceFilters.doFilter(primaryResources);
            result.add(resourceFiltersResult);
        }
        return result;
    }

    /**
     * Pairs an int id with a mutable collection. Equality and hash use only the id, so two holders
     * with the same id but different contents count as equal.
     */
    static class Id2Collection <T> implements Serializable{

        private static final long serialVersionUID = 581482948180419803L;
        public final int id;
        protected Collection<T> collection;

        public Id2Collection(int id, Collection<T> collection) {
            this.id = id;
            this.collection = collection;
            // This check is an assert, so it only runs when assertions are enabled.
            assert collection != null;
        }

        @Override
        public int hashCode () {
            return this.id;
        }

        public void add (T value) {
            // add and addAll change the wrapped collection itself; for ResourceFilterGroups(id,
            // list) that is the caller's list.
            this.collection.add(value);
        }

        public void addAll (Collection<T> values) {
            this.collection.addAll(values);
        }

        public Collection<T> get() {
            return collection;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Id2Collection<?>) {
                return (this.id == ((Id2Collection<?>)obj).id);
            }
            return false;
        }
    }

    public static class ResourceFilterGroups extends Id2Collection<ResourceFilters> {

        private static final long serialVersionUID = -752403206510525965L;

        public ResourceFilterGroups(int id, List<ResourceFilters> listFilters) {
            super(id, listFilters);
        }

        public ResourceFilterGroups(int id) {
            this(id, new ArrayList<ResourceFilters>());
        }
    }

    public static class ResourceFilterGroupsResult implements Serializable{

        public final int id;
        /**
         * Keyed by ResourceFilters id. It is a HashMap, so get() returns the results in no fixed
         * order.
         */
        private Map<Integer, ResourceFiltersResult> maResourceFiltersResult;

        private static final long serialVersionUID = -7607776990313781107L;

        public ResourceFilterGroupsResult(ResourceFilterGroups filterGroups) {
            this.id = filterGroups.id;
            this.maResourceFiltersResult = new HashMap<Integer, ResourceFiltersResult>();
        }

        void add(ResourceFiltersResult result){
            maResourceFiltersResult.put(result.id, result);
        }

        public Collection<ResourceFiltersResult> get(){
            return maResourceFiltersResult.values();
        }

        public ResourceFiltersResult get(int id){
            return maResourceFiltersResult.get(id);
        }

        public ResourceFiltersResult remove(int id){
            return maResourceFiltersResult.remove(id);
        }

        /**
         * For an id present in both, the incoming result replaces the old entry and then absorbs
         * the old entry's UUIDs. The stored object is therefore the other result's instance, now
         * holding the union.
         */
        void merge(ResourceFilterGroupsResult result) {
            for (Map.Entry<Integer, ResourceFiltersResult> entry : result.maResourceFiltersResult.entrySet()) {
                ResourceFiltersResult old = this.maResourceFiltersResult.put(entry.getKey(), entry.getValue());
                //merge old with new
                if (old != null) {
                    entry.getValue().merge(old);
                }
            }
        }
    }

    public static class ResourceFilters extends Id2Collection<ResourceFilter> {
        private static final long serialVersionUID = -3181097090612624375L;

        private Set<UUID> performOnResources;

        public ResourceFilters(int id, List<ResourceFilter> filters, Set<UUID> performOnResources) {
            super(id, filters);
            this.performOnResources = performOnResources;
        }


        /**
         * Intersects the outputs of all filters: outputs {a,b,c} and {b,c,d} give {b,c}. Each
         * filter gets performOnResources as its UUID restriction. With no filters the loop never
         * runs, and the result carries a null set.
         */
        public ResourceFiltersResult doFilter (Collection<ResourceCache> resCaches) {
            Set<UUID> result = null;
            for (ResourceFilter filter : collection) {
                Collection<UUID> filteredRes = filter.doFilter(resCaches, this.performOnResources);
                if (result == null) { // first time propagate keys from first result
                    result = new HashSet<UUID>();
                    result.addAll(filteredRes);
                } else {
                    // retainAll keeps only the UUIDs found in every output so far; once the set is
                    // empty it stays empty.
                    result.retainAll(filteredRes);
                }
            }
            return new ResourceFiltersResult(result, id);
        }
    }

    public static class RelationshipFilters extends ResourceFilters {

        public RelationshipFilters(int id, List<ResourceFilter> relationshipFilters) {
            // Passes null for performOnResources, and doFilter below also passes null, so
            // relationship filters run without a UUID restriction.
            super(id, relationshipFilters, null);
        }

        @Override
        public ResourceFiltersResult doFilter (Collection<ResourceCache> primaryResources) {
            // Each filter's output is kept separately under its rule rather than intersected. A
            // later filter with an equal rule replaces the earlier entry.
            Map<RelationshipRule, Collection<UUID>> relationshipResult = new HashMap<RelationshipRule, Collection<UUID>>();
            for (ResourceFilter filter : collection) {
                Collection<UUID> filteredRes = filter.doFilter(primaryResources, null);
                // Every member of the collection must be a RelationshipFilter; any other
                // ResourceFilter throws ClassCastException here.
                RelationshipFilter relFilter = (RelationshipFilter)filter;
                relationshipResult.put(relFilter.rule, filteredRes);
            }
            return new RelationshipFiltersResult(relationshipResult, this.id);
        }
    }

    public static class ResourceFiltersResult implements Serializable{

        private static final long serialVersionUID = 9166393727953629093L;
        protected final Set<UUID> result;
        public final int id;

        public ResourceFiltersResult(Set<UUID> result, int id) {
            this.result = result;
            this.id = id;
        }

        public Set<UUID> getResult() {
            return result;
        }

        public void merge (ResourceFiltersResult otherFiltersResult) {
            // Adds the other result's UUIDs into this set in place, so this set must be non-null
            // and mutable.
            this.result.addAll(otherFiltersResult.result);
        }
    }

    public static class RelationshipFiltersResult extends ResourceFiltersResult implements Serializable{

        private static final long serialVersionUID = 6085699182112064049L;

        public final Map<RelationshipRule, Collection<UUID>> result;
        public RelationshipFiltersResult(Map<RelationshipRule, Collection<UUID>> result, int id) {
            // The base set is null. The UUIDs live in the per-rule map below, which hides the
            // inherited result field, so the inherited getResult() returns null.
            super(null, id);
            this.result = result;
        }

        @Override
        public void merge (ResourceFiltersResult result) {
            // The other result must be a RelationshipFiltersResult, or the cast throws. For each
            // rule in this map, the other result's UUIDs for the same rule are added into this
            // map's collection in place. Rules found only in the other map are not carried over.
            Map<RelationshipRule, Collection<UUID>> otherResult = ((RelationshipFiltersResult)result).result;
            for (Map.Entry<RelationshipRule, Collection<UUID>> en : this.result.entrySet()) {
                Collection<UUID> relatives = this.result.get(en.getKey());
                Collection<UUID> otherRelatives = otherResult.get(en.getKey());
                relatives.addAll(otherRelatives);
            }
        }
    }


}
