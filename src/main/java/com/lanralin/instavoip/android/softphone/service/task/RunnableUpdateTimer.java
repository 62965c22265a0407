/*
 * Schedules RunnableTask subclasses by class name on a shared five-thread scheduled executor. add
 * creates an instance and wraps its runTask in a Runnable, which reschedules itself after each run
 * when repeat is set and otherwise unregisters the task. The futures map holds the pending future
 * for each runnable. cancel removes that entry, and a repeating run reschedules only while the
 * entry is still there, which is how cancelling ends the cycle. runBefore and runAfter attach
 * extra instances to a registered task's chains, so the task must be added first.
 */
package com.lanralin.instavoip.android.softphone.service.task;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RunnableUpdateTimer {

	public class TaskNotConfiguredException extends Exception { }

    private static final String TAG = "RunnableUpdateTimer";

	/**
	 * Static, so every instance shares this pool; shutdownNow in stopAll ends it for all of them,
	 * and later schedule or submit calls then throw RejectedExecutionException.
	 */
	private static final ScheduledExecutorService mUpdateTimer = Executors.newScheduledThreadPool(5);
	
	
	
	protected Handler mHandler = new Handler();
	
	/**
	 * Keyed by fully qualified class name, so there is at most one task per class; adding the same
	 * class again replaces the stored instance.
	 */
	private HashMap<String, RunnableTask> runnableHash = new HashMap<String, RunnableTask>();
	private List<Runnable> startImmediateList = new ArrayList<Runnable>();
	private final Map<Runnable, Future<?>> futures = new HashMap<Runnable, Future<?>>();

	public void stopAll() {
        synchronized (runnableHash) {
            for (RunnableTask r : runnableHash.values()) {
                cancel(r.getClass());
            }
        }
		mUpdateTimer.shutdownNow();
	}
	
	public void runAllNow() {
        synchronized (runnableHash) {
            for (RunnableTask r : runnableHash.values()) {
                runNow(r.getClass());
            }
        }
	}

    /**
     * A registered class runs through runTask with its full before/after chain. An unregistered
     * class gets a fresh instance whose execute receives a null queue, so no chain runs.
     */
    public <T extends RunnableTask> void runNow(final Class<T> c) {

        boolean executedTask = false;
        for (Map.Entry<String, RunnableTask> e : runnableHash.entrySet()) {
            if (e.getKey().compareTo(c.getName()) == 0) {
                e.getValue().runTask();
                executedTask = true;
            }
        }

        if (!executedTask) {
            try {
                c.newInstance().execute(null);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

    }

    public <T extends RunnableTask> void cancel(Class<T> c) {

        // Precondition: the class must be registered; otherwise get returns null and this line
        // throws NullPointerException.
        Runnable r =  runnableHash.get(c.getName()).runnable;
        if (r != null) {
            mHandler.removeCallbacks(r);
            synchronized (futures) {
                Future<?> f = futures.remove(r);
                if (f != null) {
                    // cancel(false) lets a run in progress finish; because the map entry is
                    // already gone, that run's containsKey check fails and it does not reschedule.
                    f.cancel(false);
                }
            }
        }
    }

    public <T extends RunnableTask, R extends RunnableTask> void runAfter(Class<T> classToRun, Class<R> runAfterThisClass, boolean repeat)  throws TaskNotConfiguredException {
        // Missing when the target was never added, or when a non-repeating target has already run
        // and removed itself.
        RunnableTask runAfter = runnableHash.get( runAfterThisClass.getName() );
        if (runAfter == null) {
            throw new TaskNotConfiguredException();
        }
        try {
            // The new instance goes only into the target's chain and is not registered here, so it
            // cannot be cancelled or run by class on its own.
            RunnableTask rt = classToRun.newInstance();

            if (repeat) {
                runAfter.runAfterChain.add(rt);
            } else {
                runAfter.runAfterOnceChain.add(rt);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    public <T extends RunnableTask> void runBefore(Class<T> classToRun, Class<T> runBeforeThisClass, boolean repeat) throws TaskNotConfiguredException {

        RunnableTask runBefore  = runnableHash.get( runBeforeThisClass.getName() );
        if (runBefore == null) {
            throw new TaskNotConfiguredException();
        }

        try {
            RunnableTask rt = classToRun.newInstance();

            // As in runAfter: with repeat the task precedes every run, without it only the next.
            if (repeat) {
                runBefore.runBeforeChain.add(rt);
            } else {
                runBefore.runBeforeOnceChain.add(rt);
            }

        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }
	
	/**
	 * interval and units set the first delay when startImmediate is false, and the gap between
	 * runs when repeat is set. For example, (MINUTES, 5) first runs 5 minutes after add and then 5
	 * minutes after each run ends.
	 */
	public <T extends RunnableTask> void add(Class<T> c, final boolean startImmediate, final boolean repeat, final TimeUnit units, final int interval) {
		
		try {
			final RunnableTask dataTask = c.newInstance();

			Runnable runnable = new Runnable() {
				public void run() {
                    // Exceptions are caught so the rescheduling below still happens; an exception
                    // escaping run would skip it and end the cycle.
                    try {
                        dataTask.runTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
					if (repeat) {
                        // Takes the runnable currently registered under this class name, which is
                        // the one keyed in futures.
                        Runnable r = runnableHash.get(dataTask.getClass().getName()).runnable;
                        synchronized (futures) {
                            // The entry exists unless cancel removed it, so a cancelled task stops
                            // here instead of scheduling its next run.
                            if (futures.containsKey(r)) {
                                futures.put(r, mUpdateTimer.schedule( r, interval, units));
                            }
                        }
                    } else {
						synchronized (runnableHash) {
							// A one-shot task unregisters after its single run; later runNow calls
							// create a fresh instance, and cancel or runAfter on it no longer find
							// an entry.
							runnableHash.remove(dataTask.getClass().getName() );
						}
					}
				};
			};
			
			dataTask.setRunnable(runnable);
			synchronized (runnableHash) {
				runnableHash.put(dataTask.getClass().getName(), dataTask);
			}
			if (startImmediate) {
				// Nothing is scheduled yet; start() submits these and records their futures, which
				// repeating runs need in order to reschedule.
				startImmediateList.add(runnable);
			} else {
				synchronized (futures) {
					futures.put(runnable, mUpdateTimer.schedule (runnable, interval, units));
				}
			}
			
			
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The list is not cleared, so each call submits every immediate runnable again and replaces
	 * its futures entry.
	 */
	public void start() {
		for (Runnable r : startImmediateList) {
			synchronized (futures) {
				futures.put(r, mUpdateTimer.submit(r));
			}
		}
	}
	
}
