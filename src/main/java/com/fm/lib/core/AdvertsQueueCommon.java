package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackCache;
import com.fm.core.enums.AnnounceState;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.utils.TrackUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/** Общая часть для очередей аннонсов: единый список announceSchedule с состояниями аннонсов
 * и построение из него очередей треков.
 *  */
public class AdvertsQueueCommon  {
    public static final String TAG = AdvertsQueueCommon.class.getName();

    /** насколько раньше текущего времени может начинаться период, по которому определяем,
     * какие аннонсы проигрывать, а какие нет */
    protected final static long TWO_HOURS_IN_MILLIS = 7200000L;

    /** 1 час в мсек */
    private final static long ONE_HOUR_IN_MILLIS = 3600000L;

    /** начало периода, с которого фильтруем аннонсы.
     * Если оно нулевое, значит, период еще не определен.
     *
     * Если текущий день не равен дню {@link #startTimeToFilterAnnounces},
     * то берем начало сегодняшнего дня. */
    protected long startTimeToFilterAnnounces;


    /** список scheduled ad, загруженный из БД. У каждого scheduledAd есть признак AnnounceState, показывающий -
     * попал ли он в одну из аннонсных очередей, отключен или еще нет. */
    protected List<ScheduledAd> announceSchedule = new ArrayList<>();

    /** начальное значение {@link #startTimeToFilterAnnounces} - период не определен */
    protected static final long START_TIME_TO_FILTER_ANNOUNCES_DEFAULT = 0L;

    /** максимальное суммарное время треков в очереди, сек */
    public static final long MAX_TRACKS_CAPACITY_TIME_SEC = 3600L;


    /**
     * Holds the single instance. The holder is also the lock for creating and resetting it.
     */
    private final static Model<AdvertsQueueCommon> advertsQueueCommonModel = new Model<>(null);

    public static AdvertsQueueCommon getInstance() {
        AdvertsQueueCommon result = null;
        synchronized (advertsQueueCommonModel) {
            result = advertsQueueCommonModel.getObject();
            if (result == null) {
                result = new AdvertsQueueCommon();
                advertsQueueCommonModel.setObject(result);
            }
        }
        return result;
    }

    /**
     * Drops the held instance, so the next getInstance builds a new one with an empty schedule and
     * an undefined start time.
     */
    public static AdvertsQueueCommon reset() {
        AdvertsQueueCommon result = null;
        synchronized (advertsQueueCommonModel) {
            advertsQueueCommonModel.setObject(null);
            result = advertsQueueCommonModel.getObject();
        }
        return result;
    }

    protected AdvertsQueueCommon() {
        clearStartTimeToFilterAnnounces();
    }

    /** задача очистить начальный период расписания, чтобы вновь определить его позже */
    public void clearStartTimeToFilterAnnounces() {
        startTimeToFilterAnnounces = START_TIME_TO_FILTER_ANNOUNCES_DEFAULT;
    }


    /** Из расписания надо сделать очередь треков для аннонсов.
     *
     * @param scheduleForCurrentDayLoc список анонсов. Берем только те, что нам по типу prefType надо
     * @param prefType - наш тип рекламы, как он представлен в {@link ScheduledAd}, который нам подходит
     * @return PlayerTrack - список треков рекламы, которую добавляем в очередь, не более
     * {@link #MAX_TRACKS_CAPACITY_TIME_SEC} по времени.
     * */
    public List<PlayerTrack> makeDifferentAnnouncesQueues(List<ScheduledAd> scheduleForCurrentDayLoc,
                                                          ScheduledAdPlayType prefType) {
        List<PlayerTrack> result = new ArrayList<>();

        // обновляем треки аннонсов в кеше
        getRuntimeCache().reLoadAdvertsTracksToCacheAsSafe();

        // берем кеш треков аннонсов. Оттуда выбираем треки, которые нужны. Треков может и не
        // быть в кеше, тогда добавлять их не будем - недоступны.
        TrackCache adTracksCloned = getRuntimeCache().getAnnounceTrackCache();

        // сначала те, которые уже попали во внутреннюю очередь для аннонсов, а потом уже новые
        List<PlayerTrack> announcesPresentInSubqueue = makeAnnounceQueueByType(
                adTracksCloned, scheduleForCurrentDayLoc, prefType, AnnounceState.PRESENT_IN_SUBQUEUE);

        List<PlayerTrack> announcesEnabledToPlay = makeAnnounceQueueByType(
                adTracksCloned, scheduleForCurrentDayLoc, prefType, AnnounceState.ENABLE_TO_PLAY);

        result.addAll(announcesPresentInSubqueue);
        result.addAll(announcesEnabledToPlay);

        // оставляем только последние треки в пределах часа
        result = getMostActualTracksWithinOneHours(result);

        return result;
    }

