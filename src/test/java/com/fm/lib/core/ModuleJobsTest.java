/*
 * Runs each job of the queue module through the shared caller fixture. It checks that
 * initialization wires the containers and that the main director fills the scheduled queue from
 * the playlist rotation. It also checks that the total main queue is rebuilt in a fixed order of
 * sub-queues, and covers user tracks, orders, adverts, shuffle, background video, the ideal-queue
 * forecast, schedule lookups and clearing. Every test changes the caller's fake database, runtime
 * cache or config and then rebuilds or re-reads a queue, so each rebuild must come after the
 * change it depends on. Times come from at(), a fixed local date, except where a test needs the
 * real clock.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.IdealQueueTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.lib.QueuesTestBase;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.fm.core.enums.PrivacyQueueEnum.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * One test for each job of the containers, the directors and the queue maker.
 */
class ModuleJobsTest extends QueuesTestBase {

    @Test
    void moduleIsSetUpAndContainersCreatedButNotBeforeInit() {
        // assertSame shows the caller holds the very container instances the initializer hands
        // out, not equal copies.
        assertSame(caller.queuesContainer, QhModuleInitializer.getInstance().getIQueuesContainer());
        assertSame(caller.queuesContainerBackVideo,
                QhModuleInitializer.getInstance().getIQueuesContainerBackVideo().getQueuesContainerBackVideo());

        // The anonymous subclass returns a fresh, never-initialized initializer, so the
        // constructor must consult it and refuse to build a container.
        Exception refused = assertThrows(Exception.class, () -> new QueuesContainer(caller.logger, null) {
            @Override
            protected QhModuleInitializer getQhModuleInitializer() {
                return new QhModuleInitializer() {
                };
            }
        });
        assertEquals("QhModuleInitializer is not initialized!!!", refused.getMessage());
    }

    @Test
    void scheduleUpdateQueuesTheCurrentMinutesPlaylistFromItsRotationIndex() throws Throwable {
        List<PlayerTrack> queue = caller.queuesContainer.getScheduledQueueTracks();
        AnyPlaylist playlist = caller.db.loadPlaylistTracksAsSafe(caller.runtimeCache.getPlaylistCloneById("pl-music"));
        List<Integer> expectedFirst = new ArrayList<>();
        // The current minute and the one before are both accepted, because the queue may have been
        // built just before the clock rolled into a new minute.
        for (long minuteMs : new long[]{System.currentTimeMillis(), System.currentTimeMillis() - 60000}) {
            Date minute = caller.mainDirector.determineStartEndTimeOfCurrMinute(minuteMs, 0).getTime();
            // The expected first index is computed the same way the director does, from the
            // playlist's rotation at that minute.
            int index = new FirstIndexDefiner().calcFirstIndexUsingSpecFunc(playlist, playlist.getTracks().getTrackList(), minute);
            // m4 is not cached, so the checker passes over it
            expectedFirst.add(index == 4 ? 5 : index);
        }
        assertTrue(expectedFirst.contains(queue.get(0).indexInPlaylist), "first " + queue.get(0).indexInPlaylist + " of " + expectedFirst);
        // Beyond its head, the queue must keep the playlist order, wrapping around at most once.
        assertFollowsCycle(idents(playlist.getTracks().getTrackList()), idents(queue));

        // A wrong argument type is rejected with some exception, while null specifically raises
        // NullPointerException.
        assertThrows(Exception.class, () -> caller.mainDirector.updatePlayerQueue(new Object()));
        assertThrows(NullPointerException.class, () -> caller.mainDirector.updatePlayerQueue(null));
    }

