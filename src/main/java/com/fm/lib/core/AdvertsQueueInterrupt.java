/*
 * Keeps the queue of announcement tracks that interrupt playback (PLAY_TYPE_BREAK), built from the
 * schedule shared through the AdvertsQueueCommon singleton. reBuildMe replaces items with the
 * break tracks scheduled between the shared filter start and now. getAllTracks hands all of them
 * out in queue order, and the removal methods drop played tracks. Each change to items is made
 * while synchronized on items itself.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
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

/** Очередь аннонсов, прерывающих воспроизведение (PLAY_TYPE_BREAK) */
public class AdvertsQueueInterrupt implements IPrivacyQueue {
    public static final String TAG = AdvertsQueueInterrupt.class.getName();


    public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED;
    private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

    public AdvertsQueueInterrupt() {}

    public void reBuildMe() throws Throwable {
        // This must run off the visual thread, and the check comes before the shared schedule is
        // touched.
        ThreadType.checkNoVisualThread();

        // получаем расписание для текущего дня
        long startTimeLoc = getAdvertsQueueCommon().determineStartTimeToFilterAnnounces();
        long endTimeLoc = System.currentTimeMillis();
        List<ScheduledAd> scheduleForCurrentDayLoc = getAdvertsQueueCommon().getAdsForPeriod(startTimeLoc, endTimeLoc);

        // An empty window leaves the current items untouched rather than emptying the queue.
        if (!CollectionUtilsFm.isEmpty(scheduleForCurrentDayLoc)) {

            // Chosen ads are marked PRESENT_IN_SUBQUEUE in the shared schedule. Ads whose track is
            // missing, unavailable or not loaded are marked DISABLED, and the result is limited to
            // roughly an hour.
            List<PlayerTrack> interruptedAnnouncesLoc =
                    getAdvertsQueueCommon().makeDifferentAnnouncesQueues(scheduleForCurrentDayLoc,
                            ScheduledAdPlayType.PLAY_TYPE_BREAK);

            // Clearing and refilling under one lock keeps readers synchronized on items from
            // seeing a half-built queue.
            synchronized (items) {
                items.clear();
                items.addAll(interruptedAnnouncesLoc);
            }
        }
    }


    protected AdvertsQueueCommon getAdvertsQueueCommon() {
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

    /** очередь пуста ли, не содержит ли она треков */
    public boolean isEmpty() {
        boolean isEmpty = true;
        if (getSize() > 0) {
            isEmpty = false;
        }
        return  isEmpty;
    }

    public int getSize() {
        int resultSize = items.size();
        return resultSize;
    }

    /**
     * There is no time budget here: every queued track is wrapped with this queue's id in queue
     * order, and an empty queue gives an empty list.
     */
    public List<TotalMainQTrack> getAllTracks() {
        List<TotalMainQTrack> result = new ArrayList<>();
        synchronized (items) {
            if (!isEmpty()) {

                for (PlayerTrack playerTrack : items) {
                    TotalMainQTrack totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);
                    result.add(totalMainQTrack);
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

    @Override
    public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
       // The static helper of another announcement queue class is reused, given this queue's own
       // items.
       AdvertsQueueNoInterrupt.removeFirstPlayerTrackByAnyAdverts(items, playerTrack);
    }

    @Override
    public PrivacyQueueEnum getQueueId() {
        return QUEUE_ID;
    }

    @Override
    public void removeAllPlayerTrack(PlayerTrack playerTrack) {
        synchronized (items) {
            if (!isEmpty() && playerTrack != null) {

                // The iterator's remove keeps the walk going after a match, so all tracks sharing
                // the ident are dropped.
                for (Iterator<PlayerTrack> iterator = items.iterator(); iterator.hasNext();) {
                    PlayerTrack playerTrackLoc = iterator.next();
                    if (playerTrackLoc != null && playerTrackLoc.getTrack() != null &&
                            ObjectUtils.nullSafeEquals(playerTrackLoc.getTrack().ident, playerTrack.getTrack().ident)) {
                        iterator.remove();
                        // The change time moves only when a track is actually removed.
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
