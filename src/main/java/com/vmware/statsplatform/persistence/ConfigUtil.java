package com.vmware.statsplatform.persistence;

/**
 * Install paths of the node.
 */
public class ConfigUtil {

    /** Classpath name of the persistence Spring configuration. */
    private static final String SPRING_CONFIG_V2 = "persistence-context.xml";

    /**
     * The install root: the ALIVE_BASE system property, else the ALIVE_BASE environment variable.
     */
    public static String getAliveBase() {
        String base = System.getProperty("ALIVE_BASE");
        if (base == null) {
            base = System.getenv("ALIVE_BASE");
        }
        if (base == null) {
            throw new IllegalStateException("ALIVE_BASE is neither a system property nor an environment variable");
        }
        return base;
    }

    public static String getDefaultSpringConfigFileV2() {
        return SPRING_CONFIG_V2;
    }
}