    @Test
    void totalMainQueueIsRebuiltInQueueOrderAndRepaintIsAsked() throws Throwable {
        QueuesContainer container = caller.queuesContainer;
        // The expected order below includes both advert queues, so the test waits for the adverts
        // before filling the other sub-queues.
        waitForAdverts();
        container.setOneRecoverQueueMain(track("m3", PlayerTrackSource.SCHEDULE), 1000, 0);
        container.setTrackToOneUserClickQueueAsSafe(track("m1", PlayerTrackSource.USER));
        container.setUserTracksAsSafe(List.of(track("m2", PlayerTrackSource.USER)), null);
        // One track goes into each user-fed sub-queue, so every queue id can appear in the rebuilt
        // total.
        container.setTrackToOverImportantQueueAsSafe(track("m0", PlayerTrackSource.USER));
        // Events are cleared so that the first event read below is the one this rebuild raised.
        caller.repaintTask.events.clear();

        container.reBuildTotalMainQueue();

        // The rebuilt total lists sub-queues in priority order: over-important, orders,
        // interrupting adverts, non-interrupting adverts, main recovery, one user click, user,
        // scheduled and, last, silence.
        assertEquals(List.of(OVER_IMPORTANT_QUEUE, ORDERS_QUEUE, ADVERTS_QUEUE_INTERRUPTED, ADVERTS_QUEUE_NO_INTERRUPTED,
                ONE_RECOVER_QUEUE_MAIN, ONE_USER_CLICK_QUEUE, USER_QUEUE, SCHEDULED_QUEUE, SILENCE_QUEUE), queueIds(totalQueue()));
        assertEquals(MyTranslRepainterEventType.REPAINT_TOTAL_MAIN_QUEUE, caller.repaintTask.events.get(0).getType());

        // With audio playlists off, only the over-important queue and silence survive; orders,
        // adverts, recovery, user and scheduled tracks are all dropped.
        caller.runtimeCache.enableAudioPlaylists = false;
        container.reBuildTotalMainQueue();
        assertEquals(List.of(OVER_IMPORTANT_QUEUE, SILENCE_QUEUE), queueIds(totalQueue()));
    }

    @Test
    void userTracksAreSetTakenOutOfScheduledQueueFoundAndCounted() {
        QueuesContainer container = caller.queuesContainer;
        List<String> scheduled = idents(container.getScheduledQueueTracks());
        // The second and fourth scheduled tracks are taken so both are known to be playable and
        // already in the scheduled queue.
        List<String> userIdents = List.of(scheduled.get(1), scheduled.get(3));

        // The tracks go in marked as SCHEDULE, yet the lookup below finds them as USER, so the
        // container restamps the source when it stores user tracks.
        container.setUserTracksAsSafe(List.of(track(userIdents.get(0), PlayerTrackSource.SCHEDULE),
                track(userIdents.get(1), PlayerTrackSource.SCHEDULE)), null);

        // the director builds the scheduled queue anew, and the caller's checker leaves them out
        List<String> scheduledAfter = idents(container.getScheduledQueueTracks());
        assertFalse(scheduledAfter.contains(userIdents.get(0)) || scheduledAfter.contains(userIdents.get(1)), scheduledAfter.toString());
        List<TotalMainQTrack> total = totalQueue();
        // Each user track appears exactly once in the whole total, in the order it was given.
        assertEquals(userIdents, idents(total).stream().filter(userIdents::contains).collect(Collectors.toList()));
        assertEquals(userIdents, idents(of(total, USER_QUEUE)));
        assertEquals(PlayerTrackSource.USER, container.findTrackInUserFtScheduleQueues(userIdents.get(0)).playerTrackSource);
        TracksCountDurationTimestamp counted = container.getUserQueueTracksCountDurationTimestamp();
        assertEquals(2, counted.getTracksCount());
        // The duration is the plain sum of both tracks' durationSeconds, so it is in seconds.
        assertEquals(caller.db.tracks.get(userIdents.get(0)).durationSeconds + caller.db.tracks.get(userIdents.get(1)).durationSeconds,
                counted.getTracksDuration());
    }

