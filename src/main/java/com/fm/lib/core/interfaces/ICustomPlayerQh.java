/*
 * Declares the player contract: state queries (paused, stopped, blocked, silence mode, which kind
 * of track is playing), the current and last played track, timing values, and
 * changeTrackForNewQueues to switch playback to a given queue track with a silence flag and a
 * reason string. QhModuleInitializer stores one implementation and returns it from
 * getCustomPlayer. Several queries and the track switch declare Throwable, so callers must handle
 * any failure they raise.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.EnablePlayBackVideoEnum;

public interface ICustomPlayerQh {

    TotalMainQTrack getLastPlayedTrack();
    TotalMainQTrack getCurrentTrack();
    OrderLogCurrPlayingTrack getOrderLogCurrPlayingTrackAsSafe();
    OrderLogPlayerStates getOrderLogPlayerStates();
    boolean isPause();
    boolean isStopped();
    boolean isBlocked();
    boolean isSilenceMode();
    boolean isApiExternalTrackPlayingAndCanBeBreaked() throws Throwable;
    boolean isApiExternalTrackPlaying() throws Throwable;
    boolean isAudioOrderTrackPlaying() throws Throwable;
    boolean isAudioAnnounceTrackPlaying() throws Throwable;

    long getTimeBeforeTrackEnding() throws Throwable;

    long getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS();

    long getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS();

    /**
     * @return time in msec
     */
    long getCurrentTimeMsec() throws Throwable;

    boolean changeTrackForNewQueues(
        TotalMainQTrack totalMainQTrack, boolean silencePlay, String reason
    ) throws Throwable;

    String getCustomPlayerStateToLog();

    long getPureDuration() throws Throwable;

    EnablePlayBackVideoEnum determineEnablePlayBackVideoByCustomPlayerState();

    boolean isSilenceModeForAdverts();

    boolean isPresentInitedPlayers(TotalMainQTrack totalMainQTrack);
}
