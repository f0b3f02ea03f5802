/*
 * Mutable bean for a spec: its name, root kinds, filter type and list of paths, each set field by
 * field. The filter type has a setter but no getter in this class. getResourcePaths hands out the
 * live list, so adding to the returned list changes the spec itself.
 */
package com.vmware.vcops.auth.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.galvarex.alive.common.util.TraversalFilterType;

/**
 * A traversal spec: a named way to walk the inventory from the resources of a root kind along its
 * paths.
 */
public class TraversalSpecType implements Serializable {

    private static final long serialVersionUID = 2137718012650393319L;

    private String name;
    private String rootAdapterKind;
    private String rootResourceKind;
    private TraversalFilterType filterType;
    /**
     * Starts as an empty list so that a spec with no paths selects nothing; the path loops in
     * ObjectAuthorization would throw NullPointerException if setResourcePaths were given null.
     */
    private List<ResourcePath> resourcePaths = new ArrayList<ResourcePath>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRootAdapterKind() {
        return rootAdapterKind;
    }

    public void setRootAdapterKind(String rootAdapterKind) {
        this.rootAdapterKind = rootAdapterKind;
    }

    public String getRootResourceKind() {
        return rootResourceKind;
    }

    public void setRootResourceKind(String rootResourceKind) {
        this.rootResourceKind = rootResourceKind;
    }


    public void setFilterType(TraversalFilterType filterType) {
        this.filterType = filterType;
    }

    public List<ResourcePath> getResourcePaths() {
        return resourcePaths;
    }

    public void setResourcePaths(List<ResourcePath> resourcePaths) {
        this.resourcePaths = resourcePaths;
    }
}
