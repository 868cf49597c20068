/*
 * Owns the private queues used for background video playback (one-recover, adverts without sound,
 * scheduled background video and silence) and a combined total queue built from them. Each private
 * queue is guarded by a lock on its own object, while the total queue has a separate lock object
 * because rebuilds replace it. Updates to the private queues do not touch the total queue. Callers
 * see their effect only after reBuildTotalMainQueueBackVideo builds a fresh total queue outside
 * the lock and swaps it in. A volatile loading flag marks a scheduled-playlist update in progress.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TotalMainQTrack;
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

public class QueuesContainerBackVideo implements BasePlayerQueueInterface {

    private static final String TAG = QueuesContainerBackVideo.class.getSimpleName();

    // очередь треков, которые нужно воспроизвести быстрее всех
    private volatile OneRecoverQueueBackVideo oneRecoverQueueBackVideo = null;

    private volatile AdvertsQueueBackVideoWOSound advertsQueueBackVideoWOSound = null;

    // очередь плейлистов с background видео
    private volatile BackVideoScheduledQueue backScheduledQueue = null;

    // очередь молчания(необходима как более приоритетная над default песнями, но менее приоритетная с background видео)
    private volatile SilenceQueueBackVideo silenceQueueBackVideo = null;

    // контейнер для персональных очередей
    private volatile List<IPrivacyQueue> privacyQueues = null;

    // единый список, который является объединением треков всех остальных очередей
    private volatile TotalMainQueueBackVideo totalMainQueueBackVideo = null;

    // guards totalMainQueueBackVideo, which each rebuild replaces, so it can't be its own lock
    private final Object totalMainQueueBackVideoLock = new Object();

    /**
     * True only while updateScheduledPlaylists runs; volatile so threads calling isLoading see the
     * change without taking a lock.
     */
    private volatile boolean loading = false;

    private IAppLogger appLogger;

    private IPlayerQueueChecker checker;

    /**
     * Throws before assigning anything if the module initializer is not ready. The four queues are
     * added to privacyQueues in a fixed order, and that same list is handed to every
     * TotalMainQueueBackVideo, both here and on each rebuild.
     */
    public QueuesContainerBackVideo(IAppLogger appLogger, IPlayerQueueChecker checker) throws Throwable {
        getQhModuleInitializer().throwIfNotInitialized();

        this.appLogger = appLogger;
        this.checker = checker;

        // создание очередей
        privacyQueues = new ArrayList<IPrivacyQueue>();

        //  oneRecoverQueue
        oneRecoverQueueBackVideo = new OneRecoverQueueBackVideo();
        privacyQueues.add(oneRecoverQueueBackVideo);

        //  backAnnounceQueue
        advertsQueueBackVideoWOSound = new AdvertsQueueBackVideoWOSound();
        privacyQueues.add(advertsQueueBackVideoWOSound);

        //  backScheduledQueue
        backScheduledQueue = new BackVideoScheduledQueue(checker);
        privacyQueues.add(backScheduledQueue);

        //  silenceQueueBackVideo
        silenceQueueBackVideo = new SilenceQueueBackVideo();
        privacyQueues.add(silenceQueueBackVideo);

        totalMainQueueBackVideo = new TotalMainQueueBackVideo(privacyQueues);
    }


    protected QhModuleInitializer getQhModuleInitializer(){
        return QhModuleInitializer.getInstance();
    }



    // Методы персональных очередей

    //// BackVideoScheduledQueue


    public int getBackScheduledQueueSize() {
        int size = 0;
        synchronized (backScheduledQueue) {
            size = backScheduledQueue.getSize();
        }
        return size;
    }


    public int getBackScheduledQueueSizeWOSilenceTracks() {
        int size = 0;
        synchronized (backScheduledQueue) {
            size = backScheduledQueue.getSizeWOSilenceTracks();
        }
        return size;
    }


    /**
     * The tracks are copied into a new list while the lock is held, so the caller can iterate the
     * result without the lock and without seeing later changes to that list.
     */
    public List<PlayerTrack> getBackScheduledQueueAllTracks() {
        List<PlayerTrack> result = new ArrayList<PlayerTrack>();
        synchronized (backScheduledQueue) {
            result.addAll(backScheduledQueue.getAllTracks());
        }
        return result;
    }


    //// AdvertsQueueBackVideoWOSound


    public void clearAllAnnounces() {
        // The shared start-time filter is reset outside the queue lock, then the adverts queue is
        // emptied under its own lock.
        AdvertsQueueCommon.getInstance().clearStartTimeToFilterAnnounces();
        synchronized (advertsQueueBackVideoWOSound) {
            advertsQueueBackVideoWOSound.clear();
        }
    }


    //// общее


    public void clear() {
        // Empties the one-recover, adverts and scheduled queues one at a time, each under its own
        // lock, so another thread may briefly see some of them cleared and others not. The silence
        // queue and the total queue are left as they are.
        synchronized (oneRecoverQueueBackVideo) {
            oneRecoverQueueBackVideo.clear();
        }
        clearAllAnnounces();
        synchronized (backScheduledQueue) {
            backScheduledQueue.clear();
        }
    }


    //  oneRecoverQueueBackVideo


    public void setOneRecoverQueueBackVideo(PlayerTrack playerTrack, long currPlayingTimeMs, long currSuccessSwitchedTracksCount) {
        synchronized (oneRecoverQueueBackVideo) {
            oneRecoverQueueBackVideo.setTrack(playerTrack, currPlayingTimeMs, currSuccessSwitchedTracksCount);
        }
    }

    public void clearOneRecoverQueueBackVideoIfNeed(long currSuccessSwitchedTracksCount) throws Throwable {
        synchronized (oneRecoverQueueBackVideo) {
            oneRecoverQueueBackVideo.clearTracksIfNeed(currSuccessSwitchedTracksCount);
        }
    }


    @Override
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


    protected IAppLogger getAppLogger() {
        return getQhModuleInitializer().getAppLogger();
    }


    public TotalMainQueueBackVideo cloneTotalMainQueueBackVideo() {
        TotalMainQueueBackVideo result = null;
        synchronized (totalMainQueueBackVideoLock) {
            // Cloning under the lock keeps a concurrent rebuild from swapping the reference
            // mid-clone; the caller then works on the returned object outside the lock.
            result = totalMainQueueBackVideo.cloneMe();
        }
        return result;
    }

    // result == TRUE if success removed
    public boolean removeFirstByTotalMainQueue(TotalMainQTrack nextTrack) {
        boolean successRemoved = false;
        synchronized (totalMainQueueBackVideoLock) {
            successRemoved = totalMainQueueBackVideo.removeFirst(nextTrack);
        }
        return successRemoved;
    }


    // rebuild главной очереди
    public void reBuildTotalMainQueueBackVideo() throws Throwable {
        // получаем текущее расписание недельное
        QhModuleInitializer.getInstance().getRuntimeCache().getWeekSchedule();
        List<Schedule> weekScheduleBackVideo = getQhModuleInitializer().getRuntimeCache().getWeekBackgroundSchedule();

        // включено ли воспроизведение аудио плейлистов
        boolean enableAudioPlaylists = getQhModuleInitializer().getRuntimeCache().isEnableAudioPlaylists();


        // The new total queue is built without holding the lock, so clone and remove calls on the
        // old one keep running meanwhile. If reBuildMe throws, the old total queue stays in place.
        TotalMainQueueBackVideo totalMainQueueBackVideoLoc = new TotalMainQueueBackVideo(privacyQueues);
        totalMainQueueBackVideoLoc.reBuildMe(weekScheduleBackVideo, oneRecoverQueueBackVideo,
                advertsQueueBackVideoWOSound, backScheduledQueue, silenceQueueBackVideo, enableAudioPlaylists);

        // переносим из рабочей очереди в целевую
        synchronized (totalMainQueueBackVideoLock) {
            totalMainQueueBackVideo = totalMainQueueBackVideoLoc;
        }
    }


    // update очередей

    @Override
    public void updateScheduledPlaylists(List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime, Calendar startTimeParam, String funcCaller) throws Throwable {
        // Both checks run before loading is set, so a failed precondition leaves the flag
        // untouched and propagates to the caller.
        ThreadType.checkNoVisualThread();
        AnyValueCheckers.throwIfStringIsEmpty(funcCaller);
        setLoading(true);
        // Any Throwable from either rebuild is only logged, not rethrown; if the adverts rebuild
        // throws, the scheduled queue is not rebuilt.
        try {

            // announces
            synchronized (advertsQueueBackVideoWOSound) {
                advertsQueueBackVideoWOSound.reBuildMe();
            }


            // пытаемся построить модель
            synchronized (backScheduledQueue) {
                backScheduledQueue.reBuildMe(scheduledPlaylistsSortedByTime, startTimeParam, false);
            }

        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // Reset in finally so isLoading returns false even after a failure.
            setLoading(false);
        }
    }

}
