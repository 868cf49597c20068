/*
 * Holds the player's nine source queues and the total main queue merged from them, plus a queue of
 * previous tracks. The constructor creates the source queues and puts them in a fixed order in
 * privacyQueues, and each TotalMainQueue receives that list. A setter changes one source queue
 * under that queue's lock and then calls reBuildTotalMainQueue. That method builds a fresh
 * TotalMainQueue outside any lock, swaps it in under totalMainQueueLock and queues a repaint
 * event. Readers take the matching lock for each call. The loading flag is raised while
 * updateScheduledPlaylists runs.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.lib.core.interfaces.BasePlayerQueueInterface;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// Collection of all parts(queues)
public class QueuesContainer implements BasePlayerQueueInterface {
    private static final String TAG = QueuesContainer.class.getSimpleName();

    /**
     * 3 min × 60 s × 1000 ms = 180000. During this first stretch of uptime,
     * isEnableToRebuildFtRepaintOfTotalMainQueue can block rebuilds.
     */
    private static final long MINUTES_3_IN_MS = 180000;

    /**
     * Each queue is guarded by its own monitor. No method here holds two of these queue locks at
     * once. A removal from the total queue takes a queue's lock inside totalMainQueueLock, and
     * nothing takes them the other way round.
     */
    private volatile OverImportantQueue overImportantQueue = null;
    private volatile OrdersQueue orderQueue = null;
    private volatile AdvertsQueueInterrupt advertsQueueInterrupt = null;
    private volatile AdvertsQueueNoInterrupt advertsQueueNoInterrupt = null;
    private volatile OneUserClickQueue oneUserClickQueue = null;
    private volatile OneRecoverQueueMain oneRecoverQueueMain = null;
    private volatile UserQueue userQueue = null;
    private volatile ScheduledQueue scheduledQueue = null;
    private volatile SilenceQueue silenceQueue = null;

    /**
     * Filled once by the constructor, from over-important first to silence last, and handed to
     * every TotalMainQueue built here.
     */
    private volatile List<IPrivacyQueue> privacyQueues = null;

    /**
     * Replaced as a whole on each successful rebuild, so readers must read it inside
     * totalMainQueueLock.
     */
    private volatile TotalMainQueue totalMainQueue = null;

    /**
     * Guards totalMainQueue. The field is replaced on every rebuild, so it can't be its own lock.
     */
    private final Object totalMainQueueLock = new Object();

    private volatile TotalPrevQueue totalPrevQueue = null;

    private IAppLogger appLogger = null;

    private IPlayerQueueChecker checker = null;

    /**
     * Volatile so that isLoading on another thread sees the value updateScheduledPlaylists sets
     * and resets.
     */
    private volatile boolean loading = false;

    /**
     * The initializer check runs before any field is set, so a failing check leaves no half-built
     * container. Only the scheduled queue receives the checker.
     */
    public QueuesContainer(IAppLogger appLoggerParam, IPlayerQueueChecker checkerParam) throws Throwable {
        getQhModuleInitializer().throwIfNotInitialized();

        appLogger = appLoggerParam;
        checker = checkerParam;

        privacyQueues = new ArrayList<>();

        overImportantQueue = new OverImportantQueue();
        privacyQueues.add(overImportantQueue);

        orderQueue = new OrdersQueue();
        privacyQueues.add(orderQueue);

        advertsQueueInterrupt = new AdvertsQueueInterrupt();
        privacyQueues.add(advertsQueueInterrupt);

        advertsQueueNoInterrupt = new AdvertsQueueNoInterrupt();
        privacyQueues.add(advertsQueueNoInterrupt);

        oneUserClickQueue = new OneUserClickQueue();
        privacyQueues.add(oneUserClickQueue);

        oneRecoverQueueMain = new OneRecoverQueueMain();
        privacyQueues.add(oneRecoverQueueMain);

        userQueue = new UserQueue();
        privacyQueues.add(userQueue);

        scheduledQueue = new ScheduledQueue(checkerParam);
        privacyQueues.add(scheduledQueue);

        silenceQueue = new SilenceQueue();
        privacyQueues.add(silenceQueue);

        totalMainQueue = new TotalMainQueue(privacyQueues);

        totalPrevQueue = new TotalPrevQueue();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The announce start-time filter is reset first, then each advert queue is cleared under its
     * own lock, one lock at a time.
     */
    public void clearAllAnnounces() {
        AdvertsQueueCommon.getInstance().clearStartTimeToFilterAnnounces();

        synchronized (advertsQueueInterrupt) {
            advertsQueueInterrupt.clear();
        }

        synchronized (advertsQueueNoInterrupt) {
            advertsQueueNoInterrupt.clear();
        }
    }

    /**
     * Each queue is cleared under its own lock, one after another, so another thread may see some
     * queues already empty and others not yet. The silence queue is not cleared here, and
     * privacyQueues keeps the same queue objects.
     */
    public void clear() {
        synchronized (overImportantQueue) {
            overImportantQueue.clear();
        }

        synchronized (orderQueue) {
            orderQueue.clear();
        }

        clearAllAnnounces();

        synchronized (oneUserClickQueue) {
            oneUserClickQueue.clear();
        }

        synchronized (oneRecoverQueueMain) {
            oneRecoverQueueMain.clear();
        }

        synchronized (userQueue) {
            userQueue.clear();
        }

        synchronized (scheduledQueue) {
            scheduledQueue.clear();
        }

        // The lock is the separate object, not totalMainQueue itself, because a rebuild swaps the
        // field.
        synchronized (totalMainQueueLock) {
            totalMainQueue.clear();
        }

        synchronized (totalPrevQueue) {
            totalPrevQueue.clear();
        }
    }

    /**
     * The visual-thread check runs before the scheduled queue's lock is taken.
     */
    public void setShuffleByUserForCurrMinute(boolean needToShuffleByUserStrongly) throws Throwable {
        ThreadType.checkNoVisualThread();
        synchronized (scheduledQueue) {
            scheduledQueue.setShuffleByUserForCurrMinute(needToShuffleByUserStrongly);
        }
    }

    public boolean isNeedToShuflleByUserForCurrMinute() throws Throwable {
        boolean result = false;

        ThreadType.checkNoVisualThread();
        synchronized (scheduledQueue) {
            result = scheduledQueue.isNeedToShuflleByUserForCurrMinute();
        }

        return result;
    }

    public boolean isCurrPlaylistComplexForCurrMinute() throws Throwable {
        boolean result = false;

        ThreadType.checkNoVisualThread();
        synchronized (scheduledQueue) {
            result = scheduledQueue.isCurrPlaylistComplexForCurrMinute();
        }

        return result;
    }

    public TotalMainQTrack getFirstTrackOfTotalMainQueue() {
        TotalMainQTrack result = null;
        synchronized (totalMainQueueLock) {
            result = totalMainQueue.getFirst();
        }
        return result;
    }

    public AnyPlaylist getSchedulePlaylistForCurrentMinute() throws Throwable {
        AnyPlaylist result = null;
        synchronized (scheduledQueue) {
            result = scheduledQueue.getSchedulePlaylistForCurrentMinute();
        }
        return result;
    }

    public TotalMainQTrack getFirstTrackOfOneRecoverQueueMain() {
        TotalMainQTrack result = null;
        synchronized (oneRecoverQueueMain) {
            result = oneRecoverQueueMain.getFirst();
        }
        return result;
    }

    public TotalMainQTrack getFirstTrackOfTotalPrevQueue() {
        TotalMainQTrack result = null;
        synchronized (totalPrevQueue) {
            result = totalPrevQueue.getFirst();
        }
        return result;
    }

    public int getUserQueueSize() {
        int result = 0;
        synchronized (userQueue) {
            result = userQueue.getSize();
        }
        return result;
    }

    public int getTotalPrevQueueSize() {
        int result = 0;
        synchronized (totalPrevQueue) {
            result = totalPrevQueue.size();
        }
        return result;
    }

    public TracksCountDurationTimestamp getUserQueueTracksCountDurationTimestamp() {
        TracksCountDurationTimestamp result = null;
        synchronized (userQueue) {
            result = userQueue.getTracksCountDurationTimestamp();
        }
        return result;
    }

    public TracksCountDurationTimestamp getScheduledQueueTracksCountDurationTimestamp() {
        // The freshly made object is replaced by whatever the scheduled queue returns inside the
        // lock.
        TracksCountDurationTimestamp result = new TracksCountDurationTimestamp();
        synchronized (scheduledQueue) {
            result = scheduledQueue.getTracksCountDurationTimestamp();
        }
        return result;
    }

    /**
     * The result is a new list whose change time is the moment of this copy, not the user queue's
     * own change time.
     */
    public QItemsFtTime<PlayerTrack> getUserQueueTracks() {
        QItemsFtTime<PlayerTrack> result = new QItemsFtTime<>();
        synchronized (userQueue) {
            result.addAll(userQueue.getAllTracksForSS());
        }
        return result;
    }

    /**
     * The user queue is searched first and the scheduled queue only on a miss. The two locks are
     * taken one after the other, never together. The result is null when neither queue has the id.
     */
    public PlayerTrack findTrackInUserFtScheduleQueues(String trackId) {
        PlayerTrack result = null;
        synchronized (userQueue) {
            result = userQueue.findTrack(trackId);
        }
        if (result == null) {
            synchronized (scheduledQueue) {
                result = scheduledQueue.findTrack(trackId);
            }
        }
        return result;
    }

    public QItemsFtTime<PlayerTrack> getScheduledQueueTracks() {
        QItemsFtTime<PlayerTrack> result = new QItemsFtTime<>();
        synchronized (scheduledQueue) {
            result.addAll(scheduledQueue.getAllTracksForSS());
        }
        return result;
    }

    public void setOneRecoverQueueMain(PlayerTrack playerTrack, long currPlayingTimeMs, long currSuccessSwitchedTracksCount) {
        synchronized (oneRecoverQueueMain) {
            oneRecoverQueueMain.setTrack(playerTrack, currPlayingTimeMs, currSuccessSwitchedTracksCount);
        }
    }

    public void clearOneRecoverQueueMainIfNeed(long currSuccessSwitchedTracksCount) throws Throwable {
        ThreadType.checkNoVisualThread();
        synchronized (oneRecoverQueueMain) {
            oneRecoverQueueMain.clearTracksIfNeed(currSuccessSwitchedTracksCount);
        }
    }

    /**
     * The user queue's contents are read back under its lock, and those tracks plus the extra list
     * are then removed from the scheduled queue under that queue's lock. The schedule director is
     * updated next, and the total queue is rebuilt last so it reflects every change. Any Throwable
     * is logged and not passed on.
     */
    public void setUserTracksAsSafe(List<PlayerTrack> playerTracks, List<PlayerTrack> additionalListToClearFromScheduleQueue) {
        try {
            ThreadType.checkNoVisualThread();

            List<PlayerTrack> userTracks = null;
            synchronized (userQueue) {
                userQueue.setTracks(playerTracks);
                userTracks = userQueue.getAllTracksForSS();
            }

            synchronized (scheduledQueue) {
                scheduledQueue.removeAllPlayerTracks(userTracks);
                scheduledQueue.removeAllPlayerTracks(additionalListToClearFromScheduleQueue);
            }

            // When no director is present, its update is skipped and the rebuild still runs.
            MainScheduleDirector mainScheduleDirector = QhModuleInitializer.getInstance().getAllSchedulesUpdaterTask().getMainScheduleDirector();
            if (mainScheduleDirector != null) {
                Object classCaller = this;
                synchronized (mainScheduleDirector) {
                    mainScheduleDirector.updatePlayerQueue(classCaller);
                }
            }

            reBuildTotalMainQueue();
        }
        catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    /**
     * The order queue is rebuilt first and the merged queue afterwards, so the new total queue
     * draws on the new orders. Failures are only logged.
     */
    public void fastRebuildOrderQueueAsSafe() {

        try {
            ThreadType.checkNoVisualThread();

            synchronized (orderQueue) {
                orderQueue.reBuildMe();
            }
            reBuildTotalMainQueue();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    public void setTrackToOneUserClickQueueAsSafe(PlayerTrack playerTrack) {
        try {
            ThreadType.checkNoVisualThread();
            synchronized (oneUserClickQueue) {
                oneUserClickQueue.setTrack(playerTrack);
            }
            reBuildTotalMainQueue();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    public void setTrackToOverImportantQueueAsSafe(PlayerTrack overImportantTrack) {
        try {
            ThreadType.checkNoVisualThread();
            synchronized (overImportantQueue) {
                overImportantQueue.setTrack(overImportantTrack);
            }
            reBuildTotalMainQueue();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        }
    }

    protected IAppLogger getAppLogger() {
        return QhModuleInitializer.getInstance().getAppLogger();
    }

    public int getScheduledQueueSize() {
        int size = 0;
        synchronized (scheduledQueue) {
            size = scheduledQueue.getSize();
        }
        return size;

    }

    public int getScheduledQueueSizeWOSilenceTracks() {
        int size = 0;
        synchronized (scheduledQueue) {
            size = scheduledQueue.getSizeWOSilenceTracks();
        }
        return size;
    }

    public List<TotalMainQTrack> cloneOrderQueue() {
        List<TotalMainQTrack> result = null;
        synchronized (orderQueue) {
            result = orderQueue.getAllTracks();
        }
        return result;
    }

    /**
     * Copying under the lock means a concurrent rebuild cannot swap the field during the copy.
     */
    public TotalMainQueue cloneTotalMainQueue() {
        TotalMainQueue result = null;
        synchronized (totalMainQueueLock) {
            result = totalMainQueue.cloneMe();
        }
        return result;
    }

    public TotalPrevQueue cloneTotalPrevQueue() {
        TotalPrevQueue result = null;
        synchronized (totalPrevQueue) {
            result = totalPrevQueue.cloneMe(getAppLogger());
        }
        return result;
    }

    public void addLastTrackToTotalPrevQueue(TotalMainQTrack nextTrack) throws Throwable {
        synchronized (totalPrevQueue) {
            totalPrevQueue.addNext(getAppLogger(), nextTrack);
        }
    }


    /**
     * Per the field notes, a queue lock may be taken inside totalMainQueueLock here, never the
     * reverse, which keeps the lock order one-way.
     */
    public boolean removeFirstByTotalMainQueue(TotalMainQTrack nextTrack) {
        boolean result = false;
        synchronized (totalMainQueueLock) {
            result = totalMainQueue.removeFirst(nextTrack);
        }
        return result;
    }

    public boolean removeFirstByTotalPrevQueue(TotalMainQTrack nextTrack) throws Throwable {
        boolean result;
        synchronized (totalPrevQueue) {
            result = totalPrevQueue.removeFirst(nextTrack);
        }
        return result;
    }


    protected QhModuleInitializer getQhModuleInitializer() {
        return QhModuleInitializer.getInstance();
    }

    /**
     * When the gate returns false, nothing changes and no repaint event is sent. The week schedule
     * and the audio flag are read before the build, so one rebuild uses one snapshot of them.
     */
    public void reBuildTotalMainQueue() throws Throwable {
        ThreadType.checkNoVisualThread();
        List<Schedule> weekSchedule = getQhModuleInitializer().getRuntimeCache().getWeekSchedule();
        boolean enableAudioPlaylists = getQhModuleInitializer().getRuntimeCache().isEnableAudioPlaylists();
        boolean enableToRebuildFtRepaint = isEnableToRebuildFtRepaintOfTotalMainQueue();

        if (enableToRebuildFtRepaint) {
            // Building outside totalMainQueueLock means readers of the current queue are not held
            // up during the merge. They see either the old queue or the complete new one.
            TotalMainQueue totalMainQueueLoc = new TotalMainQueue(privacyQueues);
            totalMainQueueLoc.reBuildMe(weekSchedule,
                    overImportantQueue, orderQueue,
                    advertsQueueInterrupt, advertsQueueNoInterrupt,
                    oneRecoverQueueMain, oneUserClickQueue, userQueue,
                    scheduledQueue, silenceQueue, enableAudioPlaylists);

            synchronized (totalMainQueueLock) {
                totalMainQueue = totalMainQueueLoc;
            }
            // The event is queued only after the swap, so a repaint triggered by it reads the new
            // queue.
            MyTranslRepainterEvent event = new MyTranslRepainterEvent(MyTranslRepainterEventType.REPAINT_TOTAL_MAIN_QUEUE, MyTranslRepainterEventSource.QueuesContainer_reBuildTotalMainQueue);
            getQhModuleInitializer().getIMyTranslRepainterTask().addEvent(event, false);
        }

    }

    /**
     * Within the first 180000 ms of uptime, a rebuild is allowed only if the custom player reports
     * inited players for a synthetic audio track. For example, at 60000 ms with none reported the
     * result is false. At 200000 ms the player is not asked and the result is true.
     */
    protected boolean isEnableToRebuildFtRepaintOfTotalMainQueue() {
        boolean enable = true;
        long upTimeMs = getQhModuleInitializer().getAppManager().getUpTime();
        if (upTimeMs < MINUTES_3_IN_MS) {
            TotalMainQTrack firstTrack = TotalMainQTrack.createSintethicAudioTrack();
            boolean presentInitedPlayers = getQhModuleInitializer().getCustomPlayer().isPresentInitedPlayers(firstTrack);
            if (!presentInitedPlayers) {
                enable = false;
            }
        }
        return enable;
    }

    /**
     * The empty-caller check runs before the loading flag is set, so that failure is thrown and
     * leaves the flag alone. The order queue, the day's advert schedule and the scheduled queue
     * are refreshed in that order, each under its own lock. The total main queue is not rebuilt
     * here.
     */
    @Override
    public void updateScheduledPlaylists(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime,
                                         Calendar startTimeParam, String funcCaller) throws Throwable {
        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfStringIsEmpty(funcCaller);
        setLoading(true);
        try {
            synchronized (orderQueue) {
                orderQueue.reBuildMe();
            }

            AdvertsQueueCommon advertsQueueCommon = AdvertsQueueCommon.getInstance();
            synchronized (advertsQueueCommon) {
                advertsQueueCommon.updateScheduleForCurrentDay();
            }

            synchronized (scheduledQueue) {
                scheduledQueue.reBuildMe(scheduledPlaylistsSortedByTime, startTimeParam, true);
            }
        } catch (Throwable ex) {
            // This logs through the logger passed to the constructor, unlike the other methods,
            // which fetch the logger from the initializer. Errors end here and are not rethrown.
            appLogger.logError(TAG, "", ex);

        } finally {
            // In finally, so the flag drops even when a step has failed.
            setLoading(false);
        }
    }
}
