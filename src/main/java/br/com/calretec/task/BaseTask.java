package br.com.calretec.task;

import br.com.calretec.work.WorkExecutor;

/**
 * A job whose run() happens on the WorkExecutor's thread.
 */
public abstract class BaseTask implements Runnable {
    private final WorkExecutor executor;

    protected BaseTask(WorkExecutor executor) {
        this.executor = executor;
    }

    public void execute() {
        executor.execute(this);
    }
}
