/*
 * Chains tasks through a FIFO queue. execute wraps each task so that, when it finishes or throws,
 * the wrapper calls runNext to hand the next queued task to the pool. activeTask is non-null while
 * a task is in flight, and an idle executor starts the chain itself. Both methods are synchronized
 * on the instance, which guards the queue and activeTask.
 */
package app.network.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import app.log.FileLogger;

/**
 * Executes all the task serially on the AsyncTask thread pool.
 */
public class SerialTaskExecutor implements Executor {

    public final Queue<Runnable> taskQueue;
    public final Executor executor;
    public Runnable activeTask;

    public SerialTaskExecutor() {
        this.taskQueue = new LinkedList<>();
        this.executor = AsyncTask.THREAD_POOL_EXECUTOR;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        try {
            // The wrapper's finally advances the queue even when a task throws, so one failure
            // does not stall later tasks.
            taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable throwable) {
                        FileLogger.logErrorThrowable("Could not run this task", throwable);
                    } finally {
                        runNext();
                    }
                }
            });
            // If a task is already running, the new one waits in the queue until that task's
            // wrapper calls runNext.
            if (activeTask == null) {
                runNext();
            }
        } catch (IllegalStateException e) {
            FileLogger.logErrorThrowable("could not add in queue", e);
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception to add in queue", throwable);
        }
    }

    public final synchronized void runNext() {
        try {
            // poll returns null on an empty queue, which marks the executor idle so the next
            // execute restarts the chain.
            activeTask = taskQueue.poll();
            if (activeTask != null) {
                executor.execute(activeTask);
            }
        } catch (RejectedExecutionException e) {
            FileLogger.logErrorThrowable("add in queue back and try again", e);
            if (activeTask != null) {
                // A rejected task is put back at the tail and the executor marked idle, so the
                // next execute calls runNext again.
                taskQueue.add(activeTask);
                activeTask = null;
            }
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception to run this task", throwable);
        }
    }

}
