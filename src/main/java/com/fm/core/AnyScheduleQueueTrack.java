/*
 * Wraps a PlayerTrack taken from a schedule playlist together with the playlist id and the index
 * it came from, so code that builds queues can spot repeats. Instances come from createInstance.
 * The static helpers then read lists of them, skipping null entries and treating a null or empty
 * list as empty. A track counts as a repeat when it has the same playlist id and index as any
 * item, or the same track ident as the list's last item.
 */
package com.fm.core;

import com.fm.core.enums.PlayerTrackSource;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A scheduled track that remembers the playlist and the index it was taken from.
 */
public class AnyScheduleQueueTrack {

    private final PlayerTrack playerTrack;
    private final String playlistId;
    private final int indexInPlaylist;

    protected AnyScheduleQueueTrack(PlayerTrack playerTrack, String playlistId, int indexInPlaylist) {
        this.playerTrack = playerTrack;
        this.playlistId = playlistId;
        this.indexInPlaylist = indexInPlaylist;
    }

    /**
     * A SCHEDULE player track of the track at index; with shuffled, trackList is the playlist's
     * shuffled order and index refers to it.
     */
    public static AnyScheduleQueueTrack createInstance(TrackList trackList, int index, AnyPlaylist playlist, boolean shuffled) {
        // The index both picks the track and becomes the PlayerTrack's indexInPlaylist, so it must
        // be valid for trackList. Offset and switch count start at 0, and no ad, order or external
        // logger is attached.
        PlayerTrack playerTrack = new PlayerTrack(trackList.get(index), playlist, PlayerTrackSource.SCHEDULE,
                index, 0, 0, null, null, null, false);
        // The playlist id is taken from playlist here and kept apart from the PlayerTrack's own
        // playlist field; playlist must not be null.
        return new AnyScheduleQueueTrack(playerTrack, playlist.getId(), index);
    }

    public PlayerTrack getPlayerTrack() {
        return playerTrack;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public int getIndexInPlaylist() {
        return indexInPlaylist;
    }

    public static PlayerTrack getFirst(List<AnyScheduleQueueTrack> items) {
        PlayerTrack result = null;
        // Returns null for a null or empty list, or when the first slot holds null; later items
        // are never looked at.
        if (!CollectionUtilsFm.isEmpty(items) && items.get(0) != null) {
            result = items.get(0).getPlayerTrack();
        }
        return result;
    }

    public static List<PlayerTrack> getAllItemsAsPlayerTracks(List<AnyScheduleQueueTrack> items) {
        List<PlayerTrack> result = new ArrayList<>();
        if (!CollectionUtilsFm.isEmpty(items)) {
            for (AnyScheduleQueueTrack item : items) {
                if (item != null) {
                    result.add(item.getPlayerTrack());
                }
            }
        }
        return result;
    }

    /**
     * True when the list already holds the same index of the same playlist.
     */
    public static boolean isContainsIndexInPlaylistAtCollection(List<AnyScheduleQueueTrack> items, AnyScheduleQueueTrack track) {
        boolean result = false;
        if (!CollectionUtilsFm.isEmpty(items)) {
            for (AnyScheduleQueueTrack item : items) {
                // track must not be null. Playlist ids are compared null-safely, so two null ids
                // count as equal when the indexes match.
                if (item != null && item.getIndexInPlaylist() == track.getIndexInPlaylist()
                        && ObjectUtils.nullSafeEquals(item.getPlaylistId(), track.getPlaylistId())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when the last track of the list has the same ident, so the two would play in a row.
     */
    public static boolean isTrackIdentEqualsToLastTrackIdentOfCollection(List<AnyScheduleQueueTrack> items, AnyScheduleQueueTrack track) {
        boolean result = false;
        if (!CollectionUtilsFm.isEmpty(items)) {
            // Only the last element is checked, and a null last element gives false. Both the last
            // item and track must have a player track with a track set.
            AnyScheduleQueueTrack last = items.get(items.size() - 1);
            result = last != null && ObjectUtils.nullSafeEquals(
                    last.getPlayerTrack().getTrack().ident, track.getPlayerTrack().getTrack().ident);
        }
        return result;
    }
}