    @Test
    void audioOrdersAreQueuedWhenCachedOrPlayableOnlineAndLogged() {
        QueuesContainer container = caller.queuesContainer;
        // Only o1 is queued at first; the log holds one row for building the order queue and one
        // for building the total.
        assertEquals(List.of("o1"), idents(container.cloneOrderQueue()));
        AudioOrder logged = caller.db.orders.get(1L);
        assertEquals(1, logged.getOrderLog().getOrderLogMakeOrderQueue().getRows().size());
        assertEquals(1, logged.getOrderLog().getOrderLogMakeTotalQueue().getRows().size());

        caller.db.configSetting = new ConfigSetting(true, 0);
        // Even after the config changes, o2 stays out of the queue while the app is offline.
        caller.appManager.online = false;
        container.fastRebuildOrderQueueAsSafe();
        assertEquals(List.of("o1"), idents(container.cloneOrderQueue()));

        caller.appManager.online = true;
        container.fastRebuildOrderQueueAsSafe();
        // Once online, o2 is queued and flagged to play online, while o1 plays from the cache.
        List<TotalMainQTrack> orders = container.cloneOrderQueue();
        assertEquals(List.of("o1", "o2"), idents(orders));
        assertFalse(orders.get(0).getPlayerTrack().isNeedToPlayOnline());
        assertTrue(orders.get(1).getPlayerTrack().isNeedToPlayOnline());
    }

    @Test
    void advertsDueNowAreQueuedFittedIntoTheHourAndKeepTheirStates() throws Throwable {
        QueuesContainer container = caller.queuesContainer;
        caller.db.orders.clear();
        // The advert durations are 3000, 700 and 400 s; the hour's budget below is worked out from
        // them.
        caller.db.adTracks.put("ad-long", new PlaylistBaseTrack("ad-long", "Long advert", 3000, true, false));
        caller.db.adTracks.put("ad-700", new PlaylistBaseTrack("ad-700", "Advert 700", 700, true, false));
        caller.db.adTracks.put("ad-400", new PlaylistBaseTrack("ad-400", "Advert 400", 400, true, false));
        // All three ads fall due at the same moment: ad-long breaks into the music, while the
        // other two wait for the end of a track.
        caller.db.ads.add(new ScheduledAd("ad-long", caller.adsDueMs, ScheduledAdPlayType.PLAY_TYPE_BREAK, false));
        caller.db.ads.add(new ScheduledAd("ad-700", caller.adsDueMs, ScheduledAdPlayType.PLAY_TYPE_END_TRACK, false));
        caller.db.ads.add(new ScheduledAd("ad-400", caller.adsDueMs, ScheduledAdPlayType.PLAY_TYPE_END_TRACK, false));
        // Schedules are reread so the new ads reach the advert queues before the wait.
        caller.updater.updateSchedules();
        waitForAdverts();

        container.reBuildTotalMainQueue();
        List<TotalMainQTrack> total = totalQueue();
        // ad-break is the breaking ad already present in setup, and it comes ahead of the new one.
        assertEquals(List.of("ad-break", "ad-long"), idents(of(total, ADVERTS_QUEUE_INTERRUPTED)));
        // 3002 s of breaking ads leave 598 s: taken from the end, ad-700 no longer fits
        assertEquals(List.of("ad-400"), idents(of(total, ADVERTS_QUEUE_NO_INTERRUPTED)));

        // the breaking ad is played, then the ads are read anew from the database
        assertTrue(container.removeFirstByTotalMainQueue(total.get(0)));
        // Rereading the database after the play must not bring the played ad back, so each ad's
        // played state survives the reload.
        caller.updater.updateSchedules();
        container.reBuildTotalMainQueue();
        assertEquals(List.of("ad-long"), idents(of(totalQueue(), ADVERTS_QUEUE_INTERRUPTED)));
    }

    @Test
    void userShuffleAppliesToTheCurrentMinutesPlaylist() throws Throwable {
        QueuesContainer container = caller.queuesContainer;
        // Shuffle applies only to the current minute's playlist, and the scheduled queue is
        // rebuilt from the shuffled order.
        container.setShuffleByUserForCurrMinute(true);

        assertTrue(container.isNeedToShuflleByUserForCurrMinute());
        // The same shuffled order is loaded here from the database, so both sides must share one
        // shuffle.
        AnyPlaylist shuffled = caller.db.loadPlaylistTracksShuffleAsSafe(caller.runtimeCache.getPlaylistCloneById("pl-music"));
        assertFollowsCycle(idents(shuffled.getShuffledTracks().getTrackList()), idents(container.getScheduledQueueTracks()));

        container.setShuffleByUserForCurrMinute(false);
        assertFalse(container.isNeedToShuflleByUserForCurrMinute());
    }