    /**
     * Walks from the newest track backwards and adds a track before checking the limit. The track
     * that crosses the limit is therefore kept, and the total can exceed
     * MAX_TRACKS_CAPACITY_TIME_SEC. Example: durations 1000, 2000, 1500 are all kept, 4500 s in
     * total, because the limit is first reached only after adding 1000.
     */
    protected List<PlayerTrack> getMostActualTracksWithinOneHours(List<PlayerTrack> tracks) {
        List<PlayerTrack> result = new ArrayList<>();

        if (!CollectionUtilsFm.isEmpty(tracks)) {

            long totalTracksTimeSec = 0; // время, которое не должно быть больше - в пределах часа

            for (int i = tracks.size()-1; i >= 0; i--) {
                PlayerTrack playerTrack = tracks.get(i);
                result.add(0, playerTrack);
                totalTracksTimeSec += playerTrack.getTrack().durationSeconds;
                if (totalTracksTimeSec >= MAX_TRACKS_CAPACITY_TIME_SEC) {
                    break;
                }
            }
        }

        return result;
    }

    /** соберем треки аннонсов заданного типа и состояния, а их состояние отметим в общем расписании */
    protected List<PlayerTrack> makeAnnounceQueueByType(TrackCache adTracksCloned,
                                                        List<ScheduledAd> scheduleForCurrentDayLoc,
                                                        ScheduledAdPlayType prefType, AnnounceState stateWeNeed) {
        List<PlayerTrack> result = new ArrayList<>();

        // идем с конца, добавляя каждый трек в начало результата, чтобы сохранить порядок расписания
        for (int i = scheduleForCurrentDayLoc.size()-1;  i >= 0; i--) {
            ScheduledAd scheduledAd = scheduleForCurrentDayLoc.get(i);
            if (scheduledAd.getPlayType() == prefType && scheduledAd.getAnnounceState() == stateWeNeed) {
                PlaylistBaseTrack playlistBaseTrack = adTracksCloned.getTrack(scheduledAd.getContentIdOrAudionId());

                boolean enableToAdd = isEnableAddToAnnounceQueue(playlistBaseTrack);
                if (enableToAdd) {

                    // Each track gets its own playlist instance.
                    AnyPlaylist adPlaylist = AnyPlaylist.createAnnouncePlaylist(getLocalization());

                    // каждый раз создается новый плейлист
                    PlayerTrack playerTrack =
                            new PlayerTrack(playlistBaseTrack, adPlaylist, PlayerTrackSource.ADVERTS,
                                    0, 0, 0, scheduledAd, null, null, false);
                    result.add(0, playerTrack);

                    // статус ставим этим объектам ScheduledAd
                    scheduledAd.setAnnounceState(AnnounceState.PRESENT_IN_SUBQUEUE);
                }
                else {
                    // трек недоступен или не загружен - больше этот аннонс не берем
                    scheduledAd.setAnnounceState(AnnounceState.DISABLED);
                }

                // в общем списке помечаем аннонсы
                updateScheduledAdStateInAnnounceSchedule(scheduledAd);
            }

            // проверяем, не превысили ли лимит, если да, то выходим
            boolean tracksTimeBiggerThanMaxTime =
                    isTotalTracksTimeBiggerThanMaxTime(result, AdvertsQueueCommon.MAX_TRACKS_CAPACITY_TIME_SEC);
            if (tracksTimeBiggerThanMaxTime) {
                break;
            }
        }
        return result;
    }

    /** bigger or equal!
     *
     * @param tracks
     * @param maxCapacityTimeSec
     * @return true если общее время треков больше или равно maxCapacityTimeSec
     */
    public static boolean isTotalTracksTimeBiggerThanMaxTime(List<PlayerTrack> tracks, long maxCapacityTimeSec) {
        boolean result = false;

        if (!CollectionUtilsFm.isEmpty(tracks)) {
            long totalTracksTime = 0; // суммарное время всех треков
            for (PlayerTrack track : tracks) {
                totalTracksTime += track.getTrack().durationSeconds;
            }
            if (totalTracksTime >= maxCapacityTimeSec) {
                result = true;
            }
        }
        return result;
    }

