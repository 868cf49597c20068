/*
 * Keeps the queue of muted (PLAY_TYPE_MUTE) announcement tracks played over background video. The
 * queue is filled from the announcement schedule shared through the AdvertsQueueCommon singleton.
 * reBuildMe takes the scheduled ads from the shared filter start up to now, turns the muted ones
 * into tracks and swaps them into items. Callers then read the tail of the queue within a time
 * budget or remove played tracks. Each step that reads and changes items runs while synchronized
 * on items itself, and removing a played head also writes its DISABLED state into the shared
 * schedule.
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

/** Очередь аннонсов без звука (PLAY_TYPE_MUTE) для фонового видео */
public class AdvertsQueueBackVideoWOSound implements IPrivacyQueue {
    public static final String TAG = AdvertsQueueBackVideoWOSound.class.getName();
    public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.ADVERT_BACK_VIDEO_WO_SOUND_QUEUE;
    private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

    public void reBuildMe() throws Throwable {
        // Rebuilding must not run on the visual thread, and this check comes before any schedule
        // work.
        ThreadType.checkNoVisualThread();

        // получаем расписание для текущего дня
        long startTimeLoc = getAdvertsQueueCommon().determineStartTimeToFilterAnnounces();
        long endTimeLoc = System.currentTimeMillis();
        List<ScheduledAd> scheduleForCurrentDayLoc = getAdvertsQueueCommon().getAdsForPeriod(startTimeLoc, endTimeLoc);

        // When no ads fall in the window, the old items are kept as they are, not cleared.
        if (!CollectionUtilsFm.isEmpty(scheduleForCurrentDayLoc)) {

            // Building the queue also marks each chosen ad PRESENT_IN_SUBQUEUE in the shared
            // schedule, so on the next rebuild those ads come first, and the list is trimmed to
            // roughly an hour of tracks.
            List<PlayerTrack> mutedAnnouncesLoc =
                    getAdvertsQueueCommon().makeDifferentAnnouncesQueues(scheduleForCurrentDayLoc,
                            ScheduledAdPlayType.PLAY_TYPE_MUTE);

            // Clear and addAll run under one lock, so a reader synchronized on items never sees
            // the queue half-replaced.
            synchronized (items) {
                items.clear();
                items.addAll(mutedAnnouncesLoc);
            }
        }
    }

    /**
     * This is static because the static removal helper below also needs the shared schedule.
     */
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

    /** получим из очереди треки, чтобы они по времени не превысили наше ограничение */
    public List<TotalMainQTrack> getAllTracksNoMoreThanTargetTime(long targetTimeSec) {
        List<TotalMainQTrack> result = new ArrayList<>();

        synchronized (items) {
            if (!isEmpty()) {
                long totalTimeSec = 0; // суммарное время выбранных треков

                // нам нужны с конца очереди
                for (int i = items.size() -1; i >= 0; i--) {
                    PlayerTrack playerTrack = items.get(i);
                    totalTimeSec += playerTrack.getTrack().durationSeconds;
                    if (totalTimeSec > targetTimeSec) {
                        break;
                    }

                    TotalMainQTrack totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);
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


    /** удаляет первый трек очереди, если его track.ident совпадает с ident playerTrack, и помечает
     * объявление в общем расписании как {@link AnnounceState#DISABLED}. Если совпадения нет,
     * то ничего не происходит.
     *
     * @param items - очередь аннонсов
     * @param playerTrack - трек, который требуется удалить
     */
    public static void removeFirstPlayerTrackByAnyAdverts(QItemsFtTime<PlayerTrack> items, PlayerTrack playerTrack) {

        synchronized (items) {
            // Only the head is compared, so if the head differs nothing is removed and no state
            // changes.
            if (!CollectionUtilsFm.isEmpty(items) && playerTrack != null) {
                PlayerTrack playerTrackToRemove = items.get(0);
                if (playerTrackToRemove != null && playerTrackToRemove.track != null &&
                        ObjectUtils.nullSafeEquals(playerTrackToRemove.track.ident, playerTrack.getTrack().ident)) {
                    items.remove(0);
                    // The DISABLED state is written through the passed track's scheduledAd, not
                    // through the removed item's.
                    getAdvertsQueueCommon().updateScheduledAdStateInAnnounceSchedule(
                            playerTrack, AnnounceState.DISABLED);
                }
            }
        }
    }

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

                for (Iterator<PlayerTrack> iterator = items.iterator(); iterator.hasNext();) {
                    PlayerTrack playerTrackLoc = iterator.next();
                    if (playerTrackLoc != null && playerTrackLoc.getTrack() != null &&
                            ObjectUtils.nullSafeEquals(playerTrackLoc.getTrack().ident, playerTrack.getTrack().ident)) {
                        // Removing through the iterator lets the walk continue, so every track
                        // with the same ident goes. The change time is stamped only when something
                        // was removed.
                        iterator.remove();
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
