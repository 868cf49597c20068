/*
 * Drives both track movers on the total queue as it is shown and compares the user queue
 * afterwards. check works out the expected order by applying the same remove and insert to the
 * idents read just before the move. Every move rebuilds the queues, so show() must refresh the
 * shared shown and movable lists before the next move. Indexes passed to the movers count only
 * tracks that belong to the user or scheduled queues.
 */
package com.fm.lib.core;

import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackFtFlagCurrPlaying;
import com.fm.lib.QueuesTestBase;
import com.fm.libcore4all.core.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Both movers, on the total queue as the program shows it: every user or scheduled track of the
 * list, in its new order, becomes the user queue.
 */
class TracksMoversTest extends QueuesTestBase {

    /**
     * Lets the method references of both movers share one checkAllMoves.
     */
    private interface Move {
        void apply(Model<List<TotalMainQTrack>> list, TotalMainQTrack track) throws Throwable;
    }

    private List<TotalMainQTrack> shown;
    private List<TotalMainQTrack> movable;

    private List<String> show() {
        shown = caller.indexed(totalQueue());
        // Only user or scheduled tracks can move; the indexes used in the checks count positions
        // in this sublist.
        movable = shown.stream().filter(TotalMainQTrack::isUserOrScheduledQueue).collect(Collectors.toList());
        return idents(movable);
    }

    private List<String> userQueue() {
        return idents(caller.queuesContainer.getUserQueueTracks());
    }

    /**
     * Applies the move to the shown list and checks the user queue against the expected order.
     */
    private void check(Move move, int movableIndex, List<String> before, int from, int to) throws Throwable {
        // A negative to means a delete. For example, before [a, b, c] with from 1 and to 0 gives
        // [b, a, c].
        List<String> expected = new ArrayList<>(before);
        String moved = expected.remove(from);
        if (to >= 0) {
            expected.add(to, moved);
        }
        // The mover gets the whole shown list wrapped in a Model, together with the chosen track.
        move.apply(new Model<>(shown), movable.get(movableIndex));
        assertEquals(expected, userQueue());
    }

    private void checkAllMoves(Move delete, Move toTheEnd, Move down, Move up) throws Throwable {
        List<String> before = show();
        // Deletes the second track, sends the first to the end, moves the first down one and the
        // second up one, reading the list anew before each.
        check(delete, 1, before, 1, -1);
        before = show();
        check(toTheEnd, 0, before, 0, before.size() - 1);
        before = show();
        check(down, 0, before, 0, 1);
        before = show();
        check(up, 1, before, 1, 0);
    }

    @Test
    void netMoverDeletesMovesToTheEndDownAndUp() throws Throwable {
        // Orders are cleared and the order queue rebuilt, so no order tracks sit in the shown
        // list.
        caller.db.orders.clear();
        caller.queuesContainer.fastRebuildOrderQueueAsSafe();
        TracksMoverForNetCli mover = TracksMoverForNetCli.getInstance().getObject();
        checkAllMoves(mover::deleteFromQueueOneTrackPane, mover::moveToTheEndOneTrackPane,
                mover::moveDownOneTrackPane, mover::moveUpOneTrackPane);

        // the first track cannot move up, nor the silence track at the end anywhere
        List<String> before = userQueue();
        // Refreshes the shown and movable lists for the current queues.
        show();
        mover.moveUpOneTrackPane(new Model<>(shown), movable.get(0));
        mover.moveDownOneTrackPane(new Model<>(shown), movable.get(movable.size() - 1));
        mover.deleteFromQueueOneTrackPane(new Model<>(shown), shown.get(shown.size() - 1));
        // None of the three moves changes the user queue.
        assertEquals(before, userQueue());
    }

    @Test
    void noNetMoverDeletesMovesToTheEndDownAndUpAndExchangesBothWays() throws Throwable {
        caller.db.orders.clear();
        caller.queuesContainer.fastRebuildOrderQueueAsSafe();
        TracksMoverForNoNetCli mover = TracksMoverForNoNetCli.getInstance().getObject();
        checkAllMoves(mover::deleteFromQueueOneTrackPane, mover::moveToTheEndOneTrackPane,
                mover::moveDownOneTrackPane, mover::moveUpOneTrackPane);

        List<String> before = show();
        // Moving position 3 to 1 shifts the tracks between them down one: [a, b, c, d] becomes [a,
        // d, b, c].
        mover.exchangeTracks(flagged(), 3, 1);
        List<String> expected = new ArrayList<>(before);
        expected.add(1, expected.remove(3));
        assertEquals(expected, userQueue());

        before = show();
        // Moving position 0 to 2 lands the track at 1, because the target is counted before the
        // track is taken out: [a, b, c, d] becomes [b, a, c, d].
        mover.exchangeTracks(flagged(), 0, 2);
        expected = new ArrayList<>(before);
        expected.add(1, expected.remove(0));
        assertEquals(expected, userQueue());
    }

    private List<TrackFtFlagCurrPlaying> flagged() {
        // Every track is flagged as not currently playing, in the order of movable, so exchange
        // indexes count movable tracks.
        return movable.stream().map(track -> new TrackFtFlagCurrPlaying(track, false)).collect(Collectors.toList());
    }
}
