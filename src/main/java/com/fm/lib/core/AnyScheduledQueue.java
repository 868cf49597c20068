/*
 * Maintains the player's scheduled queue: a time-stamped list of track entries rebuilt from the
 * one playlist scheduled for the current period. reBuildMe snapshots the old entries, clears the
 * list and works out a duration limit capped at one hour and at the schedule range's end.
 * loadPlayerTrackList then walks the playlist's ordered or shuffled track list from a start index
 * chosen by FirstIndexDefiner, filtering candidates with isEnableToAdd and stopping when
 * isNeedToExit says so. The result passes through the checker in addItems, and leading entries
 * already playing or played are dropped. A per-playlist user shuffle override lives in
 * playlistIdFtShuffleModel, whose own monitor guards it; changing it also replaces the
 * FirstIndexDefiner and asks the schedules updater task for a full rebuild.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.PlaylistIdFtShuffle;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.enums.DevEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.JacksonMapper;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Abstract base that gives concrete queues the entry storage, the rebuild walk and the removal
 * helpers; shared services are fetched from the QhModuleInitializer singleton on every call rather
 * than stored.
 */
public abstract class AnyScheduledQueue implements IPrivacyQueue {

    public static final String TAG = AnyScheduledQueue.class.getName();
    /**
     * One hour in seconds; bounds both the time window measured from the rebuild start and the
     * duration limit handed to loadPlayerTrackList.
     */
    private static final int MAX_PLAYER_QUEUE_SCHEDULE_DURATION_SEC = 60 * 60;
    /**
     * Hard cap on the number of entries a single loadPlayerTrackList pass may collect, enforced in
     * isNeedToExit.
     */
    private static final int MAX_PLAYER_QUEUE_COUNT = 40;
    /**
     * The time limit ends a pass only once at least this many entries are collected, so a playlist
     * of long tracks still yields three entries even if they overrun the limit.
     */
    private static final int MIN_COUNT_WHEN_REBUILD_BY_TIME = 3;
    /**
     * Queue entries in play order; QItemsFtTime also carries a change timestamp that getChangeTime
     * and getTracksCountDurationTimestamp expose to callers.
     */
    private QItemsFtTime<AnyScheduleQueueTrack> items = new QItemsFtTime<>();
    private IPlayerQueueChecker checker;
    /**
     * Receives the index after each added track through setLastIndex and supplies the start index
     * for the next pass; it is replaced whenever the shuffle override changes, which discards that
     * state.
     */
    private FirstIndexDefiner firstIndexDefiner;
    /**
     * Holds null or a single user shuffle override tied to one playlist id; the Model object
     * itself is the lock for every read and write of the override.
     */
    private Model<PlaylistIdFtShuffle> playlistIdFtShuffleModel = new Model<>(null);

    public AnyScheduledQueue(IPlayerQueueChecker checker) {
        this.checker = checker;
        this.firstIndexDefiner = new FirstIndexDefiner();
    }

