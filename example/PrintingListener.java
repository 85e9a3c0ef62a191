// The example's listener, named in example.conf: TaskExecutor hands it every task before the task runs.
import com.adventnet.taskengine.inmemory.ExecutorListener;

import java.util.concurrent.Callable;

public class PrintingListener extends ExecutorListener<Object>
{
    @Override
    public Object preRun(Callable callableTask, String className)
    {
        System.out.println("[" + threadPoolName + "] submitted " + className);
        return (Callable<Object>) () -> {
            System.out.println("[" + threadPoolName + "] running " + className);
            return callableTask.call();
        };
    }
}
