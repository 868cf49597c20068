/*
 * Declares read access to stored data: pending audio orders selected by video flag and sound-card
 * index, a single order or track by id, playlist track loading in plain or shuffle form, scheduled
 * ads between a start and end time in milliseconds, and the config setting.
 */
package com.fm.lib.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

public interface IDbApiReadQh {
    List<AudioOrder> getNextOrderTrackToPlay(
        IAppLogger appLogger, ObjectMapper objectMapper, boolean isVideoTrack, int soundCardIndex
    );
    AudioOrder getAudioOrderById(
        IAppLogger appLogger, ObjectMapper objectMapper, Long id
    ) throws Throwable;
    PlaylistBaseTrack getTrackByIdent(String id);
    AnyPlaylist loadPlaylistTracksAsSafe(AnyPlaylist anyPlaylist);
    AnyPlaylist loadPlaylistTracksShuffleAsSafe(AnyPlaylist anyPlaylist);
    List<ScheduledAd> loadScheduleAd(long startTimeMs, long endTimeMs);
    ConfigSetting getConfigSettingAsSafe();
}
