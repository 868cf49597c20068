/*
 * Playlist tracks in play order with wrap-around stepping: getNext(i) returns i + 1, or 0 past the
 * last index, so with three tracks getNext(2) = 0.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Tracks of a playlist, in play order.
 */
public class TrackList extends ArrayList<PlaylistBaseTrack> {

    public TrackList() {
    }

    public TrackList(Collection<PlaylistBaseTrack> tracks) {
        super(tracks);
    }

    /**
     * The index after index, back to 0 after the last one.
     */
    public int getNext(int index) {
        int next = index + 1;
        // An empty list always gives 0 here.
        if (next >= size()) {
            next = 0;
        }
        return next;
    }
}
