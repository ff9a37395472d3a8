/*
 * Runs tasks through one static instance that hands queued tasks, one at a time and in order, to a
 * fixed thread pool. Each task is wrapped so that finishing or throwing calls runNext, which polls
 * the next task. A new task starts the chain only when activeTask is null. getInstance returns
 * that static instance, while the public constructor can still create others, each with its own
 * pool.
 */
package app.network.task;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.log.FileLogger;

/**
 * Simple shared task executor class that executes all the task sequentially.
 */
public class SharedTaskExecutor implements Executor {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: 4 cores give 4 * 2 + 1 = 9 threads, though the queue passes the pool only one task
     * at a time.
     */
    public static final int POOL_SIZE = CPU_COUNT * 2 + 1;
    public static SharedTaskExecutor INSTANCE = new SharedTaskExecutor();
    public final Queue<Runnable> taskQueue;
    public final Executor executor;
    public Runnable activeTask;

    public SharedTaskExecutor() {
        this.taskQueue = new LinkedList<>();
        this.executor = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public static synchronized SharedTaskExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        try {
            taskQueue.add(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable throwable) {
                        FileLogger.logErrorThrowable("Could not run this task", throwable);
                    } finally {
                        // finally advances the queue even when the task throws.
                        runNext();
                    }
                }
            });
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
            // An empty queue leaves activeTask null, so the next execute starts the chain again.
            activeTask = taskQueue.poll();
            if (activeTask != null) {
                executor.execute(activeTask);
            }
        } catch (RejectedExecutionException e) {
            FileLogger.logErrorThrowable("add in queue back and try again", e);
            if (activeTask != null) {
                taskQueue.add(activeTask);
            }
        } catch (Throwable throwable) {
            FileLogger.logErrorThrowable("Exception to run this task", throwable);
        }
    }
}
