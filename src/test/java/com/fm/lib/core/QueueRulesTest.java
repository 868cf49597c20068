/*
 * Tests the rules beneath the scheduled queue by building the rule objects directly rather than
 * going through the containers. FirstIndexDefiner picks where a playlist resumes: from the old
 * queue's head, else from a stored last index, else from the time offset into the rotation.
 * ScheduledQueue decides when to stop loading and which tracks to admit. AdvertsQueueCommon picks
 * where the announce filter starts, and TotalPrevQueue caps the play history. Tracks come from the
 * caller's fake database, where m4 is the uncached track.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.QueuesTestBase;
import com.fm.lib.example.QueuesLibraryExample.CachedTracksChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules that the scheduled queue, the announce filter and the history rest on.
 */
class QueueRulesTest extends QueuesTestBase {

    private AnyPlaylist musicPlaylist() {
        return caller.db.loadPlaylistTracksAsSafe(caller.runtimeCache.getPlaylistCloneById("pl-music"));
    }

    @Test
    void firstIndexComesFromOldQueueHeadThenLastIndexThenTimeOffset() throws Throwable {
        AnyPlaylist music = musicPlaylist();
        AnyPlaylist video = caller.db.loadPlaylistTracksAsSafe(caller.runtimeCache.getPlaylistCloneById("pl-video"));
        TrackList tracks = music.getTracks().getTrackList();
        Date now = new Date();
        FirstIndexDefiner definer = new FirstIndexDefiner();
        // A stored last index of 4 for pl-music is the fallback the next checks rely on.
        definer.setLastIndex("pl-music", 4);

        // The old queue's head is music track 3, so it wins over the stored index.
        assertEquals(3, definer.getStartIndexByPlaylist(
                List.of(AnyScheduleQueueTrack.createInstance(tracks, 3, music, false)), music, tracks, now));
        // The old queue's head belongs to pl-video, so it is ignored and the stored index 4 is
        // used.
        assertEquals(4, definer.getStartIndexByPlaylist(
                List.of(AnyScheduleQueueTrack.createInstance(video.getTracks().getTrackList(), 1, video, false)), music, tracks, now));
        definer.setLastIndex("pl-music", 9);
        assertEquals(0, definer.getStartIndexByPlaylist(List.of(), music, tracks, now));

        // two full passes of 1310 s and 450 s more into the rotation: 200 + 240 s reach past 450 s at index 2
        Date forTime = new Date(AnyPlaylist.getRotationStartAudio(now.getTime()) + (2 * 1310 + 450) * 1000L);
        // The offset is the time into the current pass: (2 * 1310 + 450) mod 1310 = 3070 mod 1310
        // = 450 s.
        assertEquals(450, definer.getStartTimeOffset(music.durationAudio, forTime.getTime()));
        // A fresh definer has no stored index, so only the time offset decides.
        assertEquals(2, new FirstIndexDefiner().getStartIndexByPlaylist(List.of(), music, tracks, forTime));

        // a playlist length past its tracks' 1310 s: an offset of 1500 s finds no track and starts at 0
        music.durationAudio = 2000;
        Date pastTracks = new Date(AnyPlaylist.getRotationStartAudio(now.getTime()) + 1500 * 1000L);
        assertEquals(0, new FirstIndexDefiner().getStartIndexByPlaylist(List.of(), music, tracks, pastTracks));

        // the old queue m2, m3 and a track without ident matches the new list from index 2 for two tracks
        TrackList noIdent = new TrackList(List.of(new PlaylistBaseTrack(null, "No ident", 100, true, false)));
        List<AnyScheduleQueueTrack> old = List.of(AnyScheduleQueueTrack.createInstance(tracks, 2, music, false),
                AnyScheduleQueueTrack.createInstance(tracks, 3, music, false),
                AnyScheduleQueueTrack.createInstance(noIdent, 0, music, false));
        assertEquals(2, definer.findFirstIndexOfLongestCommonPart(old, tracks, 0, List.of(0, 2)));
    }

