/*
 * Runs a background loop that rebuilds the total main queues of the main and back-video
 * containers, both on a 10-second timer and after addEvent is called. addEvent appends an integer
 * event under the event-list lock and signals the worker monitor; swingWorkerProc repeatedly calls
 * doWork, which polls the list, runs a rebuild through processNextEventWithNullCheck, and sleeps.
 * Because poll takes only the first event and clears the rest, a burst of events collapses into
 * one pass, and the event value itself does not change what is rebuilt. One instance lives in a
 * static Model, created by getInstance and discarded by reset.
 */
package com.fm.lib.tasks;

import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public abstract class TotalMainQueueRebuilderTask extends BaseSwingWorkerProvider {
    private static final String TAG = TotalMainQueueRebuilderTask.class.getName();

    private static final String TASK_ID =
        "FM.ACTION_TOTAL_MAIN_QUEUE_REBUILDER";

    /**
     * Ten seconds: the timeout passed to sleepMonitor between doWork calls.
     */
    private static final long DO_WORK_INTERVAL_MS = 10 * 1000;

    /**
     * Lock object for the event list; poll and addEvent synchronize on this Model, and poll puts
     * the same list back, so neither the lock nor the list changes identity.
     */
    private volatile Model<List<Integer>> eventQueueModel = new Model<>(new ArrayList());

    private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();

    private static final long ADD_TO_SPAM_LOG_INTERVAL_MS = 15 * 1000;
    /**
     * Starts at 0, so the first rebuild always writes the spam-log line.
     */
    private final AtomicLong lastRecToLogTimeMs = new AtomicLong(0);

    /**
     * Holds the single instance and doubles as the lock for getInstance and reset; the Model
     * itself is never replaced.
     */
    private static volatile Model<TotalMainQueueRebuilderTask> totalMainQueueUpdaterTaskModel =
        new Model<>(null);

    /**
     * Creates the instance on first call as an anonymous subclass whose getAppLogger asks
     * QhModuleInitializer each time, so it returns null until that initializer's init has supplied
     * a logger.
     */
    public static TotalMainQueueRebuilderTask getInstance() {
        TotalMainQueueRebuilderTask rez = null;
        synchronized (totalMainQueueUpdaterTaskModel) {
            if (totalMainQueueUpdaterTaskModel.getObject() == null) {
                totalMainQueueUpdaterTaskModel.setObject(new TotalMainQueueRebuilderTask() {
                    @Override
                    public IAppLogger getAppLogger() {
                        return QhModuleInitializer.getInstance().getAppLogger();
                    }
                });
            }
            rez = totalMainQueueUpdaterTaskModel.getObject();
        }
        return rez;
    }

    /**
     * Must run off the visual thread; stops the current instance's thread if there is one and
     * drops it, so the next getInstance builds a fresh task. Always returns null, since rez is
     * read after the Model has been cleared.
     */
    public static TotalMainQueueRebuilderTask reset() throws Throwable {
        ThreadType.checkNoVisualThread();
        TotalMainQueueRebuilderTask rez = null;
        synchronized (totalMainQueueUpdaterTaskModel) {
            if (totalMainQueueUpdaterTaskModel.getObject() != null) {
                totalMainQueueUpdaterTaskModel.getObject().stopThread();
            }
            totalMainQueueUpdaterTaskModel.setObject(null);
            rez = totalMainQueueUpdaterTaskModel.getObject();
        }
        return rez;
    }

    private TotalMainQueueRebuilderTask() {
    }

    public String getCurrThreadNameBeginPart() {
        return TASK_ID;
    }

    @Override
    protected void swingWorkerProc() {
        boolean canCancel = false;
        // Counts down the inherited start latch once, before the first cycle.
        allThreadsThrustStarted.getObject().countDown();

        while (!canCancel) {
            try {
                // The only way out: the loop ends when needToCancelSwingWorker reports true, and
                // every exception path below loops back to this check.
                canCancel = needToCancelSwingWorker(swingWorker);
                if (!canCancel) {
                    throwHandledStopThreadExceptionIfNecessary();
                    doWork();
                    throwHandledStopThreadExceptionIfNecessary();
                    sleepMonitor(swingWorkerMonitor, DO_WORK_INTERVAL_MS);
                }
            } catch (HandledStopThreadException ex1) {
                // On a handled stop request, signals the inherited interrupt latch, logs, and
                // waits up to 300000 ms (five minutes) on the monitor before checking for
                // cancellation again.
                waiterUntilInterrupted.getObject().countDown();
                getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");

                sleepMonitorForHandledStopThreadExceptionAsSafe(
                    swingWorkerMonitor, 300000L
                );
            } catch (Throwable ex) {
                // Any other failure goes to the shared handler with 5000 ms, then the loop
                // continues, so one failed pass does not end the thread.
                processErrorAndsleepAfterThrowInMainProcedures(ex, 5000L);
            }
        }
    }

    /**
     * Cycle for new event
     * @throws Throwable
     */
    protected void doWork() throws Throwable {
        throwHandledStopThreadExceptionIfNecessary();
        boolean exit = false;
        Integer event = null;
        // Always runs at least one pass and rebuilds even when nothing is queued, so the timer
        // alone keeps the queues rebuilt. A non-null event costs one more pass: with [5] queued,
        // pass one polls 5 and rebuilds, pass two polls null, rebuilds again and exits.
        do {
            event = poll();
            throwHandledStopThreadExceptionIfNecessary();
            processNextEventWithNullCheck(event);
            throwHandledStopThreadExceptionIfNecessary();
            sleepForStandardInterval();
            // Also exits when cancellation is requested, so a steady stream of events cannot keep
            // the loop inside doWork past a stop.
            if (event == null || needToCancelSwingWorker(swingWorker)) {
                exit = true;
            }
        } while (!exit);
    }

    /**
     * @return Return first event, or null if the queue is empty;
     * the whole queue is cleared
     * @throws Throwable
     */
    protected Integer poll() throws Throwable {
        ThreadType.checkNoVisualThread();
        Integer result = null;

        synchronized (eventQueueModel) {
            List<Integer> eventQueue = eventQueueModel.getObject();
            // Takes only the head and drops the rest: with [3, 7, 3] queued, result is 3 and the
            // list ends empty.
            if (!CollectionUtilsFm.isEmpty(eventQueue)) {
                int size1 = eventQueue.size();
                result = eventQueue.get(0);
                eventQueue.clear();
                int size2 = eventQueue.size();
                AnyValueCheckers.throwIfSizesIsEquals(size1, size2);
                eventQueueModel.setObject(eventQueue);
            }
            // Puts back the same list object, so the Model and the lock addEvent uses stay the
            // same.
            eventQueueModel.setObject(eventQueue);
        }

        return result;
    }

    /**
     * Removes null events and events equal to initEvent from the queue.
     * @param initEvent
     * @param eventQueue
     * @return Return last removed event equal to initEvent, or null
     * @throws Throwable
     */
    protected MyTranslRepainterEventType clearQueueFromEventsAndGetLast
        (MyTranslRepainterEventType initEvent, List<MyTranslRepainterEventType> eventQueue)
        throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(initEvent);
        AnyValueCheckers.throwIfCollectionIsEmpty(eventQueue);

        MyTranslRepainterEventType rez = null;
        Iterator<MyTranslRepainterEventType> i = eventQueue.iterator();

        // Compares by reference (==) and keeps all other events in their order; the list must be
        // mutable and support Iterator.remove. Example: initEvent A with [A, null, B, A] leaves
        // [B] and returns A; with [B] it leaves [B] and returns null.
        while (i.hasNext()) {
            MyTranslRepainterEventType currEvent = i.next();
            if (currEvent == null) {
                i.remove();
                continue;
            }
            if (currEvent == initEvent) {
                rez = currEvent;
                i.remove();
                continue;
            }
        }

        return rez;
    }

    protected void processNextEventWithNullCheck(Integer event) throws Throwable {
        // Checked before every rebuild; while the cache converter reports an update in progress
        // the pass does nothing, the polled event is not re-queued, and a later doWork pass
        // rebuilds instead.
        boolean cacheUpgradingInProgress =
            getQhModuleInitializer().getICacheConverter().getCacheUpdatingInProgress();

        if (cacheUpgradingInProgress) {
            // Пропускаем обновление, пока обновляется кеш
        } else {
            // A null event is passed on too, so timer-driven passes still rebuild.
            rebuildFtRepaint(event);
        }
    }

    /**
     * Rebuilds the total main queues; writes to the spam log at most once per
     * {@link TotalMainQueueRebuilderTask#ADD_TO_SPAM_LOG_INTERVAL_MS}.
     *
     * @param event
     * @throws Throwable
     */
    protected void rebuildFtRepaint(Integer event) throws Throwable{
        ThreadType.checkNoVisualThread();
        // Throttles only the log line, not the rebuild: after a log at 100000 ms, a call at 110000
        // ms (diff 10000) skips logging and one at 115000 ms logs again.
        long currTimeMs = System.currentTimeMillis();
        long diffMs = currTimeMs - lastRecToLogTimeMs.get();
        if (diffMs >= ADD_TO_SPAM_LOG_INTERVAL_MS) {
            lastRecToLogTimeMs.set(currTimeMs);
            getAppLogger().infoForSpamLog(TAG, DevEnum.SPAM_MESSAGE.getName(), null);
        }

        // Each container getter is called twice; these checks skip a rebuild only when the
        // provider returns null, since a null provider throws inside the getter instead.
        if (getQueuesContainer() != null) {
            getQueuesContainer().reBuildTotalMainQueue();
        }
        if (getQueuesContainerBackVideo() != null) {
            getQueuesContainerBackVideo().reBuildTotalMainQueueBackVideo();
        }

        // Checked after both rebuilds, so a stop request is noticed before the extra sleep.
        throwHandledStopThreadExceptionIfNecessary();
        sleepForStandardInterval();
    }

    protected QueuesContainer getQueuesContainer() {
        return getQhModuleInitializer().getIQueuesContainer();
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return getQhModuleInitializer().getIQueuesContainerBackVideo().getQueuesContainerBackVideo();
    }

    protected QhModuleInitializer getQhModuleInitializer() {
        return QhModuleInitializer.getInstance();
    }

    /**
     * Null events are ignored; duplicates are kept but poll collapses them. The add happens under
     * the list lock and the monitor is signalled after the lock is released; any Exception is
     * logged and not rethrown to the caller.
     */
    public void addEvent(Integer eventType) {
        try {
            if (eventType != null) {
                synchronized (eventQueueModel) {
                    eventQueueModel.getObject().add(eventType);
                }

                wakeUpSwingWorkerMonitor();
            }
        } catch (Exception ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * Same identifier as getCurrThreadNameBeginPart, available without an instance.
     */
    public static String getTaskId() {
        return TASK_ID;
    }
}
