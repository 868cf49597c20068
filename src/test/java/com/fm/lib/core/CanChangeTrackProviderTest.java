/*
 * Checks, queue kind by queue kind, whether the next track may replace the one that is playing.
 * Each test sets the playing track, how long it has played, the order-break and try-play-next
 * flags, an optional player action and player switches such as pause or silence mode. decide then
 * asks a new CanChangeTrackProvider. The fields keep their values within a test, so later steps
 * inherit earlier settings until a step resets them.
 */
package com.fm.lib.core;

import com.fm.core.CustomPlayerAction;
import com.fm.core.PlayerTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.lib.QueuesTestBase;
import com.fm.libcore4all.utils.DateFormatter;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import static com.fm.core.enums.PlayerTrackSource.*;
import static com.fm.core.enums.PrivacyQueueEnum.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The rules by which the next track may replace the player's track, queue kind by queue kind. m1
 * is a 240 s song, v0 a 120 s video; the player's end windows are 2 s for audio, 1 s for video.
 */
class CanChangeTrackProviderTest extends QueuesTestBase {

    /**
     * Set by playing and by the tests, and read by decide; JUnit makes a new instance for each
     * test, so every test starts from null, 0 and false.
     */
    private TotalMainQTrack current;
    private long playedMs;
    private boolean orderBreak;
    private boolean tryPlayNext;
    private CustomPlayerActionType action;

    private CanChangeTrackResult decide(TotalMainQTrack next) throws Throwable {
        caller.player.currentTrack = current;
        // Moving switchedAtMs back makes the player appear playedMs into its track, so 238500 on
        // the 240 s m1 leaves 1.5 s, inside the 2 s audio end window.
        caller.player.switchedAtMs = System.currentTimeMillis() - playedMs;
        // With no action set the provider gets no event; otherwise it gets a CustomPlayerAction of
        // that type.
        CustomPlayerAction event = action == null ? null : new CustomPlayerAction(action, "test", null);
        // current is passed both as the player's track and as the provider's current-track
        // argument.
        return new CanChangeTrackProvider(caller.queuesContainer, caller.player, next, current, orderBreak, tryPlayNext, event).isEnableToPlay();
    }

    private boolean enabled(TotalMainQTrack next) throws Throwable {
        return decide(next).isEnableToPlay();
    }

    private void playing(PrivacyQueueEnum queueId, String ident, PlayerTrackSource source, long playedMs) {
        this.current = totalTrack(queueId, ident, source);
        this.playedMs = playedMs;
    }

    private TotalMainQTrack ad(PrivacyQueueEnum queueId, boolean notPlayingInSilence) {
        TotalMainQTrack ad = totalTrack(queueId, "m2", ADVERTS);
        // m2 is wrapped as an advert with a PLAY_TYPE_BREAK schedule, and notPlayingInSilence is
        // passed on to it.
        ad.getPlayerTrack().scheduledAd = new ScheduledAd("m2", 0, ScheduledAdPlayType.PLAY_TYPE_BREAK, notPlayingInSilence);
        return ad;
    }