    @Test
    void loadingStopsAfterOneRoundFortyTracksOrTheTimeLimitWithThreeTracks() {
        ScheduledQueue queue = new ScheduledQueue(new CachedTracksChecker(caller.fileCache, caller.queuesContainerHolder));
        // These lists are filled with nulls; the calls below use them for their length.
        ArrayList<AnyScheduleQueueTrack> three = new ArrayList<>(Collections.nCopies(3, null));
        ArrayList<AnyScheduleQueueTrack> forty = new ArrayList<>(Collections.nCopies(40, null));
        ArrayList<AnyScheduleQueueTrack> two = new ArrayList<>(Collections.nCopies(2, null));

        assertTrue(queue.isNeedToExit(0, 100, 0, 3600, three));
        assertTrue(queue.isNeedToExit(2, 100, 2, 3600, three));
        assertFalse(queue.isNeedToExit(2, 100, 1, 3600, three));
        // Same arguments, two lists: with two tracks loading goes on, with three it stops, so the
        // time limit ends loading only once three tracks are in.
        assertFalse(queue.isNeedToExit(2, 3600, 3, 3600, two));
        assertTrue(queue.isNeedToExit(2, 3600, 3, 3600, three));
        // Forty tracks end loading even while other arguments would keep going.
        assertTrue(queue.isNeedToExit(2, 100, 3, 3600, forty));
        assertTrue(queue.isNeedToExit(2, 100, -1, 3600, three));
    }

    @Test
    void onlyLoadedAvailableTracksAreAddedWithoutRepeatsOrSilence() {
        ScheduledQueue queue = new ScheduledQueue(new CachedTracksChecker(caller.fileCache, caller.queuesContainerHolder));
        AnyPlaylist music = musicPlaylist();
        TrackList tracks = music.getTracks().getTrackList();
        List<AnyScheduleQueueTrack> added = new ArrayList<>(List.of(AnyScheduleQueueTrack.createInstance(tracks, 1, music, false)));

        // A cached, loaded track not yet added is admitted.
        assertTrue(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(tracks, 2, music, false)));
        assertFalse(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(tracks, 1, music, false)));
        // m4 is not cached, so it is refused.
        assertFalse(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(tracks, 4, music, false)));
        TrackList repeated = new TrackList(List.of(tracks.get(0), tracks.get(1), tracks.get(1)));
        // Index 2 of this list is the same track as the added index 1, so a repeated track is
        // refused even when it comes from another list.
        assertFalse(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(repeated, 2, music, false)));
        tracks.get(3).loaded = false;
        // Clearing loaded refuses an otherwise valid track.
        assertFalse(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(tracks, 3, music, false)));
        AnyPlaylist silence = AnyPlaylist.createSilencePlaylist(caller.localization, 60);
        // The silence track is marked cached, so its refusal comes from it being silence.
        caller.fileCache.cached.add("silence");
        assertFalse(queue.isEnableToAdd(added, AnyScheduleQueueTrack.createInstance(silence.getTracks().getTrackList(), 0, silence, false)));
    }

    @Test
    void announceFilterStartsNowThenAtTheNewDayThenNoMoreThanTwoHoursBack() {
        AdvertsQueueCommon common = new AdvertsQueueCommon();
        long now = System.currentTimeMillis();
        // With no stored start, the filter starts at the current time.
        assertTrue(Math.abs(common.determineStartTimeToFilterAnnounces() - now) < 1000);

        long todayStart = new DateTime(now).withTimeAtStartOfDay().getMillis();
        // A start 26 hours back lies before today, so the filter moves to the start of the day.
        common.startTimeToFilterAnnounces = now - 26 * 3600 * 1000L;
        assertEquals(todayStart, common.determineStartTimeToFilterAnnounces());

        common.startTimeToFilterAnnounces = todayStart;
        long start = common.determineStartTimeToFilterAnnounces();
        // From the start of the day, the filter reaches back no more than two hours, unless the
        // day itself is younger than that.
        if (now - todayStart >= 2 * 3600 * 1000L) {
            assertTrue(Math.abs(start - (now - 2 * 3600 * 1000L)) < 1000);
        } else {
            assertEquals(todayStart, start);
        }
    }

    @Test
    void historyKeepsTheNewestFiftyTracks() throws Throwable {
        TotalPrevQueue history = new TotalPrevQueue();
        for (int i = 0; i < 55; i++) {
            PlayerTrack track = new PlayerTrack(new PlaylistBaseTrack("t" + i, "Track " + i, 100, true, false),
                    null, PlayerTrackSource.USER, 0, 0, 0, null, null, null, false);
            history.addNext(caller.logger, new TotalMainQTrack(PrivacyQueueEnum.PREV_QUEUE, track));
        }
        List<TotalMainQTrack> tracks = history.getAllTracks();
        // Fifty of the 55 tracks are kept.
        assertEquals(50, tracks.size());
        // The newest track comes first, so t0 to t4 are the ones dropped.
        assertEquals("t54", tracks.get(0).getPlayerTrack().getTrack().ident);
        assertEquals("t5", tracks.get(49).getPlayerTrack().getTrack().ident);
    }
}
