/*
 * Pairs a track list with a map from track ident to the member playlist that holds it.
 * convertNullToTracksLict turns a null holder into an empty one, so callers never get null back.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A playlist's tracks together with, for a COMPLEX playlist, the id of the member playlist that
 * holds each track (keyed by track ident).
 */
public class TrackListFtPlaylistTracks implements Serializable {

    private TrackList trackList = new TrackList();
    private HashMap<String, String> playlistTracks = new HashMap<>();

    public TrackListFtPlaylistTracks() {
    }

    public TrackListFtPlaylistTracks(TrackList trackList, Map<String, String> playlistTracks) {
        this.trackList = trackList;
        // The map is copied into a new HashMap, so an immutable Map.of() can be passed in. The
        // track list is kept as given, so later changes to the caller's list show here.
        this.playlistTracks = new HashMap<>(playlistTracks);
    }

    public TrackList getTrackList() {
        return trackList;
    }

    public Map<String, String> getPlaylistTracks() {
        return playlistTracks;
    }

    /**
     * Returns the argument itself when it is not null, else a new holder with an empty list and an
     * empty map.
     */
    public static TrackListFtPlaylistTracks convertNullToTracksLict(TrackListFtPlaylistTracks trackList) {
        TrackListFtPlaylistTracks result = trackList;
        if (result == null) {
            result = new TrackListFtPlaylistTracks();
        }
        return result;
    }
}
