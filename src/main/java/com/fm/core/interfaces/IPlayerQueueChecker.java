/*
 * Two checks that the caller makes on queued tracks: whether one track can play, and which
 * scheduled tracks to keep. The example answers from its file cache and the main user queue.
 */
package com.fm.core.interfaces;

import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlayerTrack;

import java.util.List;

/**
 * The program's check of scheduled tracks, handed to each queues container by the library's
 * caller.
 */
public interface IPlayerQueueChecker {

    boolean isTrackAvailable(PlayerTrack playerTrack);

    /**
     * @return the tracks to keep, in order
     */
    List<AnyScheduleQueueTrack> checkAnyScheduleQueueTracks(List<AnyScheduleQueueTrack> tracks);
}