    @Test
    void userOrScheduledNextWaitsForEndWindowOrTryPlayNextAndNotWhilePaused() throws Throwable {
        TotalMainQTrack next = totalTrack(SCHEDULED_QUEUE, "m2", SCHEDULE);
        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 10000);
        // At 10 s into a 240 s song the next scheduled track must wait, but the result still asks
        // for auto play.
        CanChangeTrackResult midTrack = decide(next);
        assertFalse(midTrack.isEnableToPlay());
        assertTrue(midTrack.isNeedToAutoPlay());

        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 238500);
        assertTrue(enabled(next));
        // 118.5 s into the 120 s video leaves 1.5 s, which is outside the 1 s video window, so the
        // change is refused.
        playing(SCHEDULED_QUEUE, "v0", SCHEDULE, 118500);
        assertFalse(enabled(next));

        playing(USER_QUEUE, "m1", USER, 10000);
        // tryPlayNext lets a change from a user-queue track happen mid-track, also when the next
        // track comes from PREV_QUEUE.
        tryPlayNext = true;
        assertTrue(enabled(next));
        assertTrue(enabled(totalTrack(PREV_QUEUE, "m2", USER)));
        caller.player.pause = true;
        // Pause blocks the change and also turns auto play off.
        CanChangeTrackResult paused = decide(next);
        assertFalse(paused.isEnableToPlay());
        assertFalse(paused.isNeedToAutoPlay());

        caller.player.pause = false;
        tryPlayNext = false;
        // A playing interrupting advert holds the next track, while a silence track gives way at
        // once.
        playing(ADVERTS_QUEUE_INTERRUPTED, "m1", ADVERTS, 10000);
        assertFalse(enabled(next));
        playing(SILENCE_QUEUE, "m1", SILENCE, 10000);
        assertTrue(enabled(next));
    }

    @Test
    void outdatedScheduledContentBreaksOnlyForAnotherPlaylistAndWhenConfigAllows() throws Throwable {
        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 10000);
        // Outdated content does not cut m1 for m2, which lies in the same music playlist, but v1
        // lies in pl-video and does cut, which also clears the flag.
        caller.mainDirector.setIsCurrentContentOutdated(true);
        assertFalse(enabled(totalTrack(SCHEDULED_QUEUE, "m2", SCHEDULE)));

        assertTrue(enabled(totalTrack(SCHEDULED_QUEUE, "v1", SCHEDULE)));
        assertFalse(caller.mainDirector.getIsCurrentContentOutdated().get());

        caller.mainDirector.setIsCurrentContentOutdated(true);
        // With canOutdatedContentBreak off, not even a track from another playlist may cut.
        caller.config.canOutdatedContentBreak = false;
        assertFalse(enabled(totalTrack(SCHEDULED_QUEUE, "v1", SCHEDULE)));

        // a track without a playlist, while a playlist has been scheduled for over a minute, is outdated
        assumeTrue(DateFormatter.calendarTrimDate(System.currentTimeMillis()).getTimeInMillis() >= 60000);
        PlayerTrack noPlaylist = track("m1", SCHEDULE);
        noPlaylist.playlist = null;
        // Both the main and the back director must mark a track without a playlist as outdated.
        for (BaseMainBackScheduleDirector director : List.of(caller.mainDirector, caller.backDirector)) {
            director.setIsCurrentContentOutdated(false);
            // The last-check time is zeroed by reflection, whether the field is a long or an
            // AtomicLong, before updateIsCurrentContentOutdated runs.
            Field lastCheck = director.getClass().getDeclaredField("lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis");
            lastCheck.setAccessible(true);
            if (lastCheck.getType() == long.class) {
                lastCheck.setLong(director, 0);
            } else {
                ((AtomicLong) lastCheck.get(director)).set(0);
            }
            director.updateIsCurrentContentOutdated(noPlaylist);
            assertTrue(director.getIsCurrentContentOutdated().get());
        }
    }

    @Test
    void silenceNextWaitsForTheEndOfTheTrack() throws Throwable {
        List<TotalMainQTrack> total = totalQueue();
        // The built total queue ends with a silence entry, which is taken here as the next track.
        TotalMainQTrack silence = total.get(total.size() - 1);
        assertEquals(SILENCE_QUEUE, silence.getQueueId());
        // At 239 s into 240 s the song has not ended, so silence waits; at 241 s it may start, and
        // silence never replaces silence.
        playing(USER_QUEUE, "m1", USER, 239000);
        assertFalse(enabled(silence));
        playing(USER_QUEUE, "m1", USER, 241000);
        assertTrue(enabled(silence));
        playing(SILENCE_QUEUE, "m1", SILENCE, 10000);
        assertFalse(enabled(silence));
    }

    @Test
    void oneClickNextCutsMusicAndStartsWhilePausedOnlyOnItsOwnAction() throws Throwable {
        TotalMainQTrack next = totalTrack(ONE_USER_CLICK_QUEUE, "m2", USER);
        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 10000);
        // A one-click track cuts a scheduled song mid-track, but pause blocks it unless the action
        // is its own PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE, which also asks for auto play.
        assertTrue(enabled(next));
        caller.player.pause = true;
        assertFalse(enabled(next));
        action = CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE;
        CanChangeTrackResult own = decide(next);
        assertTrue(own.isEnableToPlay());
        assertTrue(own.isNeedToAutoPlay());

        caller.player.pause = false;
        playing(ADVERTS_QUEUE_INTERRUPTED, "m1", ADVERTS, 1000);
        assertFalse(enabled(next));
        // A playing interrupting advert holds the one-click track until the player is in silence
        // mode.
        caller.player.silenceMode = true;
        assertTrue(enabled(next));
    }

    @Test
    void ordersNextCutsTheTrackOnlyWhenOrdersMayBreak() throws Throwable {
        TotalMainQTrack next = totalTrack(ORDERS_QUEUE, "o1", AUDIO_ORDER);
        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 10000);
        // An order waits while a song plays, unless orderBreak is set.
        assertFalse(enabled(next));
        orderBreak = true;
        assertTrue(enabled(next));

        orderBreak = false;
        playing(ORDERS_QUEUE, "o1", AUDIO_ORDER, 1000);
        assertFalse(enabled(next));
        // An order that follows a playing order waits, except in silence mode.
        caller.player.silenceMode = true;
        assertTrue(enabled(next));
    }

    @Test
    void advertsBreakAfterAMinuteOrWaitForTheEndWindowAndRespectSilenceMode() throws Throwable {
        playing(USER_QUEUE, "m1", USER, 10000);
        // At 10 s neither kind of advert cuts the song; after 61 s only the interrupting kind
        // does, and the non-interrupting kind waits for the end window at 239 s.
        assertFalse(enabled(ad(ADVERTS_QUEUE_INTERRUPTED, false)));
        assertFalse(enabled(ad(ADVERTS_QUEUE_NO_INTERRUPTED, false)));
        playing(USER_QUEUE, "m1", USER, 61000);
        assertTrue(enabled(ad(ADVERTS_QUEUE_INTERRUPTED, false)));
        assertFalse(enabled(ad(ADVERTS_QUEUE_NO_INTERRUPTED, false)));
        playing(USER_QUEUE, "m1", USER, 239000);
        assertTrue(enabled(ad(ADVERTS_QUEUE_NO_INTERRUPTED, false)));

        // With silenceModeForAdverts on, adverts flagged notPlayingInSilence are held even at 239
        // s, while an unflagged non-interrupting advert then passes even at 10 s.
        caller.player.silenceModeForAdverts = true;
        assertFalse(enabled(ad(ADVERTS_QUEUE_INTERRUPTED, true)));
        assertFalse(enabled(ad(ADVERTS_QUEUE_NO_INTERRUPTED, true)));
        playing(USER_QUEUE, "m1", USER, 10000);
        assertTrue(enabled(ad(ADVERTS_QUEUE_NO_INTERRUPTED, false)));
    }

    @Test
    void overImportantIgnoresPauseButNotAnUnbreakableExternalTrackAndHardNextForcesAll() throws Throwable {
        TotalMainQTrack next = totalTrack(OVER_IMPORTANT_QUEUE, "m2", API_EXTERNAL_TRACK);
        // An over-important next track ignores pause and asks for auto play, yet it cannot cut an
        // over-important external track that is playing.
        caller.player.pause = true;
        playing(SCHEDULED_QUEUE, "m1", SCHEDULE, 10000);
        CanChangeTrackResult overPause = decide(next);
        assertTrue(overPause.isEnableToPlay());
        assertTrue(overPause.isNeedToAutoPlay());
        playing(OVER_IMPORTANT_QUEUE, "m1", API_EXTERNAL_TRACK, 10000);
        assertFalse(enabled(next));

        // PLAY_NEXT_WHEN_PLAYER_ON_ERROR forces even a scheduled track in, mid-track and while
        // paused, and asks for auto play.
        action = CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_ON_ERROR;
        CanChangeTrackResult hard = decide(totalTrack(SCHEDULED_QUEUE, "m2", SCHEDULE));
        assertTrue(hard.isEnableToPlay());
        assertTrue(hard.isNeedToAutoPlay());
        action = null;
        // With nothing playing, the next track may always start.
        current = null;
        assertTrue(enabled(totalTrack(SCHEDULED_QUEUE, "m2", SCHEDULE)));
    }
}
