/*
 * Tags a PlayerTrack with the queue it belongs to and a display index, both of which can change.
 * Copies are made through SerializationUtils, so this class and everything it holds must stay
 * Serializable. A factory builds a placeholder audio track with no playlist or queue, and a helper
 * tests the queue tag.
 */
package com.fm.core;

import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.SerializationUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A player track in a total queue, tagged with the queue it came from.
 */
public class TotalMainQTrack implements Serializable {

    private static final String SINTETHIC_AUDIO_TRACK_IDENT = "sintethic_audio_track";

    private PrivacyQueueEnum queueId;
    private PlayerTrack playerTrack;
    /**
     * Place of the track in a displayed list.
     */
    private int index;

    public TotalMainQTrack(PrivacyQueueEnum queueId, PlayerTrack playerTrack) {
        this.queueId = queueId;
        this.playerTrack = playerTrack;
    }

    public PrivacyQueueEnum getQueueId() {
        return queueId;
    }

    public void setQueueId(PrivacyQueueEnum queueId) {
        this.queueId = queueId;
    }

    public PlayerTrack getPlayerTrack() {
        return playerTrack;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A deep copy; null for null.
     */
    public static TotalMainQTrack clone(TotalMainQTrack track) throws Exception {
        // Throws when the copy fails, unlike cloneCollectionAsSafe.
        return (TotalMainQTrack) SerializationUtils.getInstance().clone(track, false);
    }

    /**
     * Deep copies of every track; errors are logged, never thrown.
     */
    public static List<TotalMainQTrack> cloneCollectionAsSafe(IAppLogger appLogger, List<TotalMainQTrack> tracks) {
        return SerializationUtils.getInstance().cloneCollectionAsSafe(appLogger, tracks, false);
    }

    /**
     * An audio track that only serves to ask the player whether it is ready to play audio.
     */
    public static TotalMainQTrack createSintethicAudioTrack() {
        PlaylistBaseTrack track = new PlaylistBaseTrack(SINTETHIC_AUDIO_TRACK_IDENT, SINTETHIC_AUDIO_TRACK_IDENT, 0, true, false);
        // No playlist, source or queue is set, so code that reads them from this track must expect
        // null. Its duration is 0, and it is marked loaded and not video.
        PlayerTrack playerTrack = new PlayerTrack(track, null, null, 0, 0, 0, null, null, null, false);
        return new TotalMainQTrack(null, playerTrack);
    }

    public static boolean isUserOrScheduledQueue(TotalMainQTrack track) {
        // A null track gives false, and so does a null queue tag such as the synthetic track's.
        return track != null && (track.getQueueId() == PrivacyQueueEnum.USER_QUEUE
                || track.getQueueId() == PrivacyQueueEnum.SCHEDULED_QUEUE);
    }
}
