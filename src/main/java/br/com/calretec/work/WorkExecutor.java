package br.com.calretec.work;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work, one job at a time, on its own thread.
 */
public class WorkExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable job) {
        executor.execute(job);
    }
}
