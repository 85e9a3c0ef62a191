// An example caller of the task engine; the README says how to run it with example.conf.
import com.adventnet.taskengine.inmemory.TaskExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.IntStream;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        // Creates a pool named "fixed" with two threads and a queue of ten. With AbortPolicy, a
        // task that arrives when both threads are busy and the queue is full makes submit throw
        // RejectedExecutionException.
        TaskExecutor.newFixedExecutor("fixed", 2, 10, new ThreadPoolExecutor.AbortPolicy());
        // With CallerRunsPolicy, a task that overflows the "cached" pool runs on the thread that
        // submitted it instead of being refused.
        TaskExecutor.newExecutor("cached", 4, 10, new ThreadPoolExecutor.CallerRunsPolicy());

        Future<String> sum = TaskExecutor.getExecutor("fixed").submit(
            () -> "sum of 1..100 = " + IntStream.rangeClosed(1, 100).sum() + ", on thread " + Thread.currentThread().getName());
        // get blocks until the callable has finished; the sum it reports is 5050.
        System.out.println("Callable returned: " + sum.get());
        Future<?> done = TaskExecutor.getExecutor("cached").submit(
            () -> System.out.println("Runnable ran on thread " + Thread.currentThread().getName()));
        // A Runnable has no result, so its future yields null and this prints "null".
        System.out.println("Runnable's future gave: " + done.get());

        for (String name : new String[] {"fixed", "cached"}) {
            System.out.println(name + ": active threads " + TaskExecutor.getActiveThreadsCount(name)
                + ", pool size " + TaskExecutor.getPoolSize(name)
                + ", waiting tasks " + TaskExecutor.getWaitingTasksCount(name));
        }
        // The counts are read before this call because, as the tests show, a name that has been
        // shut down can no longer be found.
        TaskExecutor.shutdownAll();
    }
}
