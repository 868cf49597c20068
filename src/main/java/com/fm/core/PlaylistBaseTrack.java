/*
 * Holds a track's ident, name, length in seconds, and its loaded and video flags. All fields are
 * public, and the no-argument constructor leaves them null, 0 and false.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * One track of a playlist as the database holds it.
 */
public class PlaylistBaseTrack implements Serializable {

    public String ident;
    public String name;
    public long durationSeconds;
    /**
     * True once the track's file is loaded.
     */
    public boolean loaded;
    /**
     * True for a video track, false for music.
     */
    public boolean video;

    public PlaylistBaseTrack() {
    }

    public PlaylistBaseTrack(String ident, String name, long durationSeconds, boolean loaded, boolean video) {
        this.ident = ident;
        this.name = name;
        this.durationSeconds = durationSeconds;
        this.loaded = loaded;
        this.video = video;
    }

    public String getTrackIdent() {
        return ident;
    }
}
