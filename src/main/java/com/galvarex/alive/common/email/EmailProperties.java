package com.galvarex.alive.common.email;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The mail settings of the node (USER_CONF/email.properties): the javax.mail keys of the SMTP
 * server (mail.smtp.host, mail.smtp.port ...) and the sender and recipients of system alert mails
 * (mail.from, mail.to, comma separated).
 */
public final class EmailProperties {

    private static final Logger logger = Logger.getLogger(EmailProperties.class);

    private static final EmailProperties instance = new EmailProperties();

    private volatile Properties properties = new Properties();

    private EmailProperties() {
    }

    public static EmailProperties getInstance() {
        return instance;
    }

    /**
     * Reads the settings file; a missing or unreadable file leaves no settings, so no mail is sent.
     */
    public void loadProperties(String fileName) {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(fileName)) {
            loaded.load(in);
            logger.info("Loaded mail settings from " + fileName);
        } catch (IOException e) {
            logger.warn("No mail settings read from " + fileName + ": " + e.getMessage());
        }
        properties = loaded;
    }

    public String getSmtpHost() {
        return properties.getProperty("mail.smtp.host");
    }

    public String getFrom() {
        return properties.getProperty("mail.from");
    }

    public String getTo() {
        return properties.getProperty("mail.to");
    }
}
