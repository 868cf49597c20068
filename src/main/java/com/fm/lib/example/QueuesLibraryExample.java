package com.fm.lib.example;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.CustomPlayerAction;
import com.fm.core.IdealQueueTrack;
import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackCache;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.ICacheConverter;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.core.interfaces.IMyTranslRepainterTask;
import com.fm.core.interfaces.IPlayerQueueChecker;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.AdvertsQueueCommon;
import com.fm.lib.core.BackScheduleDirector;
import com.fm.lib.core.IdealQueueMaker;
import com.fm.lib.core.MainScheduleDirector;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.core.TracksMoverForNetCli;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.IConfigQh;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IQueuesContainer;
import com.fm.lib.core.interfaces.IQueuesContainerBackVideoQh;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.lib.tasks.CustomPlayerOperationsThread;
import com.fm.lib.tasks.TotalMainQueueRebuilderTask;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.DateFormatter;
import com.fm.libcore4all.utils.JacksonMapper;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * Runs the library once as its caller would: CallerPart and the classes below it stand in for the
 * player program, holding its data in memory, and main runs each job of the library and prints
 * what came back.
 */
public class QueuesLibraryExample {

    /**
     * Each id is the only block target of its week schedule; InMemoryDb.playerTrack also ties
     * every user track to the music id.
     */
    public static final String MUSIC_PLAYLIST_ID = "pl-music";
    public static final String VIDEO_PLAYLIST_ID = "pl-video";

    /**
     * Each step reads what the earlier ones left in the shared container, so changing their order
     * changes what is printed. Every wait polls with a timeout, and its result is ignored.
     */
    public static void main(String[] args) throws Throwable {
        CallerPart caller = CallerPart.createAndInit();
        QueuesContainer container = caller.queuesContainer;

        // Both directors fill their containers from the week schedules before anything reads the
        // queues; the schedules cover the current time of day on every weekday.
        caller.updater.updateSchedules();
        print("Scheduled queue of the current minute", container.getScheduledQueueTracks());

        // The total queue is rebuilt by hand here, because the rebuilder thread is not started
        // until startWorkers.
        container.reBuildTotalMainQueue();
        printTotal("Total main queue", container.cloneTotalMainQueue().getAllTracks());

        PlaylistBaseTrack userTrack = caller.db.tracks.get("m5");
        // m5 is a cached music track, and the lookup on the next line finds it again by the same
        // ident.
        container.setUserTracksAsSafe(List.of(caller.db.playerTrack(userTrack)), null);
        System.out.println("User tracks set: " + container.getUserQueueSize()
                + ", found: " + container.findTrackInUserFtScheduleQueues("m5").getTrack().name);

        // main never queues an order itself, so get(0) needs the order queue to be non-empty at
        // this point. Order 1 is read back from the map that audioOrderUpdate writes to, and its
        // first log row must exist.
        List<TotalMainQTrack> orders = container.cloneOrderQueue();
        AudioOrder order = caller.db.orders.get(1L);
        System.out.println("Audio order queued: " + orders.get(0).getPlayerTrack().getTrack().name
                + ", log row: " + order.getOrderLog().getOrderLogMakeOrderQueue().getRows().get(0));

        // The adverts fall due at adsDueMs, two seconds after fillData, so a 5000 ms wait is
        // enough. The second rebuild follows the wait, and only tracks with source ADVERTS are
        // printed.
        caller.waitFor(() -> System.currentTimeMillis() > caller.adsDueMs, 5000);
        container.reBuildTotalMainQueue();
        printTotal("Adverts due now", container.cloneTotalMainQueue().getAllTracks().stream()
                .filter(track -> track.getPlayerTrack().playerTrackSource == PlayerTrackSource.ADVERTS).collect(Collectors.toList()));

        // startWorkers holds the player thread back until the rebuilder has sent a repaint. The
        // next wait ends once the player holds a user or scheduled track, and gives up after 15 s.
        // printPlayer then needs a current track.
        caller.startWorkers();
        caller.waitFor(() -> TotalMainQTrack.isUserOrScheduledQueue(caller.player.getCurrentTrack()), 15000);
        printPlayer(caller, "Playing before PLAY_NEXT");
        // Each call returns once RecordingPlayer records one more switch, or after 5 s, so the
        // print after it shows the track switched to.
        caller.playAndWait(CustomPlayerActionType.PLAY_NEXT);
        printPlayer(caller, "After PLAY_NEXT");
        caller.playAndWait(CustomPlayerActionType.PLAY_PREV);
        printPlayer(caller, "After PLAY_PREV");

        // SchedulesUpdater.addEvent only runs the main director, so the background director is
        // updated here directly and its total queue is rebuilt by hand.
        caller.backDirector.updatePlayerQueue(caller.updater);
        caller.queuesContainerBackVideo.reBuildTotalMainQueueBackVideo();
        printTotal("Background video total queue", caller.queuesContainerBackVideo.cloneTotalMainQueueBackVideo().getAllTracks());

        // The span asked for is 2 * 60 * 60 = 7200 seconds from now, and the last argument is
        // passed as given. Math.min keeps subList inside the list when fewer than five tracks come
        // back.
        List<IdealQueueTrack> ideal = new IdealQueueMaker().makeQueue(caller.logger, caller.mainDirector, caller.db,
                caller.runtimeCache, Calendar.getInstance(), 2 * 60 * 60, 100);
        System.out.println("Ideal queue for the next two hours: " + ideal.size() + " tracks");
        for (IdealQueueTrack track : ideal.subList(0, Math.min(5, ideal.size()))) {
            System.out.println("  " + track.getGlobalId() + " " + track.getStart() + " " + track.getTrack().name);
        }

        // indexed numbers the cloned tracks 0, 1, 2 and so on, as a shown list would.
        // findFirst().get() throws NoSuchElementException if the queue holds no user or scheduled
        // track. The mover gets the whole indexed list wrapped in a Model, and the user queue is
        // printed after the move.
        List<TotalMainQTrack> shown = caller.indexed(container.cloneTotalMainQueue().getAllTracks());
        TotalMainQTrack firstUserOrScheduled = shown.stream().filter(TotalMainQTrack::isUserOrScheduledQueue).findFirst().get();
        TracksMoverForNetCli.getInstance().getObject().moveDownOneTrackPane(new Model<>(shown), firstUserOrScheduled);
        print("User queue after moving " + firstUserOrScheduled.getPlayerTrack().getTrack().name + " down",
                container.getUserQueueTracks());

        // Resets the player worker first, then the rebuilder.
        caller.stopWorkers();
        System.out.println("Done.");
    }

