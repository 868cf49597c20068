/*
 * Immutable pair of a queue track and a flag that marks it as the one playing now, used for a
 * displayed list.
 */
package com.fm.core;

/**
 * A track of a displayed list, flagged when it is the one playing now.
 */
public class TrackFtFlagCurrPlaying {

    private final TotalMainQTrack totalMainQTrack;
    private final boolean currPlaying;

    public TrackFtFlagCurrPlaying(TotalMainQTrack totalMainQTrack, boolean currPlaying) {
        this.totalMainQTrack = totalMainQTrack;
        this.currPlaying = currPlaying;
    }

    public TotalMainQTrack getTotalMainQTrack() {
        return totalMainQTrack;
    }

    public boolean isCurrPlaying() {
        return currPlaying;
    }
}
