package com.galvarex.analytics.genericcontainer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcops.platform.api.event.common.PlatformDescribeEvent;
import com.vmware.vcops.platform.api.event.common.PlatformOperationEvent.State;
import com.vmware.vcops.platform.common.PlatformEventSender;
import com.vmware.vcops.platform.gemfire.GemfireFunctionHandler;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.geode.cache.Cache;
import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.execute.FunctionService;
import org.junit.jupiter.api.Test;

/** A finished adapter describe, sent on the platform event bus, reaches every analytics member through the function handler. */
class DescribeEventHandlerTest {

    @Test
    void finishedDescribeIsDistributedToAnalyticsMembers() throws Exception {
        Cache cache = new CacheFactory().set("mcast-port", "0").set("locators", "").set("groups", "ANALYTICS_GROUP")
                .set("log-level", "error").set("jmx-manager", "false").create();
        try {
            // the handler registers itself once a JVM; closing an earlier cache dropped it
            FunctionService.registerFunction(GemfireFunctionHandler.getInstance());
            Semaphore completions = new Semaphore(0);
            // the analytics member's describe completion processor
            GemfireFunctionHandler.getInstance().registerHandler((IDescribeCompletionProcessor) completions::release);
            PlatformEventSender sender = new PlatformEventSender(cache);
            DescribeEventHandler.init(sender);

            sender.send(new PlatformDescribeEvent(State.STARTED));
            sender.send(new PlatformDescribeEvent(State.FINISHED));
            assertTrue(completions.tryAcquire(30, TimeUnit.SECONDS));
            // only the finished describe is distributed
            assertFalse(completions.tryAcquire(1, TimeUnit.SECONDS));
        } finally {
            cache.close();
        }
    }
}
