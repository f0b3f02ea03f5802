/*
 * Runs a first analytics node in this JVM and a second one as a child java process that shares the
 * same ALIVE_BASE, then waits for the child's log to show startup. It lists the running
 * distributed tasks and asks DistributedTaskBalancer for a scheme. It checks that the scheme moves
 * about half of the unfinished tasks from Analytics-1 to Analytics-2, then sends that scheme to
 * the first node through the rebalanceDistributedTasks function. It then polls until every moved
 * task runs on the second node and checks that each task left behind still names Analytics-1 as
 * its executor. The child process is killed in the finally block whatever the outcome.
 */
package com.vmware.vcops.analytics.distributedtask;

import static com.galvarex.analytics.AnalyticsTestNode.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvarex.analytics.AnalyticsMain;
import com.galvarex.analytics.AnalyticsTestNode;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.UserContextHolder;
import com.vmware.vcops.platform.api.model.common.result.DistributedTasksResult.DistributedTaskInfo;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState;
import com.vmware.vcops.platform.distributedtask.DistributedTask.DistributedTaskState.Status;
import com.vmware.vcops.platform.distributedtask.DistributedTaskBalancingScheme;
import com.vmware.vcops.platform.gemfire.GemfireFunctionExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The distributed tasks of two nodes are balanced: the first node runs them all; beside it the second node is started as
 * the README starts one (-DINSTANCE_ID=2, no locator of its own, a STORAGE of its own), and the first moves half of them
 * to it.
 */
class DistributedTaskRebalanceTest {

    @TempDir
    Path base;

    @TempDir
    Path second;

    @Test
    void halfOfTheTasksMoveToTheSecondNode() throws Exception {
        // Declared outside the try so the finally block can kill the child even when an assertion
        // fails.
        Process secondNode = null;
        try (AnalyticsTestNode first = AnalyticsTestNode.start(base, Paths.get("conf", "alive_base"))) {
            first.awaitStarted();
            Path out = second.resolve("out.log");
            // The child reuses this JVM's java binary, class path and library path, and the
            // add-opens flags open JDK internals to the unnamed module; output and errors go to
            // one log file, which started() reads.
            secondNode = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                    "--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED", "-DALIVE_BASE=" + base,
                    "-DSTORAGE=" + second, "-DINSTANCE_ID=2", "-Dgemfire.start-locator=",
                    "-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
                    AnalyticsMain.class.getName()).directory(second.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
            // Waits up to 300 s; the assert after it fails with a readable message if the log
            // never shows the marker.
            waitFor(() -> started(out), 300000);
            assertTrue(started(out), "the second node did not start");

            // all unfinished tasks run on the first node; the scheme moves about half of them to the second
            Map<String, List<DistributedTaskInfo>> listed = AnalyticsMain.analytics.getTaskExecutor().getRunningDistributedTasks().getTasks();
            List<String> unfinished = new ArrayList<>();
            // Only Analytics-1's list is read, and FINISHED tasks are left out of the count the
            // scheme is compared against.
            for (DistributedTaskInfo info : listed.get("Analytics-1")) {
                if (info.state.getStatus() != Status.FINISHED) {
                    unfinished.add(info.name);
                }
            }
            DistributedTaskBalancingScheme scheme = new DistributedTaskBalancer().getBalancingScheme(listed);
            // Every move must come from the first node, the only one that has been running tasks.
            assertEquals(Collections.singleton("Analytics-1"), scheme.tasksToMove.keySet(), "scheme " + scheme.tasksToMove);
            List<String> moved = scheme.tasksToMove.get("Analytics-1").get("Analytics-2");
            // |2·moved − unfinished| ≤ 1 allows an odd count: with 7 unfinished tasks, 3 or 4
            // moved passes (|6−7| = 1, |8−7| = 1), while 2 fails (|4−7| = 3).
            assertTrue(Math.abs(2 * moved.size() - unfinished.size()) <= 1, "scheme " + scheme.tasksToMove + " of " + unfinished);

            // a moved task that sleeps (the metric key cleanup) gives way too
            PlatformResult result = assertTimeoutPreemptively(Duration.ofMinutes(2), () -> GemfireFunctionExecutor.onMembersPR(
                    "AnalyticsInterface.rebalanceDistributedTasks", "Analytics-1", UserContextHolder.get(), new Object[] { scheme },
                    PlatformResult.class, null));
            // If any member failed, the assertion message carries its error.
            assertFalse(result.anyFailure(), result.getErrorMessage());
            Set<String> onSecond = new HashSet<>();
            // Polls up to 120 s; the set is cleared each round, so it holds only the tasks seen
            // RUNNING on Analytics-2 in the latest listing.
            waitFor(() -> {
                onSecond.clear();
                for (DistributedTaskInfo info : AnalyticsMain.analytics.getTaskExecutor().getRunningDistributedTasks().getTasks()
                        .getOrDefault("Analytics-2", Collections.emptyList())) {
                    if (info.state.getStatus() == Status.RUNNING) {
                        onSecond.add(info.name);
                    }
                }
                return onSecond.containsAll(moved);
            }, 120000);
            assertTrue(onSecond.containsAll(moved), "running on Analytics-2: " + onSecond + ", moved: " + moved);
            // What remains are the unfinished tasks that the scheme left on the first node.
            unfinished.removeAll(moved);
            for (String name : unfinished) {
                DistributedTaskState state = AnalyticsMain.analytics.getTaskExecutor().getTask(name).getState();
                // Each of them must still be executed by Analytics-1, so the rebalance moved
                // nothing beyond the scheme.
                assertEquals("Analytics-1", state.getExecutorName(), name + " " + state);
            }
        } finally {
            if (secondNode != null) {
                // waitFor after destroyForcibly makes sure the child has exited before the test
                // returns and its temporary folders are deleted.
                secondNode.destroyForcibly().waitFor();
            }
        }
    }

    /**
     * Reads the whole log on each call and looks for the startup marker; a log that does not exist
     * yet throws an IOException and so reads as not started.
     */
    private static boolean started(Path out) {
        try {
            return new String(Files.readAllBytes(out), "UTF-8").contains("Analytics startup completed");
        } catch (IOException e) {
            return false;
        }
    }
}