    /**
     * One line per track: ident, name and duration in seconds.
     */
    private static void print(String title, List<PlayerTrack> tracks) {
        System.out.println(title + ":");
        for (PlayerTrack track : tracks) {
            System.out.println("  " + track.getTrack().ident + " " + track.getTrack().name + " " + track.getDurationSec() + " s");
        }
    }

    /**
     * One line per track: queue id, ident and duration in seconds.
     */
    private static void printTotal(String title, List<TotalMainQTrack> tracks) {
        System.out.println(title + ":");
        for (TotalMainQTrack track : tracks) {
            System.out.println("  " + track.getQueueId() + " " + track.getPlayerTrack().getTrack().ident
                    + " " + track.getPlayerTrack().getDurationSec() + " s");
        }
    }

    /**
     * There is no null check on the current track, so this is only called once the player has
     * switched to a track. The history shown is the container's total previous queue.
     */
    private static void printPlayer(CallerPart caller, String title) {
        TotalMainQTrack current = caller.player.getCurrentTrack();
        System.out.println(title + ": player has " + current.getQueueId() + " " + current.getPlayerTrack().getTrack().name);
        printTotal("  history", caller.queuesContainer.cloneTotalPrevQueue().getAllTracks());
    }

    /**
     * Stands in for the player program: makes its collaborators in memory, hands them to
     * QhModuleInitializer.init, creates both containers and both directors.
     */
    public static class CallerPart {
        public final StdoutLogger logger = new StdoutLogger();
        public final InMemoryAppManager appManager = new InMemoryAppManager();
        /**
         * One object serves as both the read and the write database API, and runtimeCache reads
         * its playlists.
         */
        public final InMemoryDb db = new InMemoryDb();
        public final InMemoryFileCache fileCache = new InMemoryFileCache();
        public final RecordingPlayer player = new RecordingPlayer();
        public final RecordingVideoPlayer videoPlayer = new RecordingVideoPlayer();
        public final InMemoryRuntimeCache runtimeCache = new InMemoryRuntimeCache(db);
        public final SchedulesUpdater updater = new SchedulesUpdater();
        public final InMemoryConfig config = new InMemoryConfig();
        public final RecordingRepaintTask repaintTask = new RecordingRepaintTask();
        public final InMemoryCacheConverter cacheConverter = new InMemoryCacheConverter();
        /**
         * One empty anonymous ILocalization is given to init and to both directors.
         */
        public final ILocalization localization = new ILocalization() {
        };
        public final IAppWrapper appWrapper = new PlainAppWrapper();
        /**
         * The holders start empty. init gets lambdas over them before the containers exist, and
         * createQueues fills them afterwards.
         */
        public final Model<QueuesContainer> queuesContainerHolder = new Model<>(null);
        public final Model<QueuesContainerBackVideo> queuesContainerBackVideoHolder = new Model<>(null);
        /**
         * Set by createQueues; null until then.
         */
        public QueuesContainer queuesContainer;
        public QueuesContainerBackVideo queuesContainerBackVideo;
        public MainScheduleDirector mainDirector;
        public BackScheduleDirector backDirector;
        /**
         * When the example's adverts fall due: two seconds after the caller part was made.
         */
        public long adsDueMs;

