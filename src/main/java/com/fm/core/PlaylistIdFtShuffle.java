/*
 * Mutable bean pairing a playlist id with a shuffle flag; a new instance has a null id and shuffle
 * off.
 */
package com.fm.core;

/**
 * A playlist id with the user's shuffle choice for it.
 */
public class PlaylistIdFtShuffle {

    private String playlistId;
    private boolean shuffle;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }
}
