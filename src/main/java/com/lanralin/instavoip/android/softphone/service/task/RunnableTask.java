/*
 * Base for tasks that run in sequence. runTask builds a new queue of before-tasks, the task itself
 * and after-tasks, then starts it with runNext. Each task's execute must call runNext with the
 * queue when it finishes, which is how control passes along the chain even when the work is
 * asynchronous. The once-chains are emptied as soon as they are queued, so they affect only the
 * next runTask call. The runnable field holds the scheduler's wrapper for this task.
 */
package com.lanralin.instavoip.android.softphone.service.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public abstract class RunnableTask  {

	private static final String TAG = "RunnableTask";

    protected Runnable runnable;
	protected Collection<RunnableTask> runBeforeChain = new ArrayList<>();
    protected Collection<RunnableTask> runBeforeOnceChain = new ArrayList<>(); // Only run this once before the task
	protected Collection<RunnableTask> runAfterChain = new ArrayList<>();
    protected Collection<RunnableTask> runAfterOnceChain = new ArrayList<>(); // Only run this once after the task

	/**
	 * Queue order is: repeating before-tasks, once-before tasks, this task, once-after tasks, then
	 * repeating after-tasks.
	 */
	public void runTask() {
		Queue<RunnableTask> runQueue = new LinkedList<RunnableTask>();

		if (runBeforeChain.size() > 0) {
			for (RunnableTask before : runBeforeChain) {
                runQueue.offer(before);
			}
		}

        if (runBeforeOnceChain.size() > 0) {
            for (RunnableTask beforeOnce : runBeforeOnceChain) {
                runQueue.offer(beforeOnce);
            }
            // Cleared only after every entry has been offered, so the queue still holds these
            // tasks while the chain itself forgets them.
            runBeforeOnceChain.clear();
        }

		runQueue.offer(this);


        if (runAfterOnceChain.size() > 0) {
            for (RunnableTask afterOnce : runAfterOnceChain) {
                runQueue.offer(afterOnce);
            }
            runAfterOnceChain.clear();
        }

        if (runAfterChain.size() > 0) {
            for (RunnableTask after : runAfterChain) {
                runQueue.offer(after);
            }
        }



		runNext(runQueue);
	}

	/**
	 * Implementations receive the remaining queue and must call runNext(runQueue) when done; if
	 * they don't, the tasks behind them never run.
	 */
	abstract protected void execute( Queue<RunnableTask> runQueue);

	/**
	 * Does nothing on a null or empty queue. poll removes the head, so each queued entry runs
	 * once. Only execute is called on a chained task, so that task's own before and after chains
	 * are not expanded.
	 */
	public void runNext(Queue<RunnableTask> runQueue) {
		if (runQueue != null && runQueue.size() > 0) {
			RunnableTask rt = runQueue.poll();
			if (rt != null) {
				rt.execute(runQueue);
			}
		}
	}

	public Runnable getRunnable() {
		return runnable;
	}

	public void setRunnable(Runnable r) {
		runnable = r;
	}

}
