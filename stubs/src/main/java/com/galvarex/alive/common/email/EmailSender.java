/*
 * STAND-IN for the mail server that system alert mails go to, which can't be had here. send()
 * does not open an SMTP connection: it writes the mail, with the server, sender and recipients
 * that the mail settings give, to the log. Without a server or recipient in the settings the mail
 * is dropped, as a sender with no server would drop it.
 */
package com.galvarex.alive.common.email;

import org.apache.log4j.Logger;

public final class EmailSender {

    private static final Logger logger = Logger.getLogger(EmailSender.class);

    private EmailSender() {
    }

    public static void send(Email email) {
        EmailProperties settings = EmailProperties.getInstance();
        if (settings.getSmtpHost() == null || settings.getTo() == null) {
            logger.info("No mail server or recipient set, system alert mail dropped: " + email.getSubject());
            return;
        }
        logger.info("System alert mail (stand-in, not sent) via " + settings.getSmtpHost() + " from " + settings.getFrom()
                + " to " + settings.getTo() + ": " + email.getSubject() + "\n" + email.getMessage());
    }
}
