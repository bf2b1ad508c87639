package com.dralato.sdk.internal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Singleton class that manages the primary thread.  On first use, a thread
 * is created, and runs the {@link #threadMain} Runnable.
 */
public class PrimaryThread {
    /**
     * Non-null once init() has run; init() checks it so the lock, condition and thread are created
     * exactly once.
     */
    static Thread thread;

    /**
     * Thread of the most recent SetRunInPrimaryThread call. The probe in process() and
     * assertInPrimaryThread compare against it, and it may differ from the Android main thread.
     */
    static Thread primaryThreadHandlerThread;

    /**
     * Guards every static field here. The primary thread holds it at all times except inside
     * cond.await() and while handing a wrapper to the runner.
     */
    public static Lock lock;
    public static Condition cond;

    /**
     * Runner that currently receives tasks. Only process() replaces it, and each replacement marks
     * the old one DEAD.
     */
    static TaskRunner runInPrimaryThreadHandler = null;
    static boolean runInPrimaryThreadLocked;

    /**
     * Handoff slot from SetRunInPrimaryThread to process(). The flag is kept separately because
     * null is a valid request that stops dispatching.
     */
    static TaskRunner newThreadHandler;
    static boolean newThreadHandlerWaiting;

    /**
     * Tasks handed to the current runner but not yet started, in dispatch order. On a runner
     * change they are moved back to the front of queuedTasks.
     */
    static ArrayList<Runnable> dispatchedPrimaryThreadTasks = new ArrayList<Runnable>();

    /**
     * Body of the primary thread. It holds the lock and sleeps on cond whenever process() finds
     * nothing to do. An interrupt is treated as fatal, not as a request to stop.
     */
    final static Runnable threadMain = new Runnable() {
        @Override
        public void run() {
            lock.lock();
            while (true) {
                if (!process()) {
                    try {
                        cond.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException("Unexpected InterruptedException", e);
                    }
                }
            }
        }

        // Does one unit of work and returns true when the loop should call again without waiting.
        // A pending runner change takes priority over queued tasks.
        boolean process() {
            if (newThreadHandlerWaiting) {
                TaskRunner runner = newThreadHandler;

                // Set a new thread handler
                newThreadHandlerWaiting = false;
                // The old runner goes DEAD first, so its wrappers that are still queued log and
                // return instead of running their task.
                if (runInPrimaryThreadHandler != null) {
                    runInPrimaryThreadHandler.setState(TaskRunner.State.DEAD);
                }
                runInPrimaryThreadHandler = newThreadHandler;
                // SetRunInPrimaryThread leaves every accepted runner in PENDING; any other state
                // means it was already activated or killed.
                if (runInPrimaryThreadHandler != null &&
                        runInPrimaryThreadHandler.getState() != TaskRunner.State.PENDING) {
                    throw new RuntimeException("newThreadHandler should have been in ACTIVE, but was in " + runInPrimaryThreadHandler.getState());
                }
                if (runInPrimaryThreadHandler != null) {
                    runInPrimaryThreadHandler.setState(TaskRunner.State.ACTIVE);
                }
                newThreadHandler = null;

                // Check that the new runner runs tasks asynchronously and on the right thread
                if (runner != null) {
                    // Non-empty only until runner.run() below returns. Because the lock is
                    // reentrant, a probe called synchronously on this thread gets past lock() and
                    // sees a non-empty list.
                    final ArrayList<Boolean> test = new ArrayList<Boolean>();
                    test.add(true);
                    final Runnable currentRunner = new Runnable() {
                        @Override
                        public void run() {

                            try {
                                lock.lock();
                                // A later SetRunInPrimaryThread may have replaced this runner
                                // before the probe ran; only the runner that is still current is
                                // checked.
                                if (runInPrimaryThreadHandler != runner) {
                                    // This was replaced while we weren't watching, so just ignore it.
                                    return;
                                } else if (Thread.currentThread() != primaryThreadHandlerThread) {
                                    throw new RuntimeException("SetRunInMainThread handler is running tasks on thread " +
                                            Thread.currentThread() + ",  but SetRunInMainThread was called on thread " + primaryThreadHandlerThread);
                                } else if (!test.isEmpty()) {
                                    throw new RuntimeException("SetRunInMainThread handler is invoking the runnable synchronously.  It must " +
                                            "call the runnable asynchronously from an enclosing event loop.");
                                }
                            } finally {
                                lock.unlock();
                            }
                        }
                    };
                    // Called with the lock held, so an asynchronous probe blocks until the primary
                    // thread waits or dispatches a task.
                    runner.run(currentRunner);
                    test.clear();
                }

                // Move any pending tasks back into the queue
                queuedTasks.addAll(0, dispatchedPrimaryThreadTasks);
                // Unstarted tasks go back to the front in their original order. Their old wrappers
                // see a DEAD runner and return, so each task still runs once.
                dispatchedPrimaryThreadTasks.clear();

                return true;
            } else if (runInPrimaryThreadHandler != null) {
                // An empty queue returns false so the loop waits for run() to signal.
                if (queuedTasks.isEmpty())
                    return false;
                final Runnable task = queuedTasks.remove(0);
                // Captured now, so a wrapper that runs after a runner change checks its own
                // runner, not the new one.
                final TaskRunner runner = runInPrimaryThreadHandler;

                // Runs on whatever thread the runner picks. The lock covers only the bookkeeping,
                // not task.run(), so a task can call back into this class.
                Runnable wrapper = new Runnable() {
                    @Override
                    public void run() {
                        lock.lock();
                        try {
                            TaskRunner.State state = runner.getState();
                            if (state == TaskRunner.State.DEAD) {
                                Log.i("BG", "Ignored task run from TaskRunner " + runner + " in thread " + Thread.currentThread());
                                return;
                            } else if (state != TaskRunner.State.ACTIVE) {
                                throw new RuntimeException("Expected TaskRunner to be in ACTIVE, but it's in " + state);
                            }

                            // Runners must run each wrapper once and in dispatch order; only the
                            // head of dispatchedPrimaryThreadTasks may run next.
                            if (dispatchedPrimaryThreadTasks.size() == 0 || dispatchedPrimaryThreadTasks.get(0) != task) {
                                throw new RuntimeException("The TaskHandler " + runner + " ran a task " + task + " that " +
                                        "wasn't supposed to be run next.  Pending tasks: " + dispatchedPrimaryThreadTasks.size() + ", " +
                                        "task is in queue: " + (dispatchedPrimaryThreadTasks.contains(task) ? "yes" : "no") + "  " +
                                        "Current thread: " + Thread.currentThread());
                            }
                            dispatchedPrimaryThreadTasks.remove(0);
                        } finally {
                            lock.unlock();
                        }

                        task.run();

                        lock.lock();
                        try {
                            TaskRunner.State state = runner.getState();
                            // The runner must stay ACTIVE until the task returns; a replacement
                            // while a task runs is reported as an error.
                            if (state != TaskRunner.State.ACTIVE) {
                                throw new RuntimeException("TaskRunner " + runner + " was replaced while still " +
                                        "running a task " + task + ".");
                            }
                        } finally {
                            lock.unlock();
                        }
                    }
                };

                // Add the task to the dispatch queue
                dispatchedPrimaryThreadTasks.add(task);

                // Whenever a task is dispatched, we unlock so that methods to this class can be used.
                // We also lock before entering the wrapper so that we can safely dispatch the next
                // state.
                lock.unlock();
                // The runner is expected to queue the wrapper and return. The wrapper takes the
                // lock itself when it later runs.
                runner.run(wrapper);
                lock.lock();
                return true;

            } else {
                // With no runner, tasks accumulate in queuedTasks until one becomes ACTIVE.
                return false;
            }
        }
    };

    /**
     * True as soon as a change is requested, even one to null, before process() has applied it.
     */
    static public boolean taskHandlerIsSet() {
        init();
        lock.lock();
        try {
            return ((runInPrimaryThreadHandler != null) || newThreadHandlerWaiting);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Synchronized so that concurrent first callers create only one thread. The fields are set
     * before start(), so threadMain sees a non-null lock.
     */
    public static synchronized void init() {
        if (thread == null) {
            lock = new ReentrantLock();
            cond = lock.newCondition();
            thread = new Thread(threadMain);
            thread.setName("BG queue thread");
            thread.start();

            // Since the thread is locked, use this to "signal" that it should unpause
            lock.lock();
            // process() always runs before the first await(), so this signal only matters if the
            // thread is already waiting.
            cond.signalAll();
            lock.unlock();
        }
    }

    /**
     * Queues a runner change for the primary thread and records the caller as the primary thread.
     * A runner is single-use: it must be UNUSED and becomes PENDING here. null stops dispatch once
     * applied.
     */
    public static void SetRunInPrimaryThread(TaskRunner handler) {
        init();
        if (runInPrimaryThreadLocked)
            throw new RuntimeException("The first call to BG.SetRunInMainThread must be made before BG.Init is called.");

        Log.v("BG", "Setting TaskRunner: " + (handler != null ? handler : "(none)"));
        lock.lock();
        try {
            if (handler != null) {
                if (handler.getState() != TaskRunner.State.UNUSED)
                    throw new RuntimeException("This TaskRunner has already been used, and can't be used again.");
                handler.setState(TaskRunner.State.PENDING);
            }
            // A runner that was requested earlier but never applied is killed; only the latest
            // request takes effect.
            if (newThreadHandler != null) {
                newThreadHandler.setState(TaskRunner.State.DEAD);
            }
            newThreadHandler = handler;
            newThreadHandlerWaiting = true;

            // Store the current thread as the appropriate thread
            primaryThreadHandlerThread = Thread.currentThread();

            cond.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keeps {@link #SetRunInPrimaryThread(TaskRunner)} from being called
     * again.
     */
    public static void LockRunInPrimaryThread() {
        init();
        runInPrimaryThreadLocked = true;
    }

    public static void assertInPrimaryThread() {
        init();
        if (primaryThreadHandlerThread == null) {
            throw new RuntimeException("No primary thread is set.  A TaskRunner must be set by calling BG.SetRunInMainThread().");
        } else if (Thread.currentThread() != primaryThreadHandlerThread) {
            throw new RuntimeException("Expected to be in the primary thread (" + primaryThreadHandlerThread + "), but we're in thread " + Thread.currentThread());
        }
    }

    public static void assertInMainThread() {
        init();
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Expected to be in the main thread (" + Looper.getMainLooper().getThread() + "), but we're in thread " + Thread.currentThread());
        }
    }

    /**
     * Schedules the runnable to be run in the primary thread.
     *
     * @param run The runnable to run.
     */
    public static void run(Runnable run) {
        init();
        lock.lock();
        queuedTasks.add(run);
        // signal() is enough because the primary thread is the only waiter on cond.
        cond.signal();
        lock.unlock();
    }

    /**
     * Schedules the {@link Runnable} to run in the android main thread, regardless of what
     * {@link TaskRunner} is being used for execution.
     *
     * @param run The runnable to run in the android main thread.
     */
    public static void runInAndroidThread(Runnable run) {
        init();
        runInMainThreadHandler.post(run);
    }

    /**
     * Bound to the main looper, so posted runnables run on the Android main thread whichever
     * thread first loads this class.
     */
    private static Handler runInMainThreadHandler = new Handler(Looper.getMainLooper());

    static ArrayList<Runnable> queuedTasks = new ArrayList<Runnable>();

    /**
     * Subclasses override run() to dispatch. State only moves forward: UNUSED, PENDING, ACTIVE,
     * DEAD.
     */
    public static class TaskRunner {
        State state = State.UNUSED;
        public enum State {
            /**
             * This {@code TaskRunner} has not yet been used.
             */
            UNUSED,

            /**
             * This {@code TaskRunner} has been passed into
             * {@code SetRunInPrimaryThread()}, but is not yet active.
             */
            PENDING,

            /**
             * This {@code TaskRunner} is currently running
             * tasks in the queue.
             */
            ACTIVE,

            /**
             * This {@code TaskRunner} has been replaced by
             * calling {@code SetRunInPrimaryThread()} with a new
             * {@code TaskRunner}.  If this {@code TaskRunner} runs
             * any tasks, they will be ignored.
             */
            DEAD
        }

        /**
         * Called from the primary thread to dispatch a task.
         *
         * {@code run()} should be called inside an event loop.  It should never be invoked
         * synchronously.
         *
         * @param runner The runner to run asynchronously.  Call {@code run()} once per task.
         */
        public void run(Runnable runner) {
            // Implementation provided by subclass
        }

        /**
         * Allows setting of state.  States can never be moved from a higher state to a lower
         * state.
         *
         * @param state State to set {@link TaskRunner} to.
         */
        public void setState(State state) {
            // Compares ordinals, so the enum's declaration order defines the allowed moves.
            // Setting the same state again is allowed.
            if (state.ordinal() < this.state.ordinal())
                throw new RuntimeException("TaskRunners can't be moved from a higher state to a lower state");
            // lock is null until init() has run.
            PrimaryThread.init();
            lock.lock();
            try {
                this.state = state;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Obtains the current state of the {@code TaskRunner}.
         *
         * @return Current state.
         */
        public State getState() {
            return state;
        }
    }
}