    /**
     * Removes the head entry only when its track ident equals the given track's ident, so a report
     * about any other track leaves the queue untouched.
     */
    @Override
    public void removeFirstPlayerTrack(PlayerTrack track) {
        if (!this.isEmpty() && track != null) {
            synchronized(this.items) {
                // Emptiness is tested before the lock is taken, so the head read here can still
                // see a list emptied in between.
                AnyScheduleQueueTrack ourfirstTrack = this.items.get(0);
                if (ourfirstTrack != null) {
                    PlayerTrack ourFpt = ourfirstTrack.getPlayerTrack();
                    if (ourFpt != null) {
                        String ourIndent = ourFpt.getTrack().ident;
                        String trackIdent = track.getTrack().ident;
                        if( ObjectUtils.nullSafeEquals(ourIndent, trackIdent) ) {
                            this.removeItem(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops every entry whose track ident matches the given track, not just the head; each removal
     * goes through the iterator so the loop keeps walking correctly, and each one restamps the
     * change time.
     */
    @Override
    public void removeAllPlayerTrack(PlayerTrack track) {
        if (!this.isEmpty() && track != null) {

            for (Iterator<AnyScheduleQueueTrack> it = items.iterator(); it.hasNext();) {
                AnyScheduleQueueTrack ourTrack = it.next();

                if (ourTrack != null) {
                    PlayerTrack ourFpt = ourTrack.getPlayerTrack();
                    if (ourFpt != null && ourFpt.track != null) {
                        String ourIndent = ourFpt.track.ident;
                        String trackIdent = track.getTrack().ident;
                        if( ObjectUtils.nullSafeEquals(ourIndent, trackIdent) ) {
                            it.remove();
                            items.setChangeTime(System.currentTimeMillis());
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies removeAllPlayerTrack once per given track, so every matching entry for each ident is
     * removed and the change time is restamped per removed entry.
     */
    public void removeAllPlayerTracks(List<PlayerTrack> tracks) {
        if (!this.isEmpty() && !CollectionUtilsFm.isEmpty(tracks)) {

            for(PlayerTrack track : tracks) {
                this.removeAllPlayerTrack(track);
            }
        }
    }


    //Метод для показа содержимого очереди в SS
    public QItemsFtTime<PlayerTrack> getAllTracksForSS() {
        // Iterates the copy returned by cloneMe and copies its change time onto the result, so the
        // returned list carries the timestamp of the state it was built from; null entries are
        // skipped.
        QItemsFtTime<AnyScheduleQueueTrack> tmpForCloneMe = this.items.cloneMe();
        QItemsFtTime<PlayerTrack> itemsDouble = new QItemsFtTime<>();

        for(AnyScheduleQueueTrack track : tmpForCloneMe) {
            if (track != null) {
                itemsDouble.add(track.getPlayerTrack());
            }
        }
        itemsDouble.setChangeTime(tmpForCloneMe.getChangeTime());

        return itemsDouble;
    }

    public void clear(){
        items.clear();
    }

    public boolean isEmpty() {
        boolean rc  = CollectionUtilsFm.isEmpty(this.items);
        return rc;
    }

    public PlayerTrack getFirst() {
        PlayerTrack result = AnyScheduleQueueTrack.getFirst(this.items);
        return result;
    }

    public int getSize() {
        int rc = this.items.size();
        return rc;
    }

    /**
     * Counts non-null entries whose playlist id differs from the silence playlist id; for example
     * five entries, two from the silence playlist, give 3. Returns 0 for an empty queue.
     */
    public int getSizeWOSilenceTracks() {
        //считаем трэки, не относящиеся к playlist'у тишины
        int rc = 0;
        if (!CollectionUtilsFm.isEmpty(this.items)) {
            for(AnyScheduleQueueTrack track : this.items) {
                if (track != null) {
                    PlayerTrack playerTrack = track.getPlayerTrack();
                    if (!ObjectUtils.nullSafeEquals(AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID.getId(), playerTrack.playlist.getId())) {
                        rc++;
                    }
                }
            }
        }

        return rc;
    }

    //метод, чтобы вернуть удаляемый трэк
    protected PlayerTrack removeItem(int currentIndex) {
        PlayerTrack rc = null;
        AnyScheduleQueueTrack ourTrackForRemove = this.items.get(currentIndex);
        if (ourTrackForRemove != null) {
            rc = ourTrackForRemove.getPlayerTrack();
        }
        this.items.remove(currentIndex);
        return rc;
    }

    public List<PlayerTrack> getAllTracks() {
        List<PlayerTrack> result = AnyScheduleQueueTrack.getAllItemsAsPlayerTracks(this.items);
        return result;
    }

    /**
     * Tags each non-null entry with getQueueId so the combined main queue can tell which queue it
     * came from; an empty queue yields an empty list.
     */
    public List<TotalMainQTrack> getAllTracksForTotalMainQueue() {
        List<TotalMainQTrack> result = new ArrayList<>();

        if (!this.isEmpty()) {
            for(AnyScheduleQueueTrack track : this.items) {
                if (track != null) {

                    TotalMainQTrack ourTotalMainQueueTrack = new TotalMainQTrack(
                            this.getQueueId(), track.getPlayerTrack()
                            );
                    result.add(ourTotalMainQueueTrack);
                }
            }
        }

        return result;
    }


    /**
     * trackIndex here is already the next index returned by getNext, not the one just tried. With
     * ten tracks and start 7 the walk tries 7,8,9,0,…,6; after trying 6 trackIndex becomes 7 and
     * the pass ends after one full cycle. The cycle and count checks run even when the last
     * candidate was rejected, so a playlist whose tracks are all rejected ends with an empty list.
     * A limit of zero or below disables the time check.
     */
    protected boolean isNeedToExit(final int startTrackIndex,
                                   int queueDurationSec, int trackIndex, long limitDurationSec,
                                   ArrayList<AnyScheduleQueueTrack> resultList) {

        //определяем условия выхода из цикла набора трэков
        boolean exit = false;
        if (trackIndex < 0) {
            exit = true; //ошибка
        } else {
            //Достигли лимита по времени и набрали не менее 3х треков
            if( (limitDurationSec > 0) && (queueDurationSec >= limitDurationSec) && (resultList.size() >= MIN_COUNT_WHEN_REBUILD_BY_TIME)) {
                exit = true;
            }

            //если стартовый индекс = 0, то будет один exit, если нет,
            // то другой (когда снова вышли на стартовый индекс: trackIndex - это уже следующий индекс)...
            // Если добавили последнюю песню (циклов = есть)
            if (startTrackIndex == 0) {
                if (trackIndex == 0) {
                    exit = true;
                }
            } else {
                if (trackIndex == startTrackIndex) {
                    exit = true;
                }
            }

            //не более 40 треков
            if (resultList.size() >= MAX_PLAYER_QUEUE_COUNT) {
                exit = true;
            }
        }

        return exit;
    }

    /**
     * Each of these accessors resolves the service from the QhModuleInitializer singleton at call
     * time, so they reflect whatever instance it currently holds.
     */
    protected IAppLogger getAppLogger() {
        return QhModuleInitializer.getInstance().getAppLogger();
    }

    protected IFileCache getFileCache() {
        return QhModuleInitializer.getInstance().getiFileCache();
    }


    protected IDbApiReadQh getDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }

    protected IAppManager getAppManager() {
        return QhModuleInitializer.getInstance().getAppManager();
    }



    protected IRuntimeCache getIRuntimeCache() {
        return QhModuleInitializer.getInstance().getRuntimeCache();
    }

    /**
     * Compares the candidate's ident with the ident of the track inside the main-queue wrapper;
     * returns false when either argument or any nested player track or track is null.
     */
    protected boolean isTrackEqualsToTotalMainQTrack(PlaylistBaseTrack track, TotalMainQTrack mainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();
        boolean rc = false;
        if (track != null && mainQTrack != null) {
            String trackIdent = track.getTrackIdent();
            if (mainQTrack != null && mainQTrack.getPlayerTrack() != null && mainQTrack.getPlayerTrack().getTrack() != null) {
                String mainQueueCurrIdent = mainQTrack.getPlayerTrack().getTrack().getTrackIdent();
                if (ObjectUtils.nullSafeEquals(trackIdent, mainQueueCurrIdent)) {
                    rc = true;
                }
            }
        }
        return rc;
    }

    /**
     * Clones the custom player's current and last played tracks and the first track of the recover
     * queue, then returns true when the candidate's ident matches any of the three; returns false
     * when there is no custom player.
     */
    protected boolean isTracksEqualsToCurrOrPrevOrRecoverTrack(PlaylistBaseTrack track) throws Throwable {
        ThreadType.checkNoVisualThread();
        boolean rc = false;
        ICustomPlayerQh customPlayer = this.getCustomPlayer();
        if (customPlayer != null) {


            TotalMainQTrack mainQueueCurrentTrack = TotalMainQTrack.clone(customPlayer.getCurrentTrack());
            TotalMainQTrack previousTrack = TotalMainQTrack.clone(customPlayer.getLastPlayedTrack());
            TotalMainQTrack oneRecoverTrack = TotalMainQTrack.clone(this.getFirstTrackOfOneRecoverQueueMain());

            //Находим currTrack
            boolean needToDeleteCurru = this.isTrackEqualsToTotalMainQTrack(track, mainQueueCurrentTrack);

            //Находим previousTrack
            boolean needToDeletePrev = this.isTrackEqualsToTotalMainQTrack(track, previousTrack);

            //Находим oneRecoverTrack
            boolean needToDeleteRec = this.isTrackEqualsToTotalMainQTrack(track, oneRecoverTrack);

            if(needToDeleteCurru || needToDeletePrev || needToDeleteRec) {
                rc = true;
            }

        }
        return rc;
    }

    /**
     * Returns null when either the initializer or its updater task is absent, so callers must test
     * the result before posting events.
     */
    protected IAllSchedulesUpdaterTask getAllSchedulesUpdaterTask() {
        IAllSchedulesUpdaterTask rc = null;

        if (this.getQhModuleInitializer() != null && this.getQhModuleInitializer().getAllSchedulesUpdaterTask() != null) {
            rc = this.getQhModuleInitializer().getAllSchedulesUpdaterTask();
        }

        return  rc;
    }

    protected MainScheduleDirector getMainScheduleDirector() {
        MainScheduleDirector rc = null;
        IAllSchedulesUpdaterTask allSchedulesUpdaterTask  = this.getAllSchedulesUpdaterTask();
        if (allSchedulesUpdaterTask != null) {
            rc = allSchedulesUpdaterTask.getMainScheduleDirector();
        }
        return rc;
    }

    /**
     * Asks the director for the current minute's range with offset 0 and returns the first
     * scheduled playlist; null when there is no director or nothing is scheduled for that minute.
     */
    protected AnyPlaylist getSchedulePlaylistForCurrentMinute() throws Throwable {
        ThreadType.checkNoVisualThread();

        AnyPlaylist rc = null;
        MainScheduleDirector mainScheduleDirector = this.getMainScheduleDirector();

        if (mainScheduleDirector != null) {
            long nowMs = new Date().getTime();
            Calendar currCalendar = mainScheduleDirector.determineStartEndTimeOfCurrMinute(nowMs, 0);
            List<SchedulePlaylistRange> scheduledPlaylistsForPeriod = mainScheduleDirector.getSchedulePlaylistRangesFor1Minute(currCalendar);

            if (!CollectionUtilsFm.isEmpty(scheduledPlaylistsForPeriod)) {
                rc = scheduledPlaylistsForPeriod.get(0).playlist;
            }
        }

        return rc;
    }

    /**
     * A true argument stores an override only when a playlist is scheduled for the current minute;
     * false, or no scheduled playlist, stores null. The start-index state is reset inside the
     * lock, and the rebuild event is posted after the lock is released.
     */
    public void setShuffleByUserForCurrMinute(boolean needToShuffleByUserStrongly) throws Throwable   {
        ThreadType.checkNoVisualThread();

        //Тут принудительно устанавливаем значение ShuffleByUserStrongly для текущего playList.
        //При этом, если мы False, то полностью стираем данные!
        synchronized (this.playlistIdFtShuffleModel) {
            PlaylistIdFtShuffle playlistIdFtShuffle = null;

            if (needToShuffleByUserStrongly) {
                AnyPlaylist currPlExt = this.getSchedulePlaylistForCurrentMinute();
                if (currPlExt != null) {
                    playlistIdFtShuffle = new PlaylistIdFtShuffle();
                    playlistIdFtShuffle.setPlaylistId(currPlExt.id);
                    playlistIdFtShuffle.setShuffle(true);  //ВНИМАНИЕ ТОЛЬКО TRUE!!!!
                }
            }

            this.playlistIdFtShuffleModel.setObject(playlistIdFtShuffle);

            this.firstIndexDefiner = new FirstIndexDefiner();

        }  //end sync

        //И еще дополнительно генерируем событие для updatera и позволяем ему полностью обновить всю очередь.
        IAllSchedulesUpdaterTask scheduleUpdaterTask = this.getAllSchedulesUpdaterTask();
        if (scheduleUpdaterTask != null) {
            scheduleUpdaterTask.addEvent(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN);
        }

    }

    /**
     * COMPLEX playlists report true whatever the override says; for other playlists only an
     * override stored for the same playlist id counts, otherwise false.
     */
    public boolean isNeedToShuflleByUserForCurrMinute() throws Throwable {
        ThreadType.checkNoVisualThread();
        AnyPlaylist currPlExt = this.getSchedulePlaylistForCurrentMinute();
        boolean rc = false;


        if (currPlExt != null) {
            if (currPlExt.getPlaylistType() == PlaylistTypeEnum.COMPLEX) {
                //если complex, то тут всегда shuffle
                rc = true;
            } else {
                synchronized (this.playlistIdFtShuffleModel) {
                    PlaylistIdFtShuffle playlistIdFtShuffle = this.playlistIdFtShuffleModel.getObject();
                    if (playlistIdFtShuffle != null) {
                        if (ObjectUtils.nullSafeEquals(currPlExt.id, playlistIdFtShuffle.getPlaylistId())) {
                            rc = playlistIdFtShuffle.isShuffle();
                        }
                    }
                }
            }
        }

        return rc;
    }


    /**
     * Returns false when no playlist is scheduled for the current minute.
     */
    public boolean isCurrPlaylistComplexForCurrMinute() throws Throwable {
        ThreadType.checkNoVisualThread();
        AnyPlaylist currPlExt = this.getSchedulePlaylistForCurrentMinute();
        boolean rc = false;

        if (currPlExt != null) {
            rc = (currPlExt.getPlaylistType() == PlaylistTypeEnum.COMPLEX);
        }

        return rc;
    }

    /**
     * Reads the override for the given playlist; an override stored for a different playlist is
     * discarded here, so the user's choice lapses once the schedule moves on to another playlist.
     * A null playlist throws.
     */
    protected boolean getNeedToShuffleByUserStrongly(AnyPlaylist playlist) throws Throwable {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(playlist);
        boolean rc = false;

        synchronized (this.playlistIdFtShuffleModel) {
            PlaylistIdFtShuffle playlistIdFtShuffle =  this.playlistIdFtShuffleModel.getObject();
            if (playlistIdFtShuffle != null) {
                if (ObjectUtils.nullSafeEquals(playlist.id, playlistIdFtShuffle.getPlaylistId())) {
                    rc = playlistIdFtShuffle.isShuffle();
                } else {
                    this.playlistIdFtShuffleModel.setObject(null);
                }
            }
        }

        return rc;
    }


    /**
     * Returns an empty list for a null playlist, the silence playlist or a zero audio duration
     * (the last case is logged). Shuffling is used when the runtime cache or the user override
     * asks for it, and the matching track list is loaded into the playlist object before being
     * read.
     */
    protected List<AnyScheduleQueueTrack> loadPlayerTrackList(
            List<AnyScheduleQueueTrack> oldItemsCopy,
            AnyPlaylist playlist,  Date initialTime, long limitDurastionPlaylistSec
    ) throws Throwable {

        ThreadType.checkNoVisualThread();
        //Внимание, если ошибка, то не бросаем исключение, а пишем в лог и выходим
        ArrayList<AnyScheduleQueueTrack> resultList = new ArrayList<>();

        if (playlist != null) {

            if (AbstractPlaylistTypeStrEnum.isSilencePlayList(playlist)) {
                //случай с пэйлистом тишины обрабатываем в другом месте;
            } else {
                //проверяем, пустой ли playlist
                long duration = playlist.durationAudio;
                if (duration == 0) {
                    String message = String.format("OOPS!! loadPlayerTrackList(): playlist [%s] total duration = 0, nothing to play...",
                            playlist.getName());
                    this.getAppLogger().logError(TAG, message, null);

                } else {
                    DateTime currLocalDateTime = DateTime.now();
                    //2 условия
                    boolean needToShufleByDefault = this.getIRuntimeCache().isNeedToShuffleByPlaylistAsSafe(playlist, currLocalDateTime);

                    boolean needToShufleByUserStrongly = this.getNeedToShuffleByUserStrongly(playlist);

                    TrackList fullTrackListForPlaylist = null;
                    boolean needToShufle = false;

                    if (needToShufleByDefault || needToShufleByUserStrongly) {
                        needToShufle = true;
                    }

                    if (needToShufle) {
                        getDbApiRead().loadPlaylistTracksShuffleAsSafe(playlist);
                        fullTrackListForPlaylist = playlist.getShuffledTracks().getTrackList();
                    } else {
                        getDbApiRead().loadPlaylistTracksAsSafe(playlist);
                        fullTrackListForPlaylist = playlist.getTracks().getTrackList();
                    }

                    if  ( !CollectionUtilsFm.isEmpty(fullTrackListForPlaylist) ) {
                            // The start index is derived from the previous queue contents, the
                            // playlist and the rebuild time, letting a rebuild resume the playlist
                            // instead of restarting it.
                            int startTrackIndex = this.firstIndexDefiner.getStartIndexByPlaylist(
                                    oldItemsCopy, playlist,
                                    fullTrackListForPlaylist,
                                    initialTime  );

                            int queueDurationSec = 0;
                            int trackIndex = startTrackIndex;

                            //организовываем бесконечный цикл, в котором выходим при каких-то условиях
                            boolean exit = false;
                            while (!exit) {

                                // The entry is built for the current index before the index
                                // advances, so after getNext trackIndex names the next candidate;
                                // that next index is what setLastIndex records and what
                                // isNeedToExit compares against the start.
                                AnyScheduleQueueTrack newQueueTrack = AnyScheduleQueueTrack.createInstance(fullTrackListForPlaylist, trackIndex,
                                        playlist, needToShufle);

                                trackIndex =  fullTrackListForPlaylist.getNext(trackIndex);

                                boolean enableToAdd = this.isEnableToAdd(resultList, newQueueTrack);

                                if (enableToAdd) {
                                    resultList.add(newQueueTrack);
                                    // Only added entries count toward the duration, so rejected
                                    // candidates never use up the time limit.
                                    queueDurationSec += newQueueTrack.getPlayerTrack().getDurationSec();
                                    this.firstIndexDefiner.setLastIndex(playlist.id, trackIndex);
                                }

                                exit = isNeedToExit(startTrackIndex, queueDurationSec, trackIndex, limitDurastionPlaylistSec, resultList);

                            }

                        }

                }
            }
        }

        return resultList;
    }

    /**
     * Accepts a candidate only if it is not a silence track, the checker reports it available, its
     * playlist index is not already in the list, its ident differs from the last entry's, and its
     * track is loaded. Example: with [A at index 3], A at index 5 is refused as a back-to-back
     * repeat, and any entry for index 3 is refused as already present.
     */
    protected boolean isEnableToAdd(List<AnyScheduleQueueTrack> resultList, AnyScheduleQueueTrack newQueueTrack) {
        boolean enableToAdd = false;

        PlayerTrack newPTrack = newQueueTrack.getPlayerTrack();

        //проверяем, не является ли данный трэк трэком тишины
        if (!AbstractPlaylistTypeStrEnum.isSilenceTrack(newPTrack.track) ) {
            //проверяем с помощью внешнего check'ера
            boolean trackAvailable = this.checker.isTrackAvailable(newPTrack);
            if (trackAvailable) {

                boolean presentIndexInPlaylistAtCollection = AnyScheduleQueueTrack
                        .isContainsIndexInPlaylistAtCollection(resultList, newQueueTrack);

                if (!presentIndexInPlaylistAtCollection) {
                    //Сравниваем с идентификатором последнего трека коллекции, чтобы избежать повторяющихся подряд
                    boolean trackIdentEqualsToLastTrackIdentOfCollection = AnyScheduleQueueTrack.
                            isTrackIdentEqualsToLastTrackIdentOfCollection(resultList, newQueueTrack);
                    
                    if(!trackIdentEqualsToLastTrackIdentOfCollection){
                        //добавляем только загруженный трэк
                        if (newPTrack.track.loaded) {
                            enableToAdd = true;
                        }
                    }
                }
            }

        }

        return enableToAdd;
    }

    /**
     * When a checker exists it may filter or replace the list before it is appended; with no
     * checker the entries are appended as given. The change time is set later by reBuildMe.
     */
    protected void addItems(List<AnyScheduleQueueTrack> listSrc) {

        if (checker != null) {
            listSrc = checker.checkAnyScheduleQueueTracks(listSrc);
        }

        this.items.addAll(listSrc);
    }



    /**
     * Snapshot of entry count, total duration in seconds and the last change time, computed from
     * the live list at call time.
     */
    public TracksCountDurationTimestamp getTracksCountDurationTimestamp() {

        TracksCountDurationTimestamp result = new TracksCountDurationTimestamp();
        result.setTracksCount(this.items.size());

        List<PlayerTrack> resultList = AnyScheduleQueueTrack.getAllItemsAsPlayerTracks(this.items);
        result.setTracksDuration(QItemsFtTime.getTotalDurationByListSec(resultList));
        result.setChangeTimestamp(this.items.getChangeTime());

        return result;

    }


    /**
     * Returns the first entry whose track ident equals trackId, or null for an empty id or no
     * match.
     */
    public PlayerTrack findTrack(String trackId) {

        PlayerTrack rc = null;

        if (!StringUtils.isEmpty(trackId)) {
            List<PlayerTrack> allTrack = AnyScheduleQueueTrack.getAllItemsAsPlayerTracks(this.items);

            for (PlayerTrack playerTrack : allTrack) {
                if (playerTrack.track.getTrackIdent().equals(trackId)) {
                    rc = playerTrack;
                    break;
                }
            }
        }

        return rc;
    }

    /**
     * Sums the duration in seconds of the entries' player tracks; an empty or null list gives 0.
     */
    protected int calcListQuration(List<AnyScheduleQueueTrack> trackListForPlaylist) {
        int listDuration = 0;
        if (!CollectionUtilsFm.isEmpty(trackListForPlaylist)) {
            List<PlayerTrack> resultList = AnyScheduleQueueTrack.getAllItemsAsPlayerTracks(trackListForPlaylist);

            for (PlayerTrack track : resultList) {
                listDuration += track.getDurationSec();
            }
        }
        return listDuration;
    }

    @Override
    public long getChangeTime(){
        return items.getChangeTime();
    }

    /**
     * Reads the head of the recover queue through the initializer's queues container; used as the
     * third comparison track when pruning the head.
     */
    protected TotalMainQTrack getFirstTrackOfOneRecoverQueueMain(){

        QhModuleInitializer qhModuleInitializer = this.getQhModuleInitializer();

        return qhModuleInitializer.getIQueuesContainer().getFirstTrackOfOneRecoverQueueMain();
    }

    protected ICustomPlayerQh getCustomPlayer(){
        return getQhModuleInitializer().getCustomPlayer();
    }

    protected QhModuleInitializer getQhModuleInitializer() {
        return QhModuleInitializer.getInstance();
    }

    /**
     * Pops head entries while each matches the current, last played or recover track, stopping at
     * the first non-match and never removing the last remaining entry. Example: [A,B,C] with A
     * current and B last played removes A, then B, and keeps C because only one entry is left.
     */
    protected void deleteFirstTrackIfHePlayedAtCustomPlayer(boolean deleteFirstTrackIfPlayed) throws Throwable {
        ThreadType.checkNoVisualThread();
        //удаляем первый трэк, если он еще играется/играл
        if (deleteFirstTrackIfPlayed) {

            boolean exit = false;
            //удаление первого трека из scheduled очереди, если: Текущий трэк, назначенный текущему моменту,
            // является первым трэком в scheduled очереди. Если это так-  удаляем первый трэк из scheduled очереди.
            while(!exit) {
                if (items.size() <= 1) {
                    exit = true;
                } else {
                    AnyScheduleQueueTrack firstTrackWrapper = items.get(0);
                    PlayerTrack firstTrack = firstTrackWrapper.getPlayerTrack();
                    PlaylistBaseTrack playlistBaseTrack = firstTrack.getTrack();
                    boolean needDeleteFirstTrackFromScheduledQueue =
                            this.isTracksEqualsToCurrOrPrevOrRecoverTrack(playlistBaseTrack);

                    if (needDeleteFirstTrackFromScheduledQueue) {
                        items.remove(0);
                    } else {
                        exit = true;
                    }
                }

            }
        }
    }


    /**
     * Clears the queue, loads the first range's playlist in ordered mode and reads a JSON file at
     * a fixed path whose "data" key holds a list of idents. Tracks whose ident is in that list are
     * collected in playlist order and the collected list is appended ten times. If the file does
     * not exist, the queue stays empty and no change time is stamped after the clear.
     */
    public void reBuildMeForTest(final List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime,
                                 Calendar startTimeParam,
                                 boolean deleteFirstTrackIfPlayed) throws Throwable
    {
        ThreadType.checkNoVisualThread();
        // The logged message starts with the DevEnum marker name, so every call of this method is
        // flagged in the error log.
        String message = DevEnum.NEED_TO_REMOVE_BEFORE_COMMIT.getName();
        message += "\n reBuildMeForTest() in action!";
        this.getAppLogger().logError(TAG, message, null);

        items.clear();

        if(!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTime)){

            SchedulePlaylistRange ourRange = scheduledPlaylistsSortedByTime.get(0);
            AnyPlaylist ourPlaylist = ourRange.playlist;

            ourPlaylist = this.getDbApiRead().loadPlaylistTracksAsSafe(ourPlaylist);

            TrackList ourTracks = ourPlaylist.getTracks().getTrackList();

            if (!CollectionUtilsFm.isEmpty(ourTracks)) {

                List<String> identsToAdd = new ArrayList<>();

                String fileNameFull = "c:\\Tmp\\004\\fileFtVideoIdents.json";

                File file = new File(fileNameFull);
                boolean exists = file.exists();

                if (exists) {

                    ObjectMapper mapper = JacksonMapper.createJacksonMapper();
                    LinkedHashMap<String, Object> map =
                            mapper.readValue(file, LinkedHashMap.class);

                    ArrayList<String> allData = (ArrayList<String> ) map.get("data");

                    identsToAdd.addAll(allData);

                    List<AnyScheduleQueueTrack> uniqueList = new ArrayList<AnyScheduleQueueTrack>();

                    for (int i = 0; i < ourTracks.size(); i++) {
                        PlaylistBaseTrack item = ourTracks.get(i);
                        String ident = item.ident;
                        boolean haveIdent = identsToAdd.contains(ident);

                        if (haveIdent){

                            AnyScheduleQueueTrack newQueueTrack = AnyScheduleQueueTrack.createInstance(ourTracks, i,
                                    ourPlaylist, false);

                            uniqueList.add(newQueueTrack);
                        }

                    }

                    for (int c = 0; c < 10; c++) {
                        items.addAll(uniqueList);
                    }

                    items.setChangeTime(System.currentTimeMillis());
                }
            }

        }
    }

    /**
     * Takes at most one schedule range; more than one is logged as an error and none leaves the
     * queue empty. For a single range it loads up to the time limit, appends the entries, prunes
     * already-played head entries when asked, and stamps the change time.
     */
    public void reBuildMe(final List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime,
                          Calendar startTimeParam,
                          boolean deleteFirstTrackIfPlayed) throws Throwable {

        ThreadType.checkNoVisualThread();
        
        // Snapshot of the entries before clearing, passed to FirstIndexDefiner so the new pass can
        // pick its start index from what was queued before.
        List<AnyScheduleQueueTrack> oldItemsCopy = new ArrayList<>();
        oldItemsCopy.addAll(this.items);

        // Cleared first, which stamps the change time. On the size > 1 branch, the empty branch and
        // the early return, the queue stays empty with that time.
        this.items.clear();

        // Copies the caller's Calendar so the arithmetic below never changes startTimeParam.
        Calendar startTime = Calendar.getInstance();
        startTime.setTimeInMillis(startTimeParam.getTimeInMillis());

        int addedDuration = 0;
        Calendar addedTime = Calendar.getInstance();
        addedTime.setTimeInMillis(startTime.getTimeInMillis());

        if (scheduledPlaylistsSortedByTime.size() > 1) {
            String message = "ERROR: Something went wrong - reBuildMe method got playlist array with scheduledPlaylistsSortedByTime.size > 1 elements."
                    + " Playlist size: [%s]";
            message = String.format(message, scheduledPlaylistsSortedByTime.size());

            this.getAppLogger().logError(TAG, message, null);
        } else if (scheduledPlaylistsSortedByTime.size() == 0) {
            //нет расписания, ничего не делаем
        } else {
            SchedulePlaylistRange schedulePlaylistRange = scheduledPlaylistsSortedByTime.get(0);
            AnyPlaylist playlist = schedulePlaylistRange.playlist;

            Calendar endTime = Calendar.getInstance();
            // End of the one-hour window from the start; for a 10:00:00 start this is 11:00:00.
            endTime.setTimeInMillis(startTime.getTimeInMillis() + (1000 * MAX_PLAYER_QUEUE_SCHEDULE_DURATION_SEC));

            //тут мы проверяем пересечение с расписанием, если внутри расписания была пауза и
            // расписание прервалось - мы должны закончит очередь в очереди, а не дальше.
            Date timeTo = (schedulePlaylistRange.end.before(endTime.getTime())) ? schedulePlaylistRange.end :  endTime.getTime();
            long limitDurationSec = (timeTo.getTime() - addedTime.getTimeInMillis()) / 1000;

            // addedDuration is still 0 here, so this caps the limit at the full hour.
            if (limitDurationSec > MAX_PLAYER_QUEUE_SCHEDULE_DURATION_SEC - addedDuration) {
                limitDurationSec = MAX_PLAYER_QUEUE_SCHEDULE_DURATION_SEC - addedDuration;
            }

            // A range that has already ended gives a limit of zero or below, and the method
            // returns with the queue empty and no pruning.
            if (limitDurationSec <=  0) {
                return;
            }

            List<AnyScheduleQueueTrack> trackListForPlaylist = loadPlayerTrackList(oldItemsCopy, playlist,
                    addedTime.getTime(), limitDurationSec);
            
            if (CollectionUtilsFm.isEmpty(trackListForPlaylist)) {
                String message = "not exists allowed tracks, schedule block playlist [%s]";
                message = String.format(message, playlist.getName());
                // An empty result is only printed to standard output, and the pruning and
                // change-time stamp below still run.
                System.out.println(message);
            } else {
                int listDuration = this.calcListQuration(trackListForPlaylist);

                this.addItems(trackListForPlaylist);
                addedDuration += listDuration;
                addedTime.add(Calendar.SECOND, listDuration);
            }

            //удаляем первый трэк, если он еще играется/играл
            this.deleteFirstTrackIfHePlayedAtCustomPlayer(deleteFirstTrackIfPlayed);

            //После удаления трэков Обновляем время
            this.items.setChangeTime(System.currentTimeMillis());
        }
    }
}
