/*
 * Holds the ads that play at a track end (PLAY_TYPE_END_TRACK) as a time-stamped list of player
 * tracks, served through the IPrivacyQueue contract. reBuildMe fills the list from
 * AdvertsQueueCommon with the ads scheduled from the announce filter start time up to now. Readers
 * take tail tracks that fit a time budget, and removers drop the head entry or every entry with a
 * matching track ident. Clearing, refilling and multi-step reads lock on the items list itself,
 * the same monitor that removeFirstPlayerTrackByAnyAdverts takes on the list it is given. Shared
 * services come from the QhModuleInitializer singleton.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.AnnounceState;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdvertsQueueNoInterrupt implements IPrivacyQueue
{
    public static final String TAG = AdvertsQueueNoInterrupt.class.getName();

    /**
     * Returned by getQueueId and stamped on every TotalMainQTrack built by
     * getAllTracksNoMoreThanTargetTime.
     */
    public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED;

    /**
     * The list is its own lock for every synchronized block here, and it also carries the change
     * time that getChangeTime reports.
     */
    private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

    /**
     * Rebuilds the queue from the ads scheduled between the announce filter start time and now
     */
    public void reBuildMe() throws Throwable {
        // Reading the schedule happens here, so the rebuild must run off the visual thread, and
        // this call checks that it does.
        ThreadType.checkNoVisualThread();

        long startTime = getAdvertsQueueCommon().determineStartTimeToFilterAnnounces();
        long endTime = System.currentTimeMillis();

        List<ScheduledAd> scheduleForCurrentDayLoc = getAdvertsQueueCommon().getAdsForPeriod(startTime, endTime);

        // When no ad falls in the window, the previous contents stay as they were rather than
        // being cleared.
        if(!CollectionUtilsFm.isEmpty(scheduleForCurrentDayLoc)) {
            List<PlayerTrack> noInterruptedAnnouncesLoc = getAdvertsQueueCommon().makeDifferentAnnouncesQueues(
                    scheduleForCurrentDayLoc, ScheduledAdPlayType.PLAY_TYPE_END_TRACK);
            // Clear and refill run under one lock, so locked readers such as
            // getAllTracksNoMoreThanTargetTime never see a half-filled queue.
            synchronized (items) {
                items.clear();
                items.addAll(noInterruptedAnnouncesLoc);
            }
        }
    }

    protected static AdvertsQueueCommon getAdvertsQueueCommon() {
        return AdvertsQueueCommon.getInstance();
    }

    protected IAppManager getAppManager() {
        return QhModuleInitializer.getInstance().getAppManager();
    }

    protected ILocalization getLocalization() {
        return QhModuleInitializer.getInstance().getiLocalization();
    }

    protected IAppLogger getAppLogger() {
        return QhModuleInitializer.getInstance().getAppLogger();
    }

    protected IFileCache getFileCache() {
        return QhModuleInitializer.getInstance().getiFileCache();
    }

    protected IRuntimeCache getRuntimeCache() {
        return QhModuleInitializer.getInstance().getRuntimeCache();
    }

    protected IDbApiReadQh getIDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    public boolean isEmpty() {
        boolean result = true;

        // Derived from getSize, which reads the size without taking the lock.
        if(getSize() > 0) {
            result = false;
        }

        return result;
    }

    public int getSize() {
        int size = items.size();

        return size;
    }

    /**
     * Returns tracks from the end of the queue, keeping their order
     *
     * @param    targetTimeSec    summary duration of all returned tracks must not be more than targetTimeSec seconds.
     */
    public List<TotalMainQTrack> getAllTracksNoMoreThanTargetTime(long targetTimeSec) {
        List<TotalMainQTrack> result = new ArrayList<TotalMainQTrack>();

        synchronized (items) {
            if(!isEmpty()) {
                long totalTimeSec = 0;

                //Taking tracks from the end of the queue
                for(int i = items.size() - 1; i >= 0; i--) {
                    PlayerTrack playerTrack = items.get(i);

                    // The sum includes the track that overflows, and the walk stops at the first
                    // overflow, so a shorter track further forward is never used to fill the gap.
                    // Example: durations [40, 50, 30] with target 90 take 30 (sum 30) and 50 (sum
                    // 80), then 40 makes 120 > 90 and stops, so the result is [50, 30].
                    totalTimeSec += playerTrack.getTrack().durationSeconds;

                    if(totalTimeSec > targetTimeSec) {
                        break;
                    }
                    TotalMainQTrack totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);

                    // Inserting at index 0 while walking backwards keeps the result in queue
                    // order.
                    result.add(0, totalMainQTrack);
                }
            }
        }

        return result;
    }

    public void clear() {
        synchronized (items) {
            items.clear();
        }
    }

    /**
     * The method is static, so it works on any adverts list it is passed. Only the head entry is
     * compared, by track ident. On a match, that entry is removed and the given track's schedule
     * entry is set to DISABLED. Otherwise, nothing changes.
     */
    public static void removeFirstPlayerTrackByAnyAdverts(QItemsFtTime<PlayerTrack> items, PlayerTrack playerTrack) {
        synchronized (items) {
            if (!CollectionUtilsFm.isEmpty(items) && playerTrack != null) {
                //Searching in 1st item only
                PlayerTrack playerTrackToRemove = null;

                playerTrackToRemove = items.get(0);

                if (playerTrackToRemove != null && playerTrackToRemove.track != null &&
                        ObjectUtils.nullSafeEquals(playerTrackToRemove.track.ident, playerTrack.getTrack().ident)) {
                    items.remove(0);

                    getAdvertsQueueCommon().updateScheduledAdStateInAnnounceSchedule(
                            playerTrack, AnnounceState.DISABLED);
                }
            }
        }
    }

    /**
     * Removing 1st announce in the queue
     */
    @Override
    public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
        removeFirstPlayerTrackByAnyAdverts(items, playerTrack);
    }

    @Override
    public PrivacyQueueEnum getQueueId() {
        return QUEUE_ID;
    }

    @Override
    public void removeAllPlayerTrack(PlayerTrack playerTrack) {
        synchronized (items) {
            if (!isEmpty() && playerTrack != null) {
                // Every entry whose track ident matches is removed. The explicit iterator allows
                // removal during the walk.
                for (Iterator<PlayerTrack> iterator = items.iterator(); iterator.hasNext();) {
                    PlayerTrack playerTrackLoc = iterator.next();

                    if (playerTrackLoc != null && playerTrackLoc.getTrack() != null &&
                            ObjectUtils.nullSafeEquals(playerTrackLoc.getTrack().ident,
                                    playerTrack.getTrack().ident)) {
                        iterator.remove();
                        // The change time is stamped on each removal, so getChangeTime shows that
                        // the contents changed.
                        items.setChangeTime(System.currentTimeMillis());
                    }
                }
            }
        }
    }

    @Override
    public long getChangeTime() {
        return items.getChangeTime();
    }
}
