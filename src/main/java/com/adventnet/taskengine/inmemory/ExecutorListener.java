package com.adventnet.taskengine.inmemory;

import java.util.concurrent.Callable;

/**
 * Override the preRun method to change the behaviour of TaskExecutor.
 * <p>
 * preRun is called on the submitting thread, before the task is handed to the executor.
 * </p>
 * <p>
 * To enable this listener, specify the class name qualified with package name in the configuration file com.adventnet.taskengine.inmemory.ExecutorListener=&lt;listener class&gt;
 * where the key is the fully qualified classname of ExecutorListener and the value is the fully qualified name of the listener class
 * </p>
 * <p>
 * A new instance of this class is created for every submitted task.
 * </p>
 */
public class ExecutorListener<T> implements Callable<T>{

    protected String threadPoolName;

    /**
     * Called before the task is submitted to the executor.
     * @param callableTask The callable task.
     * @param className If the task was a runnable, this will have the runnable class name.
     * If the task was a callable, this will have the callable class name.
     * @return The callable which will be submitted to the executor
     * @throws Exception If any error occurs
     */
    public Object preRun(Callable callableTask, String className) throws Exception {
        // The default hands back the task unchanged, so with no listener configured the executor
        // runs exactly what was submitted.
        return callableTask;
    }

    @Override
    public T call() throws Exception {
        // The default preRun never submits this instance, so this call is not reached unless a
        // subclass submits the listener itself.
        return null;
    }

    /**
     * TaskExecutor calls this before preRun, so threadPoolName is already set when preRun runs.
     */
    protected void setThreadPoolName(String name) throws Exception {
        this.threadPoolName = name;
    }
}
