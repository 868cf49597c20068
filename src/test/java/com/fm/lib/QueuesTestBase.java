/*
 * Gives each test a new caller joined to the library, along with helpers that build tracks and
 * read the total queue. Tracks come from the caller's db by ident and go into the video or music
 * playlist by their video flag. Other helpers turn track lists into idents or into runs of queue
 * ids for assertions.
 */
package com.fm.lib;

import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.example.QueuesLibraryExample.CallerPart;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Joins the library as its caller does, through the example's caller part: module initialised,
 * containers and directors created, schedules updated and the total queue built once (which also
 * starts the announce filter period, so the caller part's adverts fall due two seconds later).
 */
public abstract class QueuesTestBase {

    protected CallerPart caller;

    @BeforeEach
    void joinLibrary() throws Throwable {
        // Each test gets a new caller, so no state from one test reaches the next.
        caller = CallerPart.createAndInit();
        caller.updater.updateSchedules();
        caller.queuesContainer.reBuildTotalMainQueue();
    }

    @AfterEach
    void stopWorkers() throws Throwable {
        // JUnit runs this after a failed test as well, so the caller's worker threads do not keep
        // running into the next test.
        caller.stopWorkers();
    }

    protected void waitForAdverts() throws InterruptedException {
        // Waits until the current time is past caller.adsDueMs, with 5000 passed to waitFor as the
        // limit, which is more than the two seconds after setup at which the adverts fall due.
        caller.waitFor(() -> System.currentTimeMillis() > caller.adsDueMs, 5000);
    }

    protected PlayerTrack track(String ident, PlayerTrackSource source) {
        PlaylistBaseTrack track = caller.db.tracks.get(ident);
        // An unknown ident gives a null track and throws here. The playlist is "pl-video" or
        // "pl-music" by the track's video flag, the numeric arguments are all 0 and the object
        // arguments null.
        return new PlayerTrack(track, caller.db.playlists.get(track.video ? "pl-video" : "pl-music"),
                source, 0, 0, 0, null, null, null, false);
    }

    protected TotalMainQTrack totalTrack(PrivacyQueueEnum queueId, String ident, PlayerTrackSource source) {
        return new TotalMainQTrack(queueId, track(ident, source));
    }

    protected static List<String> idents(List<? extends Object> tracks) {
        List<String> result = new ArrayList<>();
        for (Object track : tracks) {
            if (track instanceof TotalMainQTrack) {
                // A total-queue entry is unwrapped to its player track first, so a list of any of
                // the three kinds gives plain idents.
                track = ((TotalMainQTrack) track).getPlayerTrack();
            }
            // Any other element type fails the PlaylistBaseTrack cast and throws
            // ClassCastException.
            result.add(track instanceof PlayerTrack ? ((PlayerTrack) track).getTrack().ident : ((PlaylistBaseTrack) track).ident);
        }
        return result;
    }

    protected static List<PrivacyQueueEnum> queueIds(List<TotalMainQTrack> tracks) {
        List<PrivacyQueueEnum> result = new ArrayList<>();
        for (TotalMainQTrack track : tracks) {
            // Only a change of queue id adds an entry, so ids A, A, B, A give [A, B, A].
            if (result.isEmpty() || result.get(result.size() - 1) != track.getQueueId()) {
                result.add(track.getQueueId());
            }
        }
        return result;
    }

    protected List<TotalMainQTrack> totalQueue() {
        return caller.queuesContainer.cloneTotalMainQueue().getAllTracks();
    }
}
