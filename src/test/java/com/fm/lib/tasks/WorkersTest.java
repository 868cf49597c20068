/*
 * Tests the two background workers against the caller fixture shared through the base class. One
 * is the player-operations worker, which takes queued player actions and switches the player's
 * track. The other is the rebuilder task, which rebuilds the total main queue when it gets an
 * event. Each test queues an event, then either polls the player with a timeout or calls doWork on
 * the test thread. It then checks the current track, the player's switch list and the queue
 * container. The first two tests both start from playUserTracksThenNext.
 */
package com.fm.lib.tasks;

import com.fm.core.CustomPlayerAction;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.lib.QueuesTestBase;
import com.fm.lib.core.QueuesContainer;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.fm.core.enums.PrivacyQueueEnum.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The two workers, started as the caller starts them.
 */
class WorkersTest extends QueuesTestBase {

    /**
     * Returns null when nothing is playing, so waitFor predicates can poll before the first switch
     * without throwing.
     */
    private String currentIdent() {
        TotalMainQTrack current = caller.player.getCurrentTrack();
        return current == null ? null : current.getPlayerTrack().getTrack().ident;
    }

    /**
     * User tracks m5, m4 (neither cached nor online) and m3; the worker plays m5 by itself, then
     * PLAY_NEXT passes over m4.
     */
    private void playUserTracksThenNext() throws Throwable {
        caller.db.orders.clear();
        caller.queuesContainer.fastRebuildOrderQueueAsSafe();
        caller.queuesContainer.setUserTracksAsSafe(List.of(track("m5", PlayerTrackSource.USER),
                track("m4", PlayerTrackSource.USER), track("m3", PlayerTrackSource.USER)), null);
        // The workers run on their own threads, so the test polls for up to 5000 ms rather than
        // asserting at once.
        caller.startWorkers();
        assertTrue(caller.waitFor(() -> "m5".equals(currentIdent()), 5000));

        caller.playAndWait(CustomPlayerActionType.PLAY_NEXT);
    }

    @Test
    void playNextSwitchesPlayerKeepsHistorySkipsUnavailableAndRemembersInterruptedMusic() throws Throwable {
        playUserTracksThenNext();

        assertEquals("m3", currentIdent());
        // There are only two switches because m4 never reaches the player: m5 plays, then
        // PLAY_NEXT lands on m3.
        assertEquals(List.of("m5", "m3"), idents(caller.player.switches));
        TotalMainQTrack history = caller.queuesContainer.getFirstTrackOfTotalPrevQueue();
        assertEquals(PREV_QUEUE, history.getQueueId());
        assertEquals("m5", history.getPlayerTrack().getTrack().ident);

        // 61 s into m3 a breaking advert falls due
        caller.player.switchedAtMs -= 61000;
        waitForAdverts();
        caller.queuesContainer.reBuildTotalMainQueue();
        assertTrue(caller.waitFor(() -> "ad-break".equals(currentIdent()), 5000));
        TotalMainQTrack recover = caller.queuesContainer.getFirstTrackOfOneRecoverQueueMain();
        assertEquals("m3", recover.getPlayerTrack().getTrack().ident);
        // The offset is at least the 61000 ms already played, so m3 can resume from where the
        // advert cut in.
        assertTrue(recover.getPlayerTrack().offsetMs >= 61000);
    }

    @Test
    void playPrevPlaysFromHistory() throws Throwable {
        playUserTracksThenNext();

        caller.playAndWait(CustomPlayerActionType.PLAY_PREV);

        assertEquals("m5", currentIdent());
        assertEquals(PREV_QUEUE, caller.player.getCurrentTrack().getQueueId());
        // Playing m5 from history takes it out of the previous queue, which held only m5.
        assertEquals(0, caller.queuesContainer.getTotalPrevQueueSize());
    }

    @Test
    void overImportantAndOneClickTracksAreTakenFirst() throws Throwable {
        QueuesContainer container = caller.queuesContainer;
        CustomPlayerOperationsThread worker = CustomPlayerOperationsThread.getInstance();
        worker.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_NEXT, "test", null));
        // doWork runs on the test thread, so each assertion follows exactly one processed action.
        worker.doWork();
        assertEquals("o1", currentIdent());
        // A scheduled track is made current, so the next two actions must replace it.
        caller.player.currentTrack = totalTrack(SCHEDULED_QUEUE, "m1", PlayerTrackSource.SCHEDULE);

        container.setTrackToOverImportantQueueAsSafe(track("m0", PlayerTrackSource.USER));
        worker.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE, "test", null));
        worker.doWork();
        assertEquals("m0", currentIdent());
        assertEquals(OVER_IMPORTANT_QUEUE, caller.player.getCurrentTrack().getQueueId());

        container.setTrackToOneUserClickQueueAsSafe(track("m2", PlayerTrackSource.USER));
        worker.addEvent(new CustomPlayerAction(CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE, "test", null));
        worker.doWork();
        assertEquals("m2", currentIdent());
        assertEquals(ONE_USER_CLICK_QUEUE, caller.player.getCurrentTrack().getQueueId());
        // Once the one-click track plays, the over-important entry is no longer at the head of the
        // total queue.
        assertNotEquals(OVER_IMPORTANT_QUEUE, totalQueue().get(0).getQueueId());
    }

    @Test
    void rebuilderRebuildsOnEventSkipsWhileCacheIsConvertedAndStops() throws Throwable {
        TotalMainQueueRebuilderTask rebuilder = TotalMainQueueRebuilderTask.getInstance();
        rebuilder.startThread();
        caller.runtimeCache.enableAudioPlaylists = false;
        rebuilder.addEvent(1);
        // With audio playlists disabled, a rebuild gives exactly one entry.
        assertTrue(caller.waitFor(() -> totalQueue().size() == 1, 3000));

        caller.cacheConverter.cacheUpdatingInProgress = true;
        caller.runtimeCache.enableAudioPlaylists = true;
        rebuilder.addEvent(1);
        // The fixed sleep gives the event time to be handled. The size stays 1 despite playlists
        // being enabled, which shows the rebuild was skipped while the cache update flag was set.
        Thread.sleep(1000);
        assertEquals(1, totalQueue().size());

        caller.cacheConverter.cacheUpdatingInProgress = false;
        rebuilder.addEvent(1);
        assertTrue(caller.waitFor(() -> totalQueue().size() > 1, 3000));

        TotalMainQueueRebuilderTask.reset();
        caller.runtimeCache.enableAudioPlaylists = false;
        rebuilder.addEvent(1);
        // After reset, a handled event with playlists off would shrink the queue back to one. The
        // size staying above one shows the thread no longer handles events.
        Thread.sleep(1000);
        assertTrue(totalQueue().size() > 1);
    }
}
