package com.galvarex.alive.common.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The key store and trust store of the node's certificates, as USER_CONF/security.properties gives
 * them (keystore.location, keystore.password, truststore.location, truststore.password). A
 * setting that is not given reads as an empty string, meaning no store.
 */
public class CaSACertificateStoreConfig {

    private static final Logger logger = Logger.getLogger(CaSACertificateStoreConfig.class);

    private final Properties properties = new Properties();

    public CaSACertificateStoreConfig() {
        File file = new File(System.getProperty("USER_CONF", ""), "security.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                logger.error("Cannot read " + file + ": " + e.getMessage(), e);
            }
        }
    }

    public String getKeyStoreLocation() {
        return properties.getProperty("keystore.location", "");
    }

    public String getKeyStorePassword() {
        return properties.getProperty("keystore.password", "");
    }

    public String getTrustStoreLocation() {
        return properties.getProperty("truststore.location", "");
    }

    public String getTrustStorePassword() {
        return properties.getProperty("truststore.password", "");
    }
}