    @Test
    void backgroundVideoQueueHasRecoverMutedAdsScheduledAndSilenceWhenAllowed() throws Throwable {
        QueuesContainerBackVideo back = caller.queuesContainerBackVideo;
        waitForAdverts();
        // The background director is run explicitly so the background scheduled queue is filled
        // before it is counted.
        caller.backDirector.updatePlayerQueue(caller.updater);
        back.setOneRecoverQueueBackVideo(track("v1", PlayerTrackSource.SCHEDULE), 5000, 0);

        back.reBuildTotalMainQueueBackVideo();
        List<TotalMainQTrack> total = back.cloneTotalMainQueueBackVideo().getAllTracks();
        // Background order: recovery first, then muted adverts, then scheduled background video,
        // then silence.
        assertEquals(List.of(ONE_RECOVER_QUEUE_BACK_VIDEO, ADVERT_BACK_VIDEO_WO_SOUND_QUEUE, BACK_VIDEO_QUEUE, SILENCE_QUEUE), queueIds(total));
        assertEquals(List.of("ad-mute"), idents(of(total, ADVERT_BACK_VIDEO_WO_SOUND_QUEUE)));
        assertEquals(3, back.getBackScheduledQueueSize());

        // With silence disabled in the config, the rebuild leaves the silence queue out entirely.
        caller.config.enablePlaySilenceBackVideo = false;
        back.reBuildTotalMainQueueBackVideo();
        assertFalse(queueIds(back.cloneTotalMainQueueBackVideo().getAllTracks()).contains(SILENCE_QUEUE));
    }

    @Test
    void idealQueueRunsOverTheDayBoundaryAndStopsAtTheTrackLimit() throws Throwable {
        // One all-day pl-music block on every weekday, so the forecast never meets a gap.
        caller.runtimeCache.weekSchedule = weekOf(new ScheduleBlock("playlist", "pl-music", 0, 24 * 3600));
        caller.updater.updateSchedules();
        Calendar start = at(23, 0);
        // at(24, 0) rolls over to 00:00 of the next day, because at() adds minutes to midnight.
        Calendar midnight = at(24, 0);

        // The forecast covers 2 * 3600 = 7200 s from 23:00, capped at 1000 tracks.
        List<IdealQueueTrack> queue = new IdealQueueMaker().makeQueue(caller.logger, caller.mainDirector, caller.db,
                caller.runtimeCache, start, 2 * 3600, 1000);

        assertEquals(start.getTime(), queue.get(0).getStart());
        // A track starting exactly at midnight shows that the next day's schedule restarts there.
        assertTrue(queue.stream().anyMatch(track -> track.getStart().equals(midnight.getTime())));
        assertTrue(queue.get(queue.size() - 1).getStart().getTime() < start.getTimeInMillis() + 2 * 3600 * 1000L);
        for (int i = 1; i < queue.size(); i++) {
            // Global ids count up by one from the first track.
            assertEquals(i, queue.get(i).getGlobalId());
            // Apart from the restart at midnight, each track starts exactly when the one before
            // ends: its start plus durationSeconds * 1000 ms.
            if (!queue.get(i).getStart().equals(midnight.getTime())) {
                assertEquals(queue.get(i - 1).getStart().getTime() + queue.get(i - 1).getTrack().durationSeconds * 1000,
                        queue.get(i).getStart().getTime());
            }
        }

        // A cap of 3 gives exactly three tracks, although two hours would hold more.
        assertEquals(3, new IdealQueueMaker().makeQueue(caller.logger, caller.mainDirector, caller.db,
                caller.runtimeCache, start, 2 * 3600, 3).size());

        // the end of a forecast of 31 days does not overflow
        List<IdealQueueTrack> month = new IdealQueueMaker().makeQueue(caller.logger, caller.mainDirector, caller.db,
                caller.runtimeCache, start, 31 * 24 * 3600, 100000);
        Calendar lastDay = at(23, 0);
        lastDay.add(Calendar.DATE, 30);
        // 31 days are 2,678,400 s, or 2,678,400,000 ms, which is more than Integer.MAX_VALUE
        // (2,147,483,647). A last start later than 23:00 thirty days on shows the end was computed
        // without wrapping.
        assertTrue(month.get(month.size() - 1).getStart().after(lastDay.getTime()));
    }

