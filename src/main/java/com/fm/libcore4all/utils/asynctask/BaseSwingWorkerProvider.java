/*
 * Runs a subclass's background loop in one SwingWorker and lets other threads start it, wake it
 * from its sleeps and stop it. startThread creates the worker once and waits on
 * allThreadsThrustStarted, which the loop counts down when it begins. Between passes the loop
 * sleeps on swingWorkerMonitor and calls throwHandledStopThreadExceptionIfNecessary, and it counts
 * down waiterUntilInterrupted once it takes the stop. stopThread sets the stop flag, wakes the
 * loop, waits on that latch and then cancels the worker. Both waits are bounded by
 * WAIT_FOR_THREAD_MS, so a loop that never counts down only delays the caller.
 */
package com.fm.libcore4all.utils.asynctask;

import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingWorker;

/**
 * Base of the background workers. startThread runs the subclass's swingWorkerProc() loop in a
 * SwingWorker; stopThread asks the loop to stop and ends it within a few seconds.
 */
public abstract class BaseSwingWorkerProvider {

    /**
     * The full class name gives log entries from every subclass one shared tag, and the thread
     * name prefix tells the subclasses apart.
     */
    private static final String TAG = BaseSwingWorkerProvider.class.getName();

    /**
     * Pause that swingWorkerProc loops take between two steps of one pass.
     */
    protected static final long STANDARD_INTERVAL_MS = 100L;

    /**
     * How long startThread waits for the loop to begin, and stopThread for it to take the stop.
     */
    protected static final long WAIT_FOR_THREAD_MS = 5000L;

    /**
     * Counted down by swingWorkerProc when its loop begins.
     */
    protected final Model<CountDownLatch> allThreadsThrustStarted = new Model<>(new CountDownLatch(1));

    /**
     * Counted down by swingWorkerProc when it has taken the stop.
     */
    protected final Model<CountDownLatch> waiterUntilInterrupted = new Model<>(new CountDownLatch(1));

    /**
     * Written only inside the synchronized startThread, and volatile so that stopThread can read
     * it without that lock.
     */
    protected volatile SwingWorker<Void, Void> swingWorker = null;

    /**
     * wakeUpSwingWorkerMonitor notifies only this object, so a sleep on any other monitor runs for
     * its full time unless the wake-up flag was already set.
     */
    protected final Object swingWorkerMonitor = new Object();

    /**
     * Set under the monitor by wakeUpSwingWorkerMonitor, so a wake-up that comes before the sleep
     * still cuts it short.
     */
    private boolean wakeUpRequested = false;

    /**
     * volatile so that the loop thread sees a stop set on another thread; nothing here clears it,
     * so after a stop every later check throws.
     */
    private volatile boolean stopRequested = false;

    public abstract IAppLogger getAppLogger();

    public abstract String getCurrThreadNameBeginPart();

    protected abstract void swingWorkerProc();

    /**
     * Starts the loop once; later calls do nothing. Waits until the loop has begun.
     */
    public synchronized void startThread() throws Exception {
        // swingWorker is never reset, so a startThread after stopThread does not run a new loop.
        if (swingWorker == null) {
            swingWorker = new SwingWorker<Void, Void>() {
                @Override
                protected Void doInBackground() {
                    // The pool thread is named by the subclass prefix plus its id, so a prefix
                    // "Ads" and id 42 give "Ads-42" in the logs.
                    Thread.currentThread().setName(getCurrThreadNameBeginPart() + "-" + Thread.currentThread().getId());
                    swingWorkerProc();
                    return null;
                }
            };
            swingWorker.execute();
            // The timed await's result is not checked, so after 5000 ms startThread returns even
            // if the loop never counted down.
            allThreadsThrustStarted.getObject().await(WAIT_FOR_THREAD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Asks the loop to stop, wakes it, waits a bounded time for it to take the stop, then cancels
     * the worker so that needToCancelSwingWorker ends the loop.
     */
    public void stopThread() throws Exception {
        // The flag is set before the wake-up, so the loop sees it at its next check once it is
        // woken.
        stopRequested = true;
        SwingWorker<Void, Void> worker = swingWorker;
        if (worker != null) {
            // Wakes a loop that sleeps on the monitor, so it reaches its stop check without
            // waiting out the sleep.
            wakeUpSwingWorkerMonitor();
            waiterUntilInterrupted.getObject().await(WAIT_FOR_THREAD_MS, TimeUnit.MILLISECONDS);
            // cancel(false) does not interrupt the thread, so the loop ends only when it reads
            // needToCancelSwingWorker; the second wake-up lets it do that at once.
            worker.cancel(false);
            wakeUpSwingWorkerMonitor();
        }
    }

    public boolean needToCancelSwingWorker(SwingWorker<?, ?> worker) {
        // A null worker also counts as cancelled, so a loop that has no worker ends straight away.
        return worker == null || worker.isCancelled();
    }

    public void throwHandledStopThreadExceptionIfNecessary() throws HandledStopThreadException {
        if (stopRequested) {
            throw new HandledStopThreadException(getCurrThreadNameBeginPart() + ": stop was asked for");
        }
    }

    /**
     * Sleeps up to ms on the monitor; wakeUpSwingWorkerMonitor cuts the sleep short.
     */
    public void sleepMonitor(Object monitor, long ms) throws InterruptedException {
        synchronized (monitor) {
            // wait(0) waits with no time limit, so ms must be positive for a timed sleep; when a
            // wake-up is already pending, the call returns without waiting.
            if (!wakeUpRequested) {
                monitor.wait(ms);
            }
            // The flag is cleared after a wake-up, a timeout or a spurious return alike, so one
            // request shortens only one sleep.
            wakeUpRequested = false;
        }
    }

    public void sleepMonitorForHandledStopThreadExceptionAsSafe(Object monitor, long ms) {
        try {
            sleepMonitor(monitor, ms);
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "sleepMonitorForHandledStopThreadExceptionAsSafe", ex);
        }
    }

    public void wakeUpSwingWorkerMonitor() {
        synchronized (swingWorkerMonitor) {
            wakeUpRequested = true;
            // notifyAll ends every sleep on this monitor, and each sleeper clears the flag as it
            // leaves.
            swingWorkerMonitor.notifyAll();
        }
    }

    /**
     * Logs the error and pauses before the loop goes on; never throws.
     */
    public void processErrorAndsleepAfterThrowInMainProcedures(Throwable ex, long ms) {
        getAppLogger().logError(TAG, getCurrThreadNameBeginPart(), ex);
        // The pause uses swingWorkerMonitor, so a wake-up from stopThread can end it early.
        sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, ms);
    }

    public void sleepForStandardInterval() throws InterruptedException {
        // Thread.sleep is not tied to the monitor, so wakeUpSwingWorkerMonitor cannot shorten this
        // pause, and an interrupt ends it with InterruptedException.
        Thread.sleep(STANDARD_INTERVAL_MS);
    }

    public ThreadSleepBreaker createThreadSleepBreaker() {
        // Each call returns a new object that has no methods and holds no state.
        return new ThreadSleepBreaker() {
        };
    }
}
