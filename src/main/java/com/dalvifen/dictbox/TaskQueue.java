package com.dalvifen.dictbox;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs CallbackTasks one at a time in the order they were queued; clearPending drops the ones
 * that have not started.
 */
public class TaskQueue {
    private static TaskQueue instance;
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());

    public static synchronized TaskQueue getInstance() {
        if (instance == null) {
            instance = new TaskQueue();
        }
        return instance;
    }

    public void enqueue(CallbackTask task, String[] params) {
        task.executeOnExecutor(executor, (Object[]) params);
    }

    public void clearPending() {
        executor.getQueue().clear();
    }
}
