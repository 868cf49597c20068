/*
 * Describes one slot of a planned schedule queue: the track, its index in its playlist, the
 * playlist ids and the time it would start. createInstance fills every field except globalId,
 * which stays 0 until setGlobalIds numbers a whole list by position. Call setGlobalIds again
 * whenever the list is reordered or shortened.
 */
package com.fm.core;

import java.util.Date;
import java.util.List;

/**
 * A track of the ideal schedule queue, with the time it would start.
 */
public class IdealQueueTrack {

    private int globalId;
    private int index;
    private PlaylistBaseTrack track;
    private String playlistId;
    private Date start;
    private String realPlaylistIdent;
    private boolean shuffled;

    public static IdealQueueTrack createInstance(int index, PlaylistBaseTrack track, String playlistId, Date start,
                                                 String realPlaylistIdent, boolean shuffled) {
        IdealQueueTrack result = new IdealQueueTrack();
        result.index = index;
        result.track = track;
        result.playlistId = playlistId;
        result.start = start;
        result.realPlaylistIdent = realPlaylistIdent;
        result.shuffled = shuffled;
        return result;
    }

    /**
     * Numbers the tracks 0, 1, 2 ... in list order and returns the same list.
     */
    public static List<IdealQueueTrack> setGlobalIds(List<IdealQueueTrack> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            // Overwrites any earlier numbering; e.g. a list of three gets 0, 1, 2. Removing the
            // middle item afterwards leaves 0, 2 until this runs again.
            tracks.get(i).globalId = i;
        }
        return tracks;
    }

    public int getGlobalId() {
        return globalId;
    }

    public int getIndex() {
        return index;
    }

    public PlaylistBaseTrack getTrack() {
        return track;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public Date getStart() {
        return start;
    }
}
