/*
 * Loads a Spring XML context from the classpath when constructed and returns its beans by name.
 * close marks the holder as shutting down before closing the context, so callers can check
 * isShuttingDown.
 */
package com.vmware.vcops.analytics.utils;

import org.apache.log4j.Logger;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Utility class used to retrieve beans for an xml file loaded as a ClassPathXmlApplicationContext
 *
 */
public class SpringApplicationContextHolder {

    private static final Logger log = Logger.getLogger(SpringApplicationContextHolder.class);
    private boolean isShuttingDown = false;
    private AbstractApplicationContext ctx;

    public SpringApplicationContextHolder(String fileName)
    {
        // The context is built and refreshed right away, so a missing file or bad bean definition
        // throws from this constructor.
        this.ctx = new ClassPathXmlApplicationContext(fileName);
    }

    public Object getBean(String beanName) {
        return this.ctx.getBean(beanName);
    }
    public void close() {
        // Set before the context closes, so isShuttingDown already reports true while beans are
        // being destroyed.
        this.isShuttingDown = true;
        log.info("Closing capacity application context.");
        this.ctx.close();
    }

    public boolean isShuttingDown() {
        return this.isShuttingDown;
    }
}
