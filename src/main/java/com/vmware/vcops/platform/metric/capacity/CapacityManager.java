package com.vmware.vcops.platform.metric.capacity;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Bean of the capacity Spring context that holds the resolvers of the capacity module, which
 * cache what they resolved from the capacity definitions. Resetting them makes them resolve
 * again, as they must once the definitions changed (describe completion).
 */
public class CapacityManager {

    private static final Logger logger = Logger.getLogger(CapacityManager.class);

    /**
     * A resolver of the capacity module that keeps what it resolved until it is reset.
     */
    public interface CapacityResolver {
        void reset();
    }

    private final List<CapacityResolver> resolvers = new CopyOnWriteArrayList<CapacityResolver>();

    /**
     * Set by the capacity Spring context.
     */
    public void setResolvers(Collection<CapacityResolver> resolvers) {
        this.resolvers.clear();
        this.resolvers.addAll(resolvers);
    }

    public void resetCapacityResolvers() {
        for (CapacityResolver resolver : resolvers) {
            resolver.reset();
        }
        logger.info("Reset " + resolvers.size() + " capacity resolvers");
    }
}
