/*
 * Checks that the listener class named in listener.conf sees each submitted task and decides what
 * actually runs. RecordingListener records the pool name and task class in SEEN, then swaps the
 * task for a callable returning "from preRun". Because of that swap, both a Callable and a
 * Runnable submitted to the pool yield that string. conf.file is set before the executor is
 * created so the listener is picked up.
 */
package com.adventnet.taskengine.inmemory;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (reuseForks false), as TaskExecutor reads the listener class once. */
class ListenerTest
{
    /** What preRun saw, in order: the pool name, then the class name. */
    static final List<String> SEEN = new ArrayList<>();

    /** Named in listener.conf. */
    public static class RecordingListener extends ExecutorListener<Object>
    {
        @Override
        public Object preRun(Callable callableTask, String className)
        {
            SEEN.add(threadPoolName + " " + className);
            // The returned callable replaces the submitted task, which is why the Runnable's
            // future below gives "from preRun" rather than null.
            return (Callable<String>) () -> "from preRun";
        }
    }

    @Test
    void configuredListenerDecidesWhatRuns() throws Exception
    {
        System.setProperty("conf.file", Paths.get(ListenerTest.class.getResource("/listener.conf").toURI()).toString());
        TaskExecutor.newFixedExecutor("listened", 1, 2, new ThreadPoolExecutor.AbortPolicy());
        try {
            TaskExecutor executor = TaskExecutor.getExecutor("listened");
            Callable<String> callable = () -> "from callable";
            Runnable runnable = () -> { };
            assertEquals("from preRun", executor.submit(callable).get(5, SECONDS));
            assertEquals("from preRun", executor.submit(runnable).get(5, SECONDS));
            // Lambda classes get generated names, so the expected entries are built from
            // getClass().getName() rather than written out.
            assertEquals(Arrays.asList("listened " + callable.getClass().getName(), "listened " + runnable.getClass().getName()), SEEN);
        }
        finally {
            // Shutting down in finally removes the pool even when an assertion fails.
            TaskExecutor.shutdown("listened");
        }
    }
}
