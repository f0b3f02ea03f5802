/*
 * Gives alert plugins a common base: construction stores an AlertPluginInfo built from the
 * manifest attributes and fills in JVM-wide SSL key store and trust store system properties that
 * are still unset, while subclasses implement add, update and cancel handling for alerts. The
 * static getExtraSmtpProperties reads an optional email properties file and returns mail session
 * properties: an SMTP local host override taken from the file or resolved through getHostName,
 * plus connection, read and write timeouts. Neither static method needs a plugin instance.
 */
package com.galvarex.analytics.plugins.alertplugins;

import com.galvarex.alive.common.plugins.generic.PluginBase;
import com.galvarex.alive.common.security.CaSACertificateStoreConfig;
import com.vmware.statsplatform.persistence.plugin.NotificationRuleData;

import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Properties;
import java.util.jar.Attributes;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AlertPluginBase extends PluginBase {
    /**
     * Fixed absolute path; when the file is missing or unreadable only the default timeouts are
     * returned.
     */
    private static final String PROPERTY_FILE_NAME = "/usr/lib/vmware-vcops/user/conf/email.properties";

    private static final String ALWAYS_USE_HOST_NAME = "emailPlugin.alwaysResolveHostName";

    private static final String DEFAULT_HOST_NAME = "emailPlugin.defaultHostName";

    /**
     * The three timeout keys are read from the file under the same names they are written to in
     * the returned properties, so a file value passes straight through to the mail session.
     */
    private static final String SMTP_CONNECTION_TIMEOUT = "mail.smtp.connectiontimeout";

    private static final String SMTP_READ_TIMEOUT = "mail.smtp.timeout";

    private static final String SMTP_WRITE_TIMEOUT = "mail.smtp.writetimeout";

    /**
     * Fills in the SSL system properties on every construction, but once the first plugin has set
     * them, later calls find them present and leave them unchanged.
     */
    public AlertPluginBase(Attributes attributes, String auxFolder) {
        super(attributes, auxFolder);
        this.pluginInfo = new AlertPluginInfo(attributes);
        this.updateKeyStoreProperties();
    }

    /**
     * Subclasses handle a newly raised alert together with the notification rules passed with it;
     * updateAlert and cancelAlert take the same pair for later changes and cancellation.
     */
    public abstract void addAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules);

    public abstract void updateAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules);

    public abstract void cancelAlert(NotificationAlertBase sourceAlert, Collection<NotificationRuleData> rules);

    private static final Logger logger = Logger.getLogger(AlertPluginBase.class);

    /**
     * Returns the canonical name of the local host, or null when lookup fails or yields a name
     * that is empty or begins with localhost, so callers can treat null as no usable name.
     */
    protected static String getHostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostName = StringUtils.defaultString(addr.getCanonicalHostName());
            logger.info("Resolved host name = " + hostName);
            if (hostName.equals("localhost")) {
                return null;
            }
            // Also rejects names such as localhost.localdomain, which the equals check above
            // misses.
            if (hostName.startsWith("localhost")) {
                return null;
            }
            if (hostName.equals("")) {
                return null;
            }
            return hostName;
        } catch (Exception e) {
            logger.error("Unable to retrieve InetAddress", e);
        }
        return null;
    }

    /**
     * Each property is written only when still unset, so values given on the command line or by
     * earlier code win; being JVM-wide system properties, the values set here reach any code in
     * the process that reads them.
     */
    private void updateKeyStoreProperties() {
        CaSACertificateStoreConfig certStoreConf = new CaSACertificateStoreConfig();

        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", certStoreConf.getTrustStoreLocation());
        }
        if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {
            System.setProperty("javax.net.ssl.trustStorePassword", certStoreConf.getTrustStorePassword());
        }

        if (System.getProperty("javax.net.ssl.keyStore") == null) {
            System.setProperty("javax.net.ssl.keyStore", certStoreConf.getKeyStoreLocation());
        }
        if (System.getProperty("javax.net.ssl.keyStorePassword") == null) {
            System.setProperty("javax.net.ssl.keyStorePassword", certStoreConf.getKeyStorePassword());
        }

        // The cluster SSL properties reuse the same trust store and key store locations and
        // passwords as the javax.net.ssl ones.
        if (System.getProperty("gemfire.cluster-ssl-truststore") == null) {
            System.setProperty("gemfire.cluster-ssl-truststore", certStoreConf.getTrustStoreLocation());
        }
        if (System.getProperty("gemfire.cluster-ssl-truststore-password") == null) {
            System.setProperty("gemfire.cluster-ssl-truststore-password", certStoreConf.getTrustStorePassword());
        }

        if (System.getProperty("gemfire.cluster-ssl-keystore") == null) {
            System.setProperty("gemfire.cluster-ssl-keystore", certStoreConf.getKeyStoreLocation());
        }
        if (System.getProperty("gemfire.cluster-ssl-keystore-password") == null) {
            System.setProperty("gemfire.cluster-ssl-keystore-password", certStoreConf.getKeyStorePassword());
        }
    }

    /**
     * A new Properties object is built on each call. Example: with no file the result holds only
     * the three timeouts, each 120000 milliseconds, which is two minutes.
     */
    public static Properties getExtraSmtpProperties() {
        Properties domainProp = new Properties();

        File file = new File(PROPERTY_FILE_NAME);

        String smtpConnectionTimeout = "120000";
        String smtpReadTimeout = "120000";
        String smtpWriteTimeout = "120000";

        if (file.exists() && file.canRead()) {
            FileReader rdr = null;
            try {
                Properties fileProp = new Properties();
                fileProp.load(rdr = new FileReader(file));
                // BooleanUtils.toBoolean gives false for an absent key or an unrecognized value,
                // so the override stays off unless the flag holds a value such as true or yes.
                boolean alwaysUseHostName = BooleanUtils.toBoolean(fileProp.getProperty(ALWAYS_USE_HOST_NAME));

                String defaultHostName = fileProp.getProperty(DEFAULT_HOST_NAME);

                logger.info("Always override java smtp mail's host header? = " + alwaysUseHostName);

                // A non-blank defaultHostName wins over lookup; otherwise getHostName is tried,
                // and a null result leaves mail.smtp.localhost unset so the mail library picks its
                // own host name.
                if (alwaysUseHostName) {
                    if (StringUtils.isNotBlank(defaultHostName)) {
                        logger.info("Default hostName override provided = " + defaultHostName);
                        domainProp.setProperty("mail.smtp.localhost", defaultHostName);
                    } else {
                        String resolvedHostName = getHostName();
                        if (resolvedHostName == null) {
                            logger.info("Unable to resolve hostname properly.. Ignoring flag = emailPlugin.alwaysResolveHostName");
                        } else {
                            domainProp.setProperty("mail.smtp.localhost", resolvedHostName);
                        }
                    }
                } else {
                    logger.debug("flag to override hostname either not present/set to false. Using javax.mail's defaults..");
                }

                // These reads come last in the try block, so an exception while loading the file
                // skips them and the 120000 defaults stay in place.
                smtpConnectionTimeout = fileProp.getProperty(SMTP_CONNECTION_TIMEOUT, "120000");
                smtpReadTimeout = fileProp.getProperty(SMTP_READ_TIMEOUT, "120000");
                smtpWriteTimeout = fileProp.getProperty(SMTP_WRITE_TIMEOUT, "120000");
            } catch (Exception e) {
                logger.error("Error trying to read = " + PROPERTY_FILE_NAME, e);
            } finally {
                if (rdr != null) {
                    try {
                        rdr.close();
                    } catch (Exception e) {

                    }
                }
            }
        } else {
            logger.debug("File: " + PROPERTY_FILE_NAME + ", does not exist or could not read. Host name flags cannot be read!");
        }

        // The timeouts are written whether or not the file was read.
        domainProp.setProperty(SMTP_CONNECTION_TIMEOUT, smtpConnectionTimeout);
        domainProp.setProperty(SMTP_READ_TIMEOUT, smtpReadTimeout);
        domainProp.setProperty(SMTP_WRITE_TIMEOUT, smtpWriteTimeout);

        return domainProp;
    }
}
