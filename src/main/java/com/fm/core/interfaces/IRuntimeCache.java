/*
 * Gives the library the caller's cached data: week schedules for music and background video,
 * playlists by id, the shuffle and audio-playlist switches, and the advert track cache, which
 * reLoadAdvertsTracksToCacheAsSafe refreshes. Both week lists count from Monday at index 0, so
 * index 6 is Sunday.
 */
package com.fm.core.interfaces;

import com.fm.core.AnyPlaylist;
import com.fm.core.Schedule;
import com.fm.core.TrackCache;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The program's runtime cache, handed in by the library's caller.
 */
public interface IRuntimeCache {

    /**
     * @return seven day schedules, Monday = 0
     */
    List<Schedule> getWeekSchedule();

    /**
     * @return seven day schedules of background video, Monday = 0
     */
    List<Schedule> getWeekBackgroundSchedule();

    boolean isEnableAudioPlaylists();

    boolean isNeedToShuffleByPlaylistAsSafe(AnyPlaylist playlist, DateTime dateTime);

    /**
     * @return a copy of the playlist, or null when there is none with that id
     */
    AnyPlaylist getPlaylistCloneById(String id);

    void reLoadAdvertsTracksToCacheAsSafe();

    TrackCache getAnnounceTrackCache();
}