        /**
         * fillData, then init with still-empty holders, then createQueues to make the containers
         * and fill the holders. Directors are made last, because each needs its container.
         */
        public static CallerPart createAndInit() throws Throwable {
            CallerPart caller = new CallerPart();
            caller.fillData();
            caller.initModule();
            caller.createQueues();
            return caller;
        }

        public void initModule() {
            AdvertsQueueCommon.reset();
            // Method references read the holder on every call, so they return null until
            // createQueues sets the containers.
            IQueuesContainer containerHolder = queuesContainerHolder::getObject;
            IQueuesContainerBackVideoQh backHolder = queuesContainerBackVideoHolder::getObject;
            // db is passed twice, once as the read API and once as the write API.
            QhModuleInitializer.getInstance().init(logger, appManager, db, db, fileCache, player, videoPlayer,
                    runtimeCache, updater, localization, containerHolder, backHolder, appWrapper, config,
                    repaintTask, cacheConverter);
        }

        public void createQueues() throws Throwable {
            // One checker serves both containers, and it always filters against the main
            // container's user queue.
            IPlayerQueueChecker checker = new CachedTracksChecker(fileCache, queuesContainerHolder);
            queuesContainer = new QueuesContainer(logger, checker);
            queuesContainerBackVideo = new QueuesContainerBackVideo(logger, checker);
            // Holders are filled right after the containers are made, before the directors that
            // use them.
            queuesContainerHolder.setObject(queuesContainer);
            queuesContainerBackVideoHolder.setObject(queuesContainerBackVideo);
            mainDirector = new MainScheduleDirector(localization, AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID, queuesContainer);
            backDirector = new BackScheduleDirector(localization, AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID, queuesContainerBackVideo);
            // updateSchedules and addEvent dereference these fields, so both must be set before
            // either is called, or a NullPointerException follows.
            updater.mainScheduleDirector = mainDirector;
            updater.backScheduleDirector = backDirector;
        }

        /**
         * Six music tracks (m4 not cached), three videos, a scheduled playlist block around now on
         * every day, two audio orders of short tracks (the second one not cached), and three adverts
         * due soon.
         */
        private void fillData() {
            // Durations in seconds of m0 to m5. addTrack recomputes the playlist duration on each
            // add, ending at 200 + 240 + 180 + 260 + 220 + 210 = 1310 s.
            long[] durations = {200, 240, 180, 260, 220, 210};
            for (int i = 0; i < durations.length; i++) {
                db.addTrack(MUSIC_PLAYLIST_ID, new PlaylistBaseTrack("m" + i, "Song " + i, durations[i], true, false));
            }
            for (int i = 0; i < 3; i++) {
                // Three 120 s videos, so the video playlist lasts 360 s.
                db.addTrack(VIDEO_PLAYLIST_ID, new PlaylistBaseTrack("v" + i, "Video " + i, 120, true, true));
            }
            // m4 and o2 are left out, so they are the only example tracks that CachedTracksChecker
            // reports as unavailable.
            fileCache.cached.addAll(List.of("o1", "m0", "m1", "m2", "m3", "m5", "v0", "v1", "v2", "ad-break", "ad-end", "ad-mute"));
            // weekWithBlock treats this value as seconds into the day, clamped between 0 and 24 *
            // 3600.
            int nowSec = (int) (DateFormatter.calendarTrimDate(System.currentTimeMillis()).getTimeInMillis() / 1000);
            runtimeCache.weekSchedule = weekWithBlock(MUSIC_PLAYLIST_ID, nowSec);
            runtimeCache.weekBackgroundSchedule = weekWithBlock(VIDEO_PLAYLIST_ID, nowSec);
            // Order tracks go only into db.tracks, so getTrackByIdent finds them but no playlist
            // holds them.
            db.tracks.put("o1", new PlaylistBaseTrack("o1", "Ordered song", 3, true, false));
            db.tracks.put("o2", new PlaylistBaseTrack("o2", "Ordered song, not cached", 3, true, false));
            db.orders.put(1L, new AudioOrder(1L, 101L, "o1", null));
            db.orders.put(2L, new AudioOrder(2L, 102L, "o2", null));
            // One due time, shared by all three ads, so they fall due together.
            adsDueMs = System.currentTimeMillis() + 2000;
            // Advert tracks live only in adTracks and reach the library through the new TrackCache
            // built by reLoadAdvertsTracksToCacheAsSafe.
            db.adTracks.put("ad-break", new PlaylistBaseTrack("ad-break", "Breaking advert", 2, true, false));
            db.adTracks.put("ad-end", new PlaylistBaseTrack("ad-end", "End-of-track advert", 2, true, false));
            db.adTracks.put("ad-mute", new PlaylistBaseTrack("ad-mute", "Muted video advert", 2, true, true));
            db.ads.add(new ScheduledAd("ad-break", adsDueMs, ScheduledAdPlayType.PLAY_TYPE_BREAK, false));
            db.ads.add(new ScheduledAd("ad-end", adsDueMs, ScheduledAdPlayType.PLAY_TYPE_END_TRACK, false));
            db.ads.add(new ScheduledAd("ad-mute", adsDueMs, ScheduledAdPlayType.PLAY_TYPE_MUTE, false));
        }

