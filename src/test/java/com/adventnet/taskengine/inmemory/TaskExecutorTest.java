/*
 * Exercises TaskExecutor's static registry of executors keyed by name: creation rules, thread
 * naming and growth, counts, rejection and shutdown of one or all pools. The helpers hold a pool's
 * only thread on the release latch and queue one task behind it. That gives a known state of one
 * active thread and one waiting task. After each test the latch is opened and shutdownNowAll runs,
 * so the next test starts with no held threads and no names registered.
 */
package com.adventnet.taskengine.inmemory;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TaskExecutorTest
{
    private static final RejectedExecutionHandler ABORT = new ThreadPoolExecutor.AbortPolicy();

    /** Held tasks wait on this latch until the test lets them finish. */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Lets creationRules run the same checks against both newExecutor and newFixedExecutor through
     * method references.
     */
    interface Creator
    {
        void create(String name, int poolSize, int queueSize, RejectedExecutionHandler handler) throws Exception;
    }

    @AfterEach
    void shutDownEverything()
    {
        // Opening the latch first lets held tasks return at once instead of waiting out their
        // ten-second timeout.
        release.countDown();
        TaskExecutor.shutdownNowAll();
    }

    /** Submits a task that holds a thread until release, and returns once it has started. */
    private void hold(String name) throws Exception
    {
        CountDownLatch started = new CountDownLatch(1);
        TaskExecutor.getExecutor(name).submit(() -> {
            started.countDown();
            // Returning await's result makes the lambda a Callable; the timeout bounds how long a
            // thread stays held if release never fires.
            return release.await(10, SECONDS);
        });
        // Waiting until the task has started ensures it occupies a thread rather than sitting in
        // the queue, so the next submission is the one that queues.
        assertTrue(started.await(5, SECONDS));
    }

    /** Creates a fixed executor of one thread, holds that thread and queues one task, which is returned. */
    private Future<String> busyWithOneQueued(String name, int queueSize, RejectedExecutionHandler handler) throws Exception
    {
        TaskExecutor.newFixedExecutor(name, 1, queueSize, handler);
        hold(name);
        // With the single thread held, this task waits in the queue; when queueSize is 1, the
        // queue is then full.
        return TaskExecutor.getExecutor(name).submit(() -> "queued");
    }

    @Test
    void fixedExecutorRunsCallableOnNamedThread() throws Exception
    {
        TaskExecutor.newFixedExecutor("fixed", 2, 5, ABORT);
        Future<String> future = TaskExecutor.getExecutor("fixed").submit(() -> Thread.currentThread().getName());
        // The first worker is expected to be named from the pool name, a dash and a count starting
        // at one, giving "fixed-1".
        assertEquals("fixed-1", future.get(5, SECONDS));
        // An unknown name throws IllegalArgumentException rather than giving null.
        assertThrows(IllegalArgumentException.class, () -> TaskExecutor.getExecutor("unknown"));
    }

    @Test
    void cachedExecutorGrowsToItsMaximum() throws Exception
    {
        TaskExecutor.newExecutor("cached", 3, 5, ABORT);
        for (int i = 0; i < 3; i++) {
            hold("cached");
        }
        // Each hold waits for its task to start, so three tasks running at once need three
        // threads, the maximum given.
        assertEquals(3, TaskExecutor.getPoolSize("cached"));
        assertEquals(3, TaskExecutor.getActiveThreadsCount("cached"));
    }

    @Test
    void runnableRunsAndGivesNull() throws Exception
    {
        TaskExecutor.newFixedExecutor("runnable", 1, 1, ABORT);
        AtomicBoolean ran = new AtomicBoolean();
        Future<?> future = TaskExecutor.getExecutor("runnable").submit(() -> ran.set(true));
        assertNull(future.get(5, SECONDS));
        assertTrue(ran.get());
    }

    @Test
    void creationRules() throws Exception
    {
        for (Creator creator : new Creator[] {TaskExecutor::newExecutor, TaskExecutor::newFixedExecutor}) {
            // A pool size of zero, a queue size of zero and a null handler are each refused.
            assertThrows(IllegalArgumentException.class, () -> creator.create("rules", 0, 1, ABORT));
            assertThrows(IllegalArgumentException.class, () -> creator.create("rules", 1, 0, ABORT));
            assertThrows(IllegalArgumentException.class, () -> creator.create("rules", 1, 1, null));
            creator.create("rules", 1, 1, ABORT);
            // A name already in use is refused, while after shutdown the same name can be created
            // again.
            assertThrows(IllegalArgumentException.class, () -> creator.create("rules", 1, 1, ABORT));
            TaskExecutor.shutdown("rules");
            creator.create("rules", 1, 1, ABORT);
            TaskExecutor.shutdown("rules");
        }
    }

    @Test
    void concurrentCreationWithOneNameKeepsOneExecutor() throws Exception
    {
        ExecutorService racers = Executors.newFixedThreadPool(2);
        for (int i = 0; i < 500; i++) {
            CyclicBarrier start = new CyclicBarrier(2);
            Callable<Boolean> create = () -> {
                start.await();
                try {
                    TaskExecutor.newExecutor("race", 1, 1, ABORT);
                    return true;
                }
                catch (IllegalArgumentException alreadyThere) {
                    return false;
                }
            };
            Future<Boolean> first = racers.submit(create);
            Future<Boolean> second = racers.submit(create);
            // XOR is true only when exactly one racer created the executor; the 500 rounds give
            // the race many chances to occur.
            assertTrue(first.get(5, SECONDS) ^ second.get(5, SECONDS));
            // Frees the name so the next round starts with no "race" executor.
            TaskExecutor.shutdown("race");
        }
        racers.shutdown();
    }

    @Test
    void fullExecutorHandsTheNextTaskToItsHandler() throws Exception
    {
        busyWithOneQueued("abort", 1, ABORT);
        TaskExecutor aborting = TaskExecutor.getExecutor("abort");
        // The only thread is held and the one-slot queue is full, so this third task goes to
        // AbortPolicy, which throws.
        assertThrows(RejectedExecutionException.class, () -> aborting.submit(() -> "rejected"));

        busyWithOneQueued("callerRuns", 1, new ThreadPoolExecutor.CallerRunsPolicy());
        Future<String> future = TaskExecutor.getExecutor("callerRuns").submit(() -> Thread.currentThread().getName());
        // CallerRunsPolicy runs the task on the test thread inside submit, so the future is
        // already done and a zero timeout is enough.
        assertEquals(Thread.currentThread().getName(), future.get(0, SECONDS));
    }

    @Test
    void countsByName() throws Exception
    {
        busyWithOneQueued("counts", 2, ABORT);
        assertEquals(1, TaskExecutor.getActiveThreadsCount("counts"));
        assertEquals(1, TaskExecutor.getPoolSize("counts"));
        // A queue of two leaves room, so the queued task is the single waiting one and nothing is
        // rejected.
        assertEquals(1, TaskExecutor.getWaitingTasksCount("counts"));
        // A null, blank or unknown name each fails with the same exception.
        for (String name : new String[] {null, " ", "unknown"}) {
            assertThrows(IllegalArgumentException.class, () -> TaskExecutor.getActiveThreadsCount(name));
            assertThrows(IllegalArgumentException.class, () -> TaskExecutor.getPoolSize(name));
            assertThrows(IllegalArgumentException.class, () -> TaskExecutor.getWaitingTasksCount(name));
        }
    }

    @Test
    void shuttingOneDown() throws Exception
    {
        Future<String> neverStarted = busyWithOneQueued("now", 1, ABORT);
        // shutdownNow gives back the tasks that never started; the list is expected to hold the
        // very Future that submit returned.
        assertEquals(Collections.singletonList(neverStarted), TaskExecutor.shutdownNow("now"));

        Future<String> queued = busyWithOneQueued("orderly", 1, ABORT);
        // An orderly shutdown still runs the queued task once release frees the thread.
        TaskExecutor.shutdown("orderly");
        release.countDown();
        assertEquals("queued", queued.get(5, SECONDS));

        // For an unknown name, shutdown does nothing and shutdownNow gives null rather than
        // throwing.
        TaskExecutor.shutdown("unknown");
        assertNull(TaskExecutor.shutdownNow("unknown"));
    }

    @Test
    void shuttingAllDown() throws Exception
    {
        Future<String> neverStarted = busyWithOneQueued("now", 1, ABORT);
        TaskExecutor.newExecutor("idle", 1, 1, ABORT);
        Map<String, List<Runnable>> left = TaskExecutor.shutdownNowAll();
        // Each registered name maps to its unstarted tasks, so the idle pool maps to an empty
        // list.
        assertEquals(2, left.size());
        assertEquals(Collections.singletonList(neverStarted), left.get("now"));
        assertEquals(Collections.emptyList(), left.get("idle"));

        Future<String> queued = busyWithOneQueued("orderly", 2, ABORT);
        TaskExecutor orderly = TaskExecutor.getExecutor("orderly");
        TaskExecutor.shutdownAll();
        // A reference taken before shutdownAll still refuses new work afterwards.
        assertThrows(RejectedExecutionException.class, () -> orderly.submit(() -> "late"));
        release.countDown();
        assertEquals("queued", queued.get(5, SECONDS));
        // shutdownAll also removes the name, so looking it up fails.
        assertThrows(IllegalArgumentException.class, () -> TaskExecutor.getExecutor("orderly"));
    }
}
