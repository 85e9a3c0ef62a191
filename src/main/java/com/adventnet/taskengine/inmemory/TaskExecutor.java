package com.adventnet.taskengine.inmemory;

import com.zoho.conf.Configuration;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * @summary Manages, creates and executes Executors
 */
public class TaskExecutor
{
    private ThreadPoolExecutor executor;

    /**
     * Each executor has its own counter starting at 1, so threads are named "<name>-1",
     * "<name>-2", and so on.
     */
    private AtomicLong counter = new AtomicLong(1);

    private String threadPoolName;

    /**
     * This class is instantiated reflectively on every submit and cast to ExecutorListener. It
     * must be an ExecutorListener subclass with an accessible no-arg constructor.
     */
    private static Class listenerClass;

    /**
     * Holds executors keyed by name. An entry stays until one of the shutdown methods removes it.
     */
    private static ConcurrentHashMap<String, TaskExecutor> map = new ConcurrentHashMap<>();

    private static final Logger OUT = Logger.getLogger(TaskExecutor.class.getName());

    static
    {
        try
        {
            // The configuration key is ExecutorListener's own class name. When no value is set,
            // the base class is used and tasks pass through unchanged.
            String key = ExecutorListener.class.getName();
            String listenerClassName = Configuration.getString (key);
            listenerClassName = listenerClassName == null ? key : listenerClassName;
            listenerClass = Class.forName(listenerClassName);
        }
        catch(Exception excp)
        {
            // Any failure here, such as an unknown class name, fails class initialization and
            // leaves TaskExecutor unusable.
            throw new RuntimeException(excp);
        }
    }
    /**
     * Initializes a TaskExecutor with the given params
     * @param name The name of the executor.
     * @param threadPoolSize The maximum number of threads which can be processed concurrently.
     * @param queueSize The maximum number of tasks could be queued.
     * @param executionHandler The RejectedExecutionCallback. {@link ThreadPoolExecutor.AbortPolicy}, {@link RejectedExecutionHandler} or {@link ThreadPoolExecutor.CallerRunsPolicy} can be given
     * @param isFixed false, if you want a cached thread pool, true for a fixed thread pool
     */
    private TaskExecutor(String name, int threadPoolSize, int queueSize, RejectedExecutionHandler executionHandler, boolean isFixed)
    {
        ThreadFactory tf = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable run) {
            // For example, an executor named "mail" gets threads "mail-1", "mail-2", and so on.
            return new Thread(run, name + "-" + counter.getAndIncrement());
            }
        };
        // The queue is bounded. Once all threads are busy and queueSize tasks are waiting, further
        // submits go to the RejectedExecutionHandler.
        BlockingQueue queue = new LinkedBlockingQueue<>(queueSize);

        // Core and maximum are equal, so up to threadPoolSize threads start before any task is
        // queued. The one-minute keep-alive only applies once core threads may time out.
        executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 1, TimeUnit.MINUTES,
            queue, tf, executionHandler);
        // In the cached variant, idle threads exit after one minute, so the pool can shrink to 0
        // and regrow on later submits.
        if(isFixed == false) {
            executor.allowCoreThreadTimeOut(true);
        }
        this.threadPoolName = name;
    }

    /**
     * Creates an instance of a cached thread pool Executor<br>
     * The thread pool is initialized with core threads and is destroyed if there were no submits to the executor for a
     * particular time period. The core threads count will be equal to the maximum count.
     *
     * @param name                  The name of the executor. The thread names will be prepended with this name.
     * @param maxPoolSize           The maximum number of threads which can be processed concurrently.
     * @param queueSize             The maximum number of tasks could be queued.
     * @param executionHandler      The CallBack Handler. {@link ThreadPoolExecutor.AbortPolicy}, {@link RejectedExecutionHandler} or {@link ThreadPoolExecutor.CallerRunsPolicy} can be given
     * @throws IllegalArgumentException if maxPoolSize is lesser than or equal to 0
     *                                  if the Executor with same name is initialized already
     *                                  if queueSize is lesser than or equal to 0 or
     *                                  if executionHandler is null
     *
     * @throws Exception
     */
    public static void newExecutor(String name, int maxPoolSize, int queueSize, RejectedExecutionHandler executionHandler) throws Exception {
        validate(name, maxPoolSize, queueSize, executionHandler);
        TaskExecutor executor = new TaskExecutor(name, maxPoolSize, queueSize, executionHandler, false);
        if (map.putIfAbsent(name, executor) != null) {
            throw new IllegalArgumentException("TaskExecutor '" + name + "' already exists");
        }
    }

    /**
     * Creates a TaskExecutor with a fixed thread pool of size threadPoolSize.<Br>
     * The tasks will be added to the queue if the threads limit has been reached.
     *
     * @param name The name of the executor. The thread names will be prepended with this name.
     * @param threadPoolSize The maximum number of threads which can be processed concurrently.
     * @param queueSize The maximum number of tasks could be queued.
     * @param executionHandler The CallBack Handler. {@link ThreadPoolExecutor.AbortPolicy}, {@link RejectedExecutionHandler} or {@link ThreadPoolExecutor.CallerRunsPolicy} can be given
     * @throws IllegalArgumentException if threadPoolSize is lesser than or equal to 0
     *                                  if the Executor with same name is initialized already
     *                                  if queueSize is lesser than or equal to 0 or
     *                                  if executionHandler is null
     *
     * @throws Exception
     */
    public static void newFixedExecutor(String name, int threadPoolSize, int queueSize, RejectedExecutionHandler executionHandler) throws Exception {
        validate(name, threadPoolSize, queueSize, executionHandler);
        TaskExecutor executor = new TaskExecutor(name, threadPoolSize, queueSize, executionHandler, true);
        if (map.putIfAbsent(name, executor) != null) {
            throw new IllegalArgumentException("TaskExecutor '" + name + "' already exists");
        }
    }

    private static void validate(String name, int threadPoolSize, int queueSize, RejectedExecutionHandler executionHandler) throws Exception {

        if (threadPoolSize <= 0) {
            throw new IllegalArgumentException("ThreadPoolSize must be greater than 0");
        }
        if (queueSize <= 0) {
            throw new IllegalArgumentException("Internal Queue Size must be greater 0");
        }
        if (executionHandler == null) {
            throw  new IllegalArgumentException("RejectedExecutionHandler must not be NULL");
        }
        // Names must be unique. A second create with the same name fails until the first executor
        // is shut down.
        if (map.containsKey(name)) {
            throw new IllegalArgumentException("TaskExecutor '" + name + "' already exists");
        }
    }

    public static TaskExecutor getExecutor(String name) throws Exception {
        TaskExecutor executor = map.get(name);
        if(executor == null) {
            throw new IllegalArgumentException("TaskExecutor '" + name + "' not found");
        }
        return executor;
    }

    /**
     * Adds a task to the queue or executes it directly if the queue is not full else the RejectedExecutionHandler will be called.
     */
    public <T> Future<T> submit(Callable<T> callable) throws Exception {
        // The name given to the listener is the callable's own class name.
        return submit(callable, callable.getClass().getName());
    }

    private <T> Future<T> submit(Callable<T> callable, String className) throws Exception {
        // A new listener is created for each task, so listener state is never shared between
        // tasks.
        ExecutorListener listener = (ExecutorListener)listenerClass.newInstance();
        // The pool name is set before preRun so the listener can tell which executor the task
        // belongs to.
        listener.setThreadPoolName(this.threadPoolName);
        // Whatever preRun returns is what actually runs. It must be a Callable, or the cast
        // throws.
        Callable<T> wrapper = (Callable<T>) listener.preRun(callable, className);
        // When all threads are busy and the queue is full, the handler given at creation decides
        // the outcome.
        return executor.submit(wrapper);
    }

    public Future submit(Runnable runnable) throws Exception {
        // The runnable is wrapped so the listener always receives a Callable. On success the
        // Future yields null.
        Callable callable = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                runnable.run();
                return null;
            }
        };
        // The listener sees the runnable's class name, not the class name of this wrapper.
        return submit(callable, runnable.getClass().getName());
    }

    /**
     * Starts an orderly shutting down of executor
     */
    public static void shutdown(String executorName)
    {
        // The entry is removed first, so the name can be reused at once while earlier tasks still
        // finish.
        TaskExecutor taskExecutor = map.remove(executorName);
        if (taskExecutor != null) {
            taskExecutor.executor.shutdown();
        }
        else  {
            OUT.log(Level.FINE, "The executor is unavailable and the shutdown command is being ignored.");
        }
    }

    /**
     * Starts an immediate shutting down of executor
     */
    public static List<Runnable> shutdownNow(String executorName)
    {
        TaskExecutor taskExecutor = map.remove(executorName);
        if (taskExecutor != null) {
            return taskExecutor.executor.shutdownNow();
        }
        OUT.log(Level.FINE, "The executor is unavailable and the shutdown command is being ignored.");
        // An unknown name returns null, not an empty list.
        return null;
    }

    /**
     * Starts an orderly shutting down of all executors
     */
    public static void shutdownAll() {
        // Queued tasks still run. Later submits to these instances go to their rejection handlers.
        map.values().forEach(taskExecutor -> taskExecutor.executor.shutdown());
        map.clear();
    }

    /**
     * Starts an immediate shutting down of all executors
     */
    public static Map<String, List<Runnable>> shutdownNowAll() {
        // Each value lists the tasks that were queued but never started, keyed by executor name.
        Map<String, List<Runnable>> executorNameVsAwaitingTasks = map.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry<String, TaskExecutor>::getKey, entry -> entry.getValue().executor.shutdownNow()));
        map.clear();
        return executorNameVsAwaitingTasks;
    }

    /**
     * Returns the number of active threads in the executorName provided
     */
    public static int getActiveThreadsCount(String executorName) {
        // A blank or unknown name throws IllegalArgumentException rather than returning 0.
        if (executorName != null && !executorName.trim().isEmpty()) {
            TaskExecutor taskExecutor = map.get(executorName);
            if (taskExecutor != null) {
                return taskExecutor.executor.getActiveCount();
            }
            throw new IllegalArgumentException("TaskExecutor with name " + executorName + " does not exist. Use a TaskExecutor that has been already created.");
        }
        throw new IllegalArgumentException("Executor name must not be null or empty. Provide a valid TaskExecutor name.");
    }

    /**
     * Returns the current number of threads in the executorName provided
     */
    public static int getPoolSize(String executorName) {
        if (executorName != null && !executorName.trim().isEmpty()) {
            TaskExecutor taskExecutor = map.get(executorName);
            if (taskExecutor != null) {
                return taskExecutor.executor.getPoolSize();
            }
            throw new IllegalArgumentException("TaskExecutor with name " + executorName + " does not exist. Use a TaskExecutor that has been already created.");
        }
        throw new IllegalArgumentException("Executor name must not be null or empty. Provide a valid TaskExecutor name.");
    }

    /**
     * Returns the current number of tasks waiting to be executed
     */
    public static int getWaitingTasksCount(String executorName) {
        if (executorName != null && !executorName.trim().isEmpty()) {
            TaskExecutor taskExecutor = map.get(executorName);
            if (taskExecutor != null) {
                // Only queued tasks are counted, not running ones, so the value is at most
                // queueSize.
                return taskExecutor.executor.getQueue().size();
            }
            throw new IllegalArgumentException("TaskExecutor with name " + executorName + " does not exist. Use a TaskExecutor that has been already created.");
        }
        throw new IllegalArgumentException("Executor name must not be null or empty. Provide a valid TaskExecutor name.");
    }
}
