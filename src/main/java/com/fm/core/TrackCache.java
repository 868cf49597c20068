/*
 * Looks up tracks by id in a private map filled from the constructor's argument, so later changes
 * to that argument do not reach the cache.
 */
package com.fm.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks by id, as the runtime cache holds the advert tracks.
 */
public class TrackCache {

    private final Map<String, PlaylistBaseTrack> tracks = new HashMap<>();

    public TrackCache(Map<String, PlaylistBaseTrack> tracks) {
        // putAll copies the entries; the map passed in must not be null.
        this.tracks.putAll(tracks);
    }

    /**
     * @return the track, or null when the cache has none with that id
     */
    public PlaylistBaseTrack getTrack(String id) {
        return tracks.get(id);
    }
}