        /**
         * Seven days, each with one block of the playlist from an hour before nowSec to two hours
         * after it, inside the day.
         */
        public static List<Schedule> weekWithBlock(String playlistId, int nowSec) {
            // The same block goes into all seven days, so every weekday finds it. Example: nowSec
            // = 1800 gives 0 (1800 - 3600 clamped) to 9000. nowSec = 82800 gives 79200 to 86400
            // (90000 clamped).
            List<Schedule> week = new ArrayList<>();
            for (int day = 0; day < 7; day++) {
                week.add(new Schedule(List.of(new ScheduleBlock("playlist", playlistId,
                        Math.max(0, nowSec - 3600), Math.min(24 * 3600, nowSec + 7200)))));
            }
            return week;
        }

        /**
         * Starts the rebuilder, and the player worker once the first total queue is built.
         */
        public void startWorkers() throws Exception {
            // The count is taken before the rebuilder starts, so only a repaint that comes after
            // the start ends the wait. The player thread starts even when the 5 s wait times out.
            int repaints = repaintTask.events.size();
            TotalMainQueueRebuilderTask.getInstance().startThread();
            waitFor(() -> repaintTask.events.size() > repaints, 5000);
            CustomPlayerOperationsThread.getInstance().startThread();
        }

        public void stopWorkers() throws Throwable {
            CustomPlayerOperationsThread.reset();
            TotalMainQueueRebuilderTask.reset();
        }

        /**
         * Sends the action to the worker and waits until the player has switched.
         */
        public void playAndWait(CustomPlayerActionType actionType) throws InterruptedException {
            // The count is taken before the action is queued, so a switch that was already
            // recorded does not end the wait. After 5 s the caller goes on even without a switch.
            int switches = player.switches.size();
            CustomPlayerOperationsThread.getInstance().addEvent(new CustomPlayerAction(actionType, "example", null));
            waitFor(() -> player.switches.size() > switches, 5000);
        }

        public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
            // Polls every 50 ms until the condition holds or the deadline passes, then checks once
            // more, so a condition met at the deadline still returns true. A timeout of 0 or less
            // checks without sleeping.
            long end = System.currentTimeMillis() + timeoutMs;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            return condition.getAsBoolean();
        }

