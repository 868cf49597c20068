/*
 * Mutable holder of three numbers about a queue, filled through its setters. All three start at 0
 * until they are set.
 */
package com.fm.core;

/**
 * Count and total length, in seconds, of a queue's tracks, with the time the queue last changed.
 */
public class TracksCountDurationTimestamp {

    private int tracksCount;
    private long tracksDuration;
    private long changeTimestamp;

    public int getTracksCount() {
        return tracksCount;
    }

    public void setTracksCount(int tracksCount) {
        this.tracksCount = tracksCount;
    }

    public long getTracksDuration() {
        return tracksDuration;
    }

    public void setTracksDuration(long tracksDuration) {
        this.tracksDuration = tracksDuration;
    }

    public void setChangeTimestamp(long changeTimestamp) {
        this.changeTimestamp = changeTimestamp;
    }
}