    /** суммарное время треков
     *
     * @param tracks - список треков
     * @return суммарная длительность треков в секундах
     */
    public static long getTotalTracksTimeMs(List<TotalMainQTrack> tracks) {
        long totalTracksTime = 0; // суммарное время всех треков

        if (!CollectionUtilsFm.isEmpty(tracks)) {
            for (TotalMainQTrack track : tracks) {
                totalTracksTime += track.getPlayerTrack().getTrack().durationSeconds;
            }
        }

        return totalTracksTime;
    }

    /** изменим состояние в playerTrack.scheduledAd и в общем списке announceSchedule, где хранятся
     * аннонсы и их состояния.
     *
     * @param playerTrack содержит scheduledAd с информацией по рекламе
     * @param announceState состояние, которое мы записываем
     *  */
    public void updateScheduledAdStateInAnnounceSchedule(PlayerTrack playerTrack, AnnounceState announceState) {
        // A null track or a track without scheduledAd is silently ignored.
        if (playerTrack != null && playerTrack.scheduledAd != null) {
            playerTrack.scheduledAd.setAnnounceState(announceState);
            updateScheduledAdStateInAnnounceSchedule(playerTrack.scheduledAd);
        }
    }

    /** изменим состояние в основном расписании announceSchedule */
    protected void updateScheduledAdStateInAnnounceSchedule(ScheduledAd scheduledAd) {
        // Throws NullPointerException for null, unlike the public overload.
        Objects.requireNonNull(scheduledAd);

        // Every entry equal apart from its state is updated, not just the first. With an empty
        // schedule nothing is recorded.
        if (!CollectionUtilsFm.isEmpty(announceSchedule)) {
            synchronized (announceSchedule) {
                for (ScheduledAd scheduledAdCommon : announceSchedule) {
                    if (scheduledAdCommon.isEqualsWOAnnounceState(scheduledAd)) {
                        scheduledAdCommon.setAnnounceState(scheduledAd.getAnnounceState());
                    }
                }
            }
        }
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


    /** проверка, можем ли вообще добавить: трек есть, доступен и загружен */
    protected boolean isEnableAddToAnnounceQueue(PlaylistBaseTrack track) {
        // All three conditions must hold: the track is present in the cache, it is available, and
        // it is loaded.
        boolean enable = false;
        if (track != null) {

            boolean available = TrackUtils.isAvailable(track, getRuntimeCache());
            if (available) {
                boolean cached = track.loaded;
                if (cached) {
                    enable = true;
                }
            }
        }

        return enable;
    }

    protected IFileCache getFileCache() {
        return QhModuleInitializer.getInstance().getiFileCache();
    }



    protected IRuntimeCache getRuntimeCache() {
        return QhModuleInitializer.getInstance().getRuntimeCache();
    }


    /** определяет startTimeToFilterAnnounces: если он не задан - текущее время; если день изменился
     * по сравнению с {@link #startTimeToFilterAnnounces} - начало текущего дня; иначе не раньше,
     * чем два часа назад.
     *
     * @return время начала с которого будем определять, какие аннонсы проигрывать, какие - нет */
    public long determineStartTimeToFilterAnnounces() {
        long currTime = System.currentTimeMillis();

        if (startTimeToFilterAnnounces == 0) {
            startTimeToFilterAnnounces = currTime;
        }
        else {
            // текущий день и день начала периода
            int currDay = getDayOfMonthByTime(currTime);
            int startTimeToFilterAnnouncesDay = getDayOfMonthByTime(startTimeToFilterAnnounces);

            if (currDay != startTimeToFilterAnnouncesDay) {
                // день изменился, начало периода - 00:00 текущего дня
                DateTime dateTime = new DateTime(currTime);
                DateTime startOfDay = dateTime.withTimeAtStartOfDay();
                startTimeToFilterAnnounces = startOfDay.getMillis();
            } else {
                // если более двух часов прошло с начала периода, то начало сдвигается
                long diff = currTime - startTimeToFilterAnnounces;
                // Keeps the window no longer than two hours, the same span that
                // updateScheduleForCurrentDay loads behind the current time.
                if (diff >= TWO_HOURS_IN_MILLIS) {
                    startTimeToFilterAnnounces = currTime - TWO_HOURS_IN_MILLIS;
                }
            }
        }

        return startTimeToFilterAnnounces;
    }

    /** день месяца для времени time */
    protected int getDayOfMonthByTime(long time) {
        Calendar currDateCalendar = Calendar.getInstance();
        currDateCalendar.setTime(new Date(time));
        int currDay = currDateCalendar.get(Calendar.DAY_OF_MONTH);
        return currDay;
    }

    /** загружает расписание аннонсов с момента два часа назад до часа вперед и заменяет им
     * announceSchedule, сохранив состояния аннонсов из прежнего расписания
      * */
    public void updateScheduleForCurrentDay() {
        long currTime = System.currentTimeMillis();
        long dateStart = currTime - TWO_HOURS_IN_MILLIS;
        long dateEnd = currTime + ONE_HOUR_IN_MILLIS;

        List<ScheduledAd> scheduleForCurrentDayNew = getIDbApiRead().loadScheduleAd(dateStart, dateEnd);

        // States are carried over and the contents replaced under one lock on the list, which is
        // never replaced itself, so a state set meanwhile on the old schedule is not lost.
        synchronized (announceSchedule) {
            // проставляем актуальное состояние AnnounceState из предыдущей итерации
            scheduleForCurrentDayNew = setActualAnnounceStateForNewSchedules(scheduleForCurrentDayNew);

            // перезаписываем текущий список
            announceSchedule.clear();
            announceSchedule.addAll(scheduleForCurrentDayNew);
        }
    }

    /** установим состояние AnnounceState с прошлой итерации scheduleForCurrentDayNew, если
     * ScheduledAd NEW и OLD совпадают по всем полям, кроме AnnounceState. В промежутке между
     * вызовами updateScheduleForCurrentDay объекты пересоздаются и в них сброшено состояние AnnounceState.
     *
     * @param scheduleForCurrentDayNew свежий список advertSchedules. Его обходит и ставит в них в поле
     *                                 AnnounceState значение из старого списка, если ScheduledAd NEW и OLD
     *                                 совпадают по всем полям, кроме AnnounceState
     * @return тот же список, что получили на входе
     */
    protected List<ScheduledAd> setActualAnnounceStateForNewSchedules(
            List<ScheduledAd> scheduleForCurrentDayNew) {

        synchronized (announceSchedule) {
            if (!CollectionUtilsFm.isEmpty(scheduleForCurrentDayNew) &&
                    !CollectionUtilsFm.isEmpty(announceSchedule)) {

                // для каждого нового ищем в старом расписании соответствующее по всем полям
                // кроме AnnounceState.
                for (ScheduledAd scheduledAd : scheduleForCurrentDayNew) {

                    ScheduledAd scheduledAdWithState =
                            ScheduledAd.findScheduleAdInList(announceSchedule, scheduledAd);

                    if (scheduledAdWithState != null) {
                        // AnnounceState старого переносим в новый
                        scheduledAd.setAnnounceState(scheduledAdWithState.getAnnounceState());
                    }
                }
            }
        }

        return scheduleForCurrentDayNew;
    }

    /** аннонсы из расписания announceSchedule с временем в периоде [from, to] */
    public List<ScheduledAd> getAdsForPeriod(long from, long to) {

        List<ScheduledAd> scheduleResult = new ArrayList<>();

        synchronized (announceSchedule) {
            if (from <= to && from > 0 && to > 0 && !CollectionUtilsFm.isEmpty(announceSchedule)) {
                for (ScheduledAd ad : announceSchedule) {
                    long adTimestamp = ad.getTimestamp();
                    if (adTimestamp > to) {
                        break; // дальше уже вышли из периода
                    }
                    if (adTimestamp >= from && adTimestamp <= to) {
                        scheduleResult.add(ad);
                    }
                }
            }
        }

        return scheduleResult;
    }

    /**
     * Reads straight from the database. It bypasses announceSchedule and the states it keeps.
     */
    public List<ScheduledAd> getAdsForPeriodForSS(long from, long to) {
        List<ScheduledAd> scheduleForPeriod = getIDbApiRead().loadScheduleAd(from, to);
        return scheduleForPeriod;
    }

    protected IDbApiReadQh getIDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    public long getStartTimeToFilterAnnounces() {
        return startTimeToFilterAnnounces;
    }
}
