/*
 * Fixed string ids for the playlists the library makes itself. The two checks compare a track's
 * ident or a playlist's id with the silence id, and both give false on null.
 */
package com.fm.core.enums;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;

/**
 * Ids of the playlists that the library makes itself. The silence playlist's one track carries the
 * same id as its ident.
 */
public enum AbstractPlaylistTypeStrEnum {
    SILENCE_PLAYLIST_ID("silence"),
    ORDER_PLAYLIST_ID("order"),
    ANNOUNCE_PLAYLIST_ID("announce");

    private final String id;

    AbstractPlaylistTypeStrEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static boolean isSilenceTrack(PlaylistBaseTrack track) {
        // The constant's id is the receiver of equals, so a track with a null ident also gives
        // false.
        return track != null && SILENCE_PLAYLIST_ID.getId().equals(track.ident);
    }

    public static boolean isSilencePlayList(AnyPlaylist playlist) {
        return playlist != null && SILENCE_PLAYLIST_ID.getId().equals(playlist.getId());
    }
}
