package com.lanralin.instavoip.android.softphone.service;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base for tasks that can have other tasks run before and after them; subclasses put their work in
 * execute.
 */
public abstract class RunnableTask {

    /**
     * Runnable object to embed operations in to
     */
    protected Runnable runnable;

    /**
     * Supports chains of tasks to perform before and after the current task.
     */
    protected Collection<RunnableTask> runBeforeChain = new ArrayList<RunnableTask>();
    protected Collection<RunnableTask> runAfterChain = new ArrayList<RunnableTask>();

    /**
     * Order: every before task, then this task, then every after task, each chain in collection
     * order. Chained tasks run through execute, so their own chains are skipped.
     */
    public void runTask() {
        if(runBeforeChain.size() > 0) {
            for(RunnableTask task : runBeforeChain) {
                task.execute();
            }
        }
        execute();
        if(runAfterChain.size() > 0) {
            for(RunnableTask task : runAfterChain) {
                task.execute();
            }
        }
    }

    /**
     * runTask never uses this runnable; subclasses decide how it is run.
     */
    public Runnable getRunnable() {
        return runnable;
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Method to be overridden in sub classes.
     */
    protected abstract void execute();

}