    @Test
    void schedulesAreLookedUpForAPeriodForOneMinuteAndWithoutSilence() throws Throwable {
        caller.db.playlists.put("silence", AnyPlaylist.createSilencePlaylist(caller.localization, 60));
        // Block bounds are seconds from midnight: 36000 is 10:00, 37800 is 10:30, 38400 is 10:40
        // and 39000 is 10:50.
        caller.runtimeCache.weekSchedule = weekOf(new ScheduleBlock("playlist", "pl-music", 36000, 37800),
                new ScheduleBlock("playlist", "silence", 37800, 38400),
                new ScheduleBlock("playlist", "pl-video", 38400, 39000));
        caller.updater.updateSchedules();
        MainScheduleDirector director = caller.mainDirector;

        // The range 10:15 to 10:45 overlaps all three blocks.
        List<SchedulePlaylistRange> period = director.getPlaylistsSortedByTime(at(10, 15), at(10, 45));
        assertEquals(List.of("pl-music", "silence", "pl-video"), playlistIds(period));
        // The first range keeps its block's own bounds, 10:00 to 10:30, rather than being clipped
        // to the 10:15 start.
        assertEquals(at(10, 0).getTime(), period.get(0).start);
        assertEquals(at(10, 30).getTime(), period.get(0).end);
        assertEquals(List.of("pl-music", "pl-video"), playlistIds(director.getPlaylistsSortedByTimeWOSilencePlaylist(at(10, 15), at(10, 45))));
        // At 10:29 the pl-music block is running. At 10:30 it has ended, and the only block
        // starting then is silence, which the one-minute lookup leaves out.
        assertEquals(List.of("pl-music"), playlistIds(director.getSchedulePlaylistRangesFor1Minute(at(10, 29))));
        assertEquals(List.of(), playlistIds(director.getSchedulePlaylistRangesFor1Minute(at(10, 30))));

        // a period of a month: the bounds hold on its own first and last dates, not on the same
        // day of another month
        Calendar monthLater = at(10, 15);
        monthLater.add(Calendar.MONTH, 1);
        List<SchedulePlaylistRange> month = director.getPlaylistsSortedByTime(at(10, 15), monthLater);
        assertEquals(List.of("pl-music", "silence", "pl-video"), playlistIds(month.subList(0, 3)));
        // From 10:15 on 4 March to 10:15 on 4 April: the first day gives 3 blocks, the 30 full
        // days between give 90, and the last date gives only pl-music (10:00 to 10:30), so 3 + 90
        // + 1 = 94.
        assertEquals(31 * 3 + 1, month.size());

        // the first block of a playlist: today's counts while it is not over, then the next days'
        int nowSec = (int) (DateFormatter.calendarTrimDate(System.currentTimeMillis()).getTimeInMillis() / 1000);
        // Needs 120 s or more since midnight so the running block began before now, and 300 s or
        // more before midnight so the later block fits today.
        assumeTrue(nowSec >= 120 && nowSec < 24 * 3600 - 300, "no later block fits into today");
        // running began at 60 s and ends a minute after now, so it is in progress; later starts
        // two minutes from now.
        ScheduleBlock running = new ScheduleBlock("playlist", "pl-music", 60, nowSec + 60);
        ScheduleBlock later = new ScheduleBlock("playlist", "pl-video", nowSec + 120, nowSec + 240);
        caller.runtimeCache.weekSchedule = weekOf(new ScheduleBlock("playlist", "pl-music", 32400, 36000),
                new ScheduleBlock("playlist", "pl-video", 36000, 39600));
        // Calendar numbers Sunday 1 to Saturday 7. (DAY_OF_WEEK + 5) % 7 turns Monday 2 into 0 and
        // Sunday 1 into 6, so today's slot is replaced when the week starts on Monday at index 0.
        caller.runtimeCache.weekSchedule.set((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7,
                new Schedule(List.of(running, later)));
        caller.updater.updateSchedules();
        // pl-music's first block is today's running one, even though it started earlier.
        // pl-video's is today's later block, not a 10:00 block of another day. Silence appears in
        // no block, so it gives null.
        assertEquals(running, director.findFirstSchedulePlaylist(caller.db.playlists.get("pl-music")));
        assertEquals(later, director.findFirstSchedulePlaylist(caller.db.playlists.get("pl-video")));
        assertNull(director.findFirstSchedulePlaylist(caller.db.playlists.get("silence")));
    }

    @Test
    void clearEmptiesEveryQueue() {
        QueuesContainer container = caller.queuesContainer;
        container.setUserTracksAsSafe(List.of(track("m1", PlayerTrackSource.USER)), null);
        container.setOneRecoverQueueMain(track("m3", PlayerTrackSource.SCHEDULE), 1000, 0);

        container.clear();
        // The background container has its own clear, so both are called.
        caller.queuesContainerBackVideo.clear();

        assertEquals(0, container.getScheduledQueueSize());
        assertEquals(0, container.getUserQueueSize());
        assertTrue(container.cloneOrderQueue().isEmpty());
        assertNull(container.getFirstTrackOfOneRecoverQueueMain());
        assertEquals(0, container.cloneTotalMainQueue().size());
        assertEquals(0, caller.queuesContainerBackVideo.getBackScheduledQueueSize());
    }

    /**
     * The queue follows the playlist's order from its first track on, passing over tracks that
     * are not cached, and goes round no more than once.
     */
    static void assertFollowsCycle(List<String> playlistOrder, List<String> queue) {
        // The queue's head fixes where the single lap through the playlist begins.
        int start = playlistOrder.indexOf(queue.get(0));
        List<String> cycle = new ArrayList<>();
        for (int i = 0; i < playlistOrder.size(); i++) {
            // The modulo wraps the index past the end, so the lap covers every playlist track
            // exactly once.
            String ident = playlistOrder.get((start + i) % playlistOrder.size());
            // m4 is the one track the fixture leaves uncached, so the checker never queues it.
            if (!ident.equals("m4")) {
                cycle.add(ident);
            }
        }
        // subList throws if the queue is longer than one lap, which enforces "no more than once".
        // For example, with order [a, b, c, m4, d] and head c, the lap is c, d, a, b.
        assertEquals(cycle.subList(0, queue.size()), queue);
    }

    static List<TotalMainQTrack> of(List<TotalMainQTrack> tracks, PrivacyQueueEnum queueId) {
        // Keeps only the tracks of one sub-queue, in their order in the total.
        return tracks.stream().filter(track -> track.getQueueId() == queueId).collect(Collectors.toList());
    }

    static List<String> playlistIds(List<SchedulePlaylistRange> ranges) {
        return ranges.stream().map(range -> range.playlist.getId()).collect(Collectors.toList());
    }

    static List<Schedule> weekOf(ScheduleBlock... blocks) {
        List<Schedule> week = new ArrayList<>();
        for (int day = 0; day < 7; day++) {
            // Every day gets the same blocks, so a lookup on any weekday sees them.
            week.add(new Schedule(List.of(blocks)));
        }
        return week;
    }

    /**
     * A fixed Wednesday at hour:minute, local time.
     */
    static Calendar at(int hour, int minute) {
        Calendar result = Calendar.getInstance();
        // clear() drops the current time down to the milliseconds, so results compare equal to
        // Dates the code builds from the same fields.
        result.clear();
        result.set(2026, Calendar.MARCH, 4, 0, 0, 0);
        // Adding minutes instead of setting hour fields lets hour 24 roll over into the next day.
        result.add(Calendar.MINUTE, hour * 60 + minute);
        return result;
    }
}