        /**
         * Numbers the tracks as a displayed list does.
         */
        public List<TotalMainQTrack> indexed(List<TotalMainQTrack> tracks) {
            // Changes the given tracks in place and returns that same list.
            for (int i = 0; i < tracks.size(); i++) {
                tracks.get(i).setIndex(i);
            }
            return tracks;
        }
    }

    /**
     * Stands in for the player program's logger: prints to standard output and keeps the errors.
     */
    public static class StdoutLogger implements IAppLogger {
        /**
         * A copy-on-write list, so it can be read while other threads add errors.
         */
        public final List<String> errors = new CopyOnWriteArrayList<>();

        @Override
        public void info(String tag, String message) {
            System.out.println("[info] " + tag + ": " + message);
        }

        @Override
        public void infoForSpamLog(String tag, String message, Throwable throwable) {
        }

        @Override
        public void logError(String tag, String message, Throwable throwable) {
            // The stored entry reads "null" when there is no throwable, while the printed line
            // leaves it empty.
            errors.add(tag + ": " + message + " " + throwable);
            System.out.println("[error] " + tag + ": " + message + " " + (throwable == null ? "" : throwable));
        }

        @Override
        public void infoForAudioOrderLog(String tag, String message, Throwable throwable) {
            System.out.println("[order] " + tag + ": " + message + " " + (throwable == null ? "" : throwable));
        }
    }

    /**
     * Stands in for the player program's app manager.
     */
    public static class InMemoryAppManager implements IAppManager {
        /**
         * Taken when the manager is made, so getUpTime counts from the start of the example.
         */
        public final long startMs = System.currentTimeMillis();
        public volatile boolean online = true;

        @Override
        public long getUpTime() {
            return System.currentTimeMillis() - startMs;
        }

        @Override
        public boolean isOnline() {
            return online;
        }
    }

    /**
     * Stands in for the player program's database API: playlists with their tracks, audio orders,
     * scheduled ads and the config setting, all in memory.
     */
    public static class InMemoryDb implements IDbApiReadQh, IDbApiWriteQh {
        /**
         * All tracks by ident in insertion order; both playlist tracks and order tracks land here.
         */
        public final Map<String, PlaylistBaseTrack> tracks = new LinkedHashMap<>();
        public final Map<String, AnyPlaylist> playlists = new LinkedHashMap<>();
        /**
         * Tracks per playlist id in the order they were added; a track added twice appears twice.
         */
        public final Map<String, List<PlaylistBaseTrack>> playlistTracks = new HashMap<>();
        /**
         * Iterating a synchronized map needs its lock, so getNextOrderTrackToPlay holds it while
         * copying.
         */
        public final Map<Long, AudioOrder> orders = Collections.synchronizedMap(new LinkedHashMap<>());
        public final Map<String, PlaylistBaseTrack> adTracks = new HashMap<>();
        public final List<ScheduledAd> ads = new CopyOnWriteArrayList<>();
        public volatile ConfigSetting configSetting = new ConfigSetting(false, 0);

        /**
         * The playlist entry is replaced on every add with the new summed duration. A duplicate
         * track counts twice in the duration, while tracks keeps it only once.
         */
        public void addTrack(String playlistId, PlaylistBaseTrack track) {
            tracks.put(track.ident, track);
            playlistTracks.computeIfAbsent(playlistId, id -> new ArrayList<>()).add(track);
            long duration = playlistTracks.get(playlistId).stream().mapToLong(t -> t.durationSeconds).sum();
            playlists.put(playlistId, new AnyPlaylist(playlistId, "Playlist " + playlistId, PlaylistTypeEnum.PLAIN, duration));
        }

        /**
         * Always ties the track to the music playlist with source USER, whatever playlist actually
         * holds it.
         */
        public PlayerTrack playerTrack(PlaylistBaseTrack track) {
            return new PlayerTrack(track, playlists.get(MUSIC_PLAYLIST_ID), PlayerTrackSource.USER, 0, 0, 0, null, null, null, false);
        }

        @Override
        public List<AudioOrder> getNextOrderTrackToPlay(IAppLogger appLogger, ObjectMapper objectMapper, boolean isVideoTrack, int soundCardIndex) {
            synchronized (orders) {
                return new ArrayList<>(orders.values());
            }
        }

        @Override
        public AudioOrder getAudioOrderById(IAppLogger appLogger, ObjectMapper objectMapper, Long id) throws Throwable {
            return (AudioOrder) SerializationUtils.getInstance().clone(orders.get(id), false);
        }

        @Override
        public void audioOrderUpdate(IAppLogger appLogger, ObjectMapper objectMapper, List<AudioOrder> audioOrders) {
            for (AudioOrder audioOrder : audioOrders) {
                orders.put(audioOrder.getId(), audioOrder);
            }
        }

        @Override
        public PlaylistBaseTrack getTrackByIdent(String id) {
            return tracks.get(id);
        }

        @Override
        public AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist anyPlaylist) {
            // Sets the tracks on the given playlist and returns that same object; an unknown id
            // gets an empty list.
            anyPlaylist.setTracks(trackList(anyPlaylist.getId(), false));
            return anyPlaylist;
        }

        /**
         * The same shuffled order every time for one playlist.
         */
        @Override
        public AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist anyPlaylist) {
            // The member-playlist map is always empty here, because these playlists are PLAIN.
            anyPlaylist.setShuffledTracks(trackList(anyPlaylist.getId(), true));
            return anyPlaylist;
        }

        private TrackListFtPlaylistTracks trackList(String playlistId, boolean shuffled) {
            // ArrayList's copy constructor gives the list its own copy, so a shuffle never
            // reorders playlistTracks.
            TrackList trackList = new TrackList(playlistTracks.getOrDefault(playlistId, List.of()));
            if (shuffled) {
                // Seeding with the id's hashCode gives each playlist the same order on every call.
                Collections.shuffle(trackList, new Random(playlistId.hashCode()));
            }
            // The holder copies Map.of() into a new HashMap, so the result's map can still be
            // changed.
            return new TrackListFtPlaylistTracks(trackList, Map.of());
        }

        /**
         * Fresh objects each time, in time order, as a new read from the database gives them.
         */
        @Override
        public List<ScheduledAd> loadScheduleAd(long startTimeMs, long endTimeMs) {
            List<ScheduledAd> result = new ArrayList<>();
            for (ScheduledAd ad : ads) {
                if (ad.getTimestamp() >= startTimeMs && ad.getTimestamp() <= endTimeMs) {
                    result.add(new ScheduledAd(ad.getContentIdOrAudionId(), ad.getTimestamp(), ad.getPlayType(), ad.isNotPlayingInSilence()));
                }
            }
            result.sort((a, b) -> Long.compare(a.getTimestamp(), b.getTimestamp()));
            return result;
        }

        @Override
        public ConfigSetting getConfigSettingAsSafe() {
            return configSetting;
        }
    }

    /**
     * Stands in for the player program's file cache: a set of cached track idents.
     */
    public static class InMemoryFileCache implements IFileCache {
        /**
         * Synchronized, so reads on other threads see ident sets added from any thread.
         */
        public final Set<String> cached = Collections.synchronizedSet(new HashSet<>());

        @Override
        public boolean isStreamCached(PlaylistBaseTrack track) {
            return cached.contains(track.ident);
        }
    }

    /**
     * Stands in for the player program's check of scheduled tracks: a cached track is available,
     * and a track of the main container's user queue is left out of the scheduled queue.
     */
    public static class CachedTracksChecker implements IPlayerQueueChecker {
        private final InMemoryFileCache fileCache;
        /**
         * The checker keeps the holder rather than the container, because it is made before the
         * container it reads.
         */
        private final Model<QueuesContainer> queuesContainerHolder;

        public CachedTracksChecker(InMemoryFileCache fileCache, Model<QueuesContainer> queuesContainerHolder) {
            this.fileCache = fileCache;
            this.queuesContainerHolder = queuesContainerHolder;
        }

        @Override
        public boolean isTrackAvailable(PlayerTrack playerTrack) {
            // Available means cached; among the example's tracks, only m4 and o2 give false.
            return fileCache.isStreamCached(playerTrack.getTrack());
        }

        @Override
        public List<AnyScheduleQueueTrack> checkAnyScheduleQueueTracks(List<AnyScheduleQueueTrack> tracks) {
            // Reads the main user queue on every call. Example: once main sets m5 as a user track,
            // a scheduled m5 is dropped and the rest keep their order. The background container's
            // tracks are filtered against the same main user queue.
            Set<String> userIdents = queuesContainerHolder.getObject().getUserQueueTracks().stream()
                    .map(userTrack -> userTrack.getTrack().ident).collect(Collectors.toSet());
            return tracks.stream().filter(track -> !userIdents.contains(track.getPlayerTrack().getTrack().ident))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Stands in for the player: records the track it is switched to and answers from that record,
     * its position advanced by the clock from the switch.
     */
    public static class RecordingPlayer implements ICustomPlayerQh {
        /**
         * Every track switched to, in order; playAndWait waits for this list to grow.
         */
        public final List<TotalMainQTrack> switches = new CopyOnWriteArrayList<>();
        public volatile TotalMainQTrack currentTrack;
        public volatile TotalMainQTrack lastPlayedTrack;
        /**
         * The time of the last switch, which getCurrentTimeMsec measures from.
         */
        public volatile long switchedAtMs;
        public volatile boolean pause;
        public volatile boolean silenceMode;
        public volatile boolean silenceModeForAdverts;

        @Override
        public TotalMainQTrack getLastPlayedTrack() {
            return lastPlayedTrack;
        }

        @Override
        public TotalMainQTrack getCurrentTrack() {
            return currentTrack;
        }

        @Override
        public OrderLogCurrPlayingTrack getOrderLogCurrPlayingTrackAsSafe() {
            TotalMainQTrack current = currentTrack;
            return new OrderLogCurrPlayingTrack(current == null ? null : current.getPlayerTrack().getTrack().ident);
        }

        @Override
        public OrderLogPlayerStates getOrderLogPlayerStates() {
            return new OrderLogPlayerStates(getCustomPlayerStateToLog());
        }

        @Override
        public boolean isPause() {
            return pause;
        }

        @Override
        public boolean isStopped() {
            return currentTrack == null;
        }

        @Override
        public boolean isBlocked() {
            return false;
        }

        @Override
        public boolean isSilenceMode() {
            return silenceMode;
        }

        @Override
        public boolean isApiExternalTrackPlayingAndCanBeBreaked() {
            return false;
        }

        @Override
        public boolean isApiExternalTrackPlaying() throws Throwable {
            return isPlaying(PlayerTrackSource.API_EXTERNAL_TRACK);
        }

        @Override
        public boolean isAudioOrderTrackPlaying() throws Throwable {
            return isPlaying(PlayerTrackSource.AUDIO_ORDER);
        }

        @Override
        public boolean isAudioAnnounceTrackPlaying() throws Throwable {
            return isPlaying(PlayerTrackSource.ADVERTS);
        }

        /**
         * True only while the current track has this source and time is left. Once its duration
         * has passed on the clock, it no longer counts as playing, even though currentTrack still
         * holds it.
         */
        private boolean isPlaying(PlayerTrackSource source) throws Throwable {
            TotalMainQTrack current = currentTrack;
            return current != null && current.getPlayerTrack().playerTrackSource == source && getTimeBeforeTrackEnding() > 0;
        }

        @Override
        public long getTimeBeforeTrackEnding() throws Throwable {
            // Goes negative once the clock passes the track's end. Example: a 3 s order track with
            // offset 0, 1200 ms after the switch, gives 3000 - 1200 = 1800 ms.
            return getPureDuration() - getCurrentTimeMsec();
        }

        @Override
        public long getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS() {
            return 2000;
        }

        @Override
        public long getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS() {
            return 1000;
        }

        @Override
        public long getCurrentTimeMsec() {
            TotalMainQTrack current = currentTrack;
            // The track's start offset plus the time since the switch. It keeps growing past the
            // track's end, and pause does not stop it.
            return current == null ? 0 : current.getPlayerTrack().offsetMs + System.currentTimeMillis() - switchedAtMs;
        }

        @Override
        public boolean changeTrackForNewQueues(TotalMainQTrack totalMainQTrack, boolean silencePlay, String reason) {
            lastPlayedTrack = currentTrack;
            currentTrack = totalMainQTrack;
            switchedAtMs = System.currentTimeMillis();
            switches.add(totalMainQTrack);
            return true;
        }

        @Override
        public String getCustomPlayerStateToLog() {
            TotalMainQTrack current = currentTrack;
            return "current = " + (current == null ? null : current.getPlayerTrack().getTrack().ident) + ", pause = " + pause;
        }

        @Override
        public long getPureDuration() {
            TotalMainQTrack current = currentTrack;
            // 1000L makes the product a long, so long tracks do not overflow.
            return current == null ? 0 : current.getPlayerTrack().getDurationSec() * 1000L;
        }

        @Override
        public EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState() {
            return null;
        }

        @Override
        public boolean isSilenceModeForAdverts() {
            return silenceModeForAdverts;
        }

        @Override
        public boolean isPresentInitedPlayers(TotalMainQTrack totalMainQTrack) {
            return true;
        }
    }

    /**
     * Stands in for the player program's background video player.
     */
    public static class RecordingVideoPlayer implements IVideoPlayerPresenter {
        /**
         * Read as they are set from outside; until then the background track is null and the time
         * is 0.
         */
        public volatile TotalMainQTrack currentBackgroundTrack;
        public volatile long currentTimeMsec;

        @Override
        public TotalMainQTrack getCurrentBackgroundTrack() {
            return currentBackgroundTrack;
        }

        @Override
        public long getCurrentTimeMsec() {
            return currentTimeMsec;
        }
    }

    /**
     * Stands in for the player program's runtime cache: the week schedules, copies of the
     * database's playlists and the advert tracks.
     */
    public static class InMemoryRuntimeCache implements IRuntimeCache {
        private final InMemoryDb db;
        /**
         * fillData replaces these lists whole instead of changing them, so volatile lets other
         * threads see the new ones.
         */
        public volatile List<Schedule> weekSchedule = new ArrayList<>();
        public volatile List<Schedule> weekBackgroundSchedule = new ArrayList<>();
        public volatile boolean enableAudioPlaylists = true;
        /**
         * Empty in the example, so isNeedToShuffleByPlaylistAsSafe gives false for every playlist
         * until an id is added.
         */
        public final Set<String> shuffledPlaylistIds = Collections.synchronizedSet(new HashSet<>());
        /**
         * Starts over an empty map until reLoadAdvertsTracksToCacheAsSafe builds one from
         * db.adTracks.
         */
        private volatile TrackCache announceTrackCache = new TrackCache(Map.of());

        public InMemoryRuntimeCache(InMemoryDb db) {
            this.db = db;
        }

        @Override
        public List<Schedule> getWeekSchedule() {
            return weekSchedule;
        }

        @Override
        public List<Schedule> getWeekBackgroundSchedule() {
            return weekBackgroundSchedule;
        }

        @Override
        public boolean isEnableAudioPlaylists() {
            return enableAudioPlaylists;
        }

        @Override
        public boolean isNeedToShuffleByPlaylistAsSafe(AnyPlaylist playlist, DateTime dateTime) {
            // The date is not consulted, so a playlist is either shuffled at all times or never.
            return shuffledPlaylistIds.contains(playlist.getId());
        }

        @Override
        public AnyPlaylist getPlaylistCloneById(String id) {
            AnyPlaylist playlist = db.playlists.get(id);
            // A new object built from the stored one's fields, so setting tracks on it leaves the
            // stored playlist alone. An unknown id gives null, as IRuntimeCache requires.
            return playlist == null ? null : new AnyPlaylist(playlist.id, playlist.name, playlist.getPlaylistType(), playlist.durationAudio);
        }

        @Override
        public void reLoadAdvertsTracksToCacheAsSafe() {
            // Each call replaces the whole cache with a new one built over db.adTracks.
            announceTrackCache = new TrackCache(db.adTracks);
        }

        @Override
        public TrackCache getAnnounceTrackCache() {
            return announceTrackCache;
        }
    }

    /**
     * Stands in for the player program's schedules updater: holds both directors and has them
     * update their queues.
     */
    public static class SchedulesUpdater implements IAllSchedulesUpdaterTask {
        public volatile MainScheduleDirector mainScheduleDirector;
        public volatile BackScheduleDirector backScheduleDirector;

        /**
         * Main director first, then background; both fields must already be set, as createQueues
         * does.
         */
        public void updateSchedules() throws Throwable {
            mainScheduleDirector.updatePlayerQueue(this);
            backScheduleDirector.updatePlayerQueue(this);
        }

        @Override
        public void addEvent(SchedulesDirectorTaskEnum eventType) {
            try {
                mainScheduleDirector.updatePlayerQueue(this);
            } catch (Throwable ex) {
                QhModuleInitializer.getInstance().getAppLogger().logError("SchedulesUpdater", "", ex);
            }
        }

        @Override
        public MainScheduleDirector getMainScheduleDirector() {
            return mainScheduleDirector;
        }

        @Override
        public BackScheduleDirector getBackScheduleDirector() {
            return backScheduleDirector;
        }
    }

    /**
     * Stands in for the player program's config.
     */
    public static class InMemoryConfig implements IConfigQh {
        public volatile boolean enablePlaySilenceBackVideo = true;
        public volatile boolean canOutdatedContentBreak = true;

        @Override
        public boolean isEnablePlaySilenceBackVideo() {
            return enablePlaySilenceBackVideo;
        }

        @Override
        public boolean canOutdatedContentBreak() {
            return canOutdatedContentBreak;
        }
    }

    /**
     * Stands in for the player program's repaint task: keeps the events it is given.
     */
    public static class RecordingRepaintTask implements IMyTranslRepainterTask {
        public final List<MyTranslRepainterEvent> events = new CopyOnWriteArrayList<>();

        @Override
        public void addEvent(MyTranslRepainterEvent event, boolean fast) {
            // Every event is kept whatever the fast flag says; startWorkers waits for this list to
            // grow.
            events.add(event);
        }
    }

    /**
     * Stands in for the player program's cache converter.
     */
    public static class InMemoryCacheConverter implements ICacheConverter {
        /**
         * False by default, so in the example queue rebuilds never wait for a cache conversion.
         */
        public volatile boolean cacheUpdatingInProgress;

        @Override
        public boolean getCacheUpdatingInProgress() {
            return cacheUpdatingInProgress;
        }
    }

    /**
     * Stands in for the player program's app wrapper; the example shows no main view.
     */
    public static class PlainAppWrapper implements IAppWrapper {
        /**
         * One mapper, made once and returned on every call.
         */
        private final ObjectMapper mapper = JacksonMapper.createJacksonMapper();

        @Override
        public ObjectMapper getJacksonMapper() {
            return mapper;
        }

        @Override
        public IMainViewPresenter getIMainViewPresenter() {
            // null stands for no main view, which IAppWrapper allows.
            return null;
        }
    }
}
