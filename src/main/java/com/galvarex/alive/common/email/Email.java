/*
 * Holds the subject and text of a system alert mail as a serializable value, set through the
 * constructor or the setters.
 */
package com.galvarex.alive.common.email;

import java.io.Serializable;

/**
 * A system alert mail: its subject and text.
 */
public class Email implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subject;
    private String message;

    /**
     * Leaves subject and message null until they are set.
     */
    public Email() {
    }

    public Email(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
