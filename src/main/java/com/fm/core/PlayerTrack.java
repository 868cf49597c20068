/*
 * Bundles what the player needs to play one item: the track, its playlist and index, the source,
 * the resume offset, and an optional ad, order and external-request logger. Most fields are public
 * and may change after construction; only needToPlayOnline is fixed by the constructor. Content
 * type and silence are derived from the track. createSettingsForUserTracks rewrites the source and
 * offset in place.
 */
package com.fm.core;

import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlayerTrackSource;

import java.io.Serializable;

/**
 * A track as the player gets it: the track, its playlist, where it came from and where to resume.
 */
public class PlayerTrack implements Serializable {

    public PlaylistBaseTrack track;
    public AnyPlaylist playlist;
    public PlayerTrackSource playerTrackSource;
    public int indexInPlaylist;
    /**
     * Position to start playing from, in ms.
     */
    public long offsetMs;
    /**
     * The player's count of switched tracks when this track was remembered for recovery.
     */
    public long currSuccessSwitchedTracksCount;
    public ScheduledAd scheduledAd;
    public AudioOrder audioOrder;
    public ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger;
    private boolean needToPlayOnline;

    public PlayerTrack(PlaylistBaseTrack track, AnyPlaylist playlist, PlayerTrackSource playerTrackSource,
                       int indexInPlaylist, long offsetMs, long currSuccessSwitchedTracksCount,
                       ScheduledAd scheduledAd, AudioOrder audioOrder,
                       ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger, boolean needToPlayOnline) {
        this.track = track;
        this.playlist = playlist;
        this.playerTrackSource = playerTrackSource;
        this.indexInPlaylist = indexInPlaylist;
        this.offsetMs = offsetMs;
        this.currSuccessSwitchedTracksCount = currSuccessSwitchedTracksCount;
        this.scheduledAd = scheduledAd;
        this.audioOrder = audioOrder;
        this.apiExtSetPlayerTrackLogger = apiExtSetPlayerTrackLogger;
        this.needToPlayOnline = needToPlayOnline;
    }

    public PlaylistBaseTrack getTrack() {
        return track;
    }

    public int getDurationSec() {
        // Casts the long seconds down to int; track must not be null.
        return (int) track.durationSeconds;
    }

    public ContentType getContentType() {
        // Silence is tested first, so a silence track flagged as video still counts as SILENCE.
        // Otherwise the video flag gives VIDEO, and everything else is MUSIC.
        ContentType result = ContentType.MUSIC;
        if (isSilence()) {
            result = ContentType.SILENCE;
        } else if (track.video) {
            result = ContentType.VIDEO;
        }
        return result;
    }

    public boolean isSilence() {
        return AbstractPlaylistTypeStrEnum.isSilenceTrack(track);
    }

    public boolean isNeedToPlayOnline() {
        return needToPlayOnline;
    }

    /**
     * True when the track comes from the external API.
     */
    public boolean isApiExternalTrackPlaying() {
        return playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK;
    }

    /**
     * Makes this a user track, played from its start.
     */
    public void createSettingsForUserTracks() {
        playerTrackSource = PlayerTrackSource.USER;
        // Clearing the offset makes a track that was being resumed start again at 0 ms.
        offsetMs = 0L;
    }
}
