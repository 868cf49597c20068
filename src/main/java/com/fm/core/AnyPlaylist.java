/*
 * Holds a playlist's id, name, type and total length, plus two track lists: one in stored order
 * and one shuffled. The constructor fills neither list, so callers set them afterwards. Static
 * factories build PLAIN playlists whose id and name both come from AbstractPlaylistTypeStrEnum,
 * and only the silence one gets its track list here. Two helpers work on ids and times: one maps a
 * track of a COMPLEX playlist to the member playlist that holds it, and one finds the month start
 * that bounds a rotation period.
 */
package com.fm.core;

import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.DateFormatter;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Map;

/**
 * A playlist. Its tracks are filled by IDbApiReadQh.loadPlaylistTracks(Shuffle)AsSafe.
 */
public class AnyPlaylist implements Serializable {

    public String id;
    public String name;
    /**
     * Total length of the playlist's tracks, in seconds.
     */
    public long durationAudio;
    private PlaylistTypeEnum playlistType;
    /**
     * Both lists stay null until their setters are called, so getTracks and getShuffledTracks may
     * return null.
     */
    private TrackListFtPlaylistTracks tracks;
    private TrackListFtPlaylistTracks shuffledTracks;

    public AnyPlaylist(String id, String name, PlaylistTypeEnum playlistType, long durationAudio) {
        this.id = id;
        this.name = name;
        this.playlistType = playlistType;
        this.durationAudio = durationAudio;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PlaylistTypeEnum getPlaylistType() {
        return playlistType;
    }

    public TrackListFtPlaylistTracks getTracks() {
        return tracks;
    }

    public void setTracks(TrackListFtPlaylistTracks tracks) {
        this.tracks = tracks;
    }

    public TrackListFtPlaylistTracks getShuffledTracks() {
        return shuffledTracks;
    }

    public void setShuffledTracks(TrackListFtPlaylistTracks shuffledTracks) {
        this.shuffledTracks = shuffledTracks;
    }

    /**
     * The playlist that audio order tracks are played from.
     */
    public static AnyPlaylist createOrderPlaylist() {
        String id = AbstractPlaylistTypeStrEnum.ORDER_PLAYLIST_ID.getId();
        // Starts with duration 0 and no track list, so getTracks returns null until setTracks is
        // called.
        return new AnyPlaylist(id, id, PlaylistTypeEnum.PLAIN, 0);
    }

    /**
     * The playlist that one advert track is played from.
     */
    public static AnyPlaylist createAnnouncePlaylist(ILocalization iLocalization) {
        String id = AbstractPlaylistTypeStrEnum.ANNOUNCE_PLAYLIST_ID.getId();
        return new AnyPlaylist(id, id, PlaylistTypeEnum.PLAIN, 0);
    }

    /**
     * The silence playlist: one silence track of durationSec.
     */
    public static AnyPlaylist createSilencePlaylist(ILocalization iLocalization, int durationSec) {
        String id = AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID.getId();
        AnyPlaylist result = new AnyPlaylist(id, id, PlaylistTypeEnum.PLAIN, durationSec);
        TrackList trackList = new TrackList();
        // The track reuses the playlist id as its ident and name, and is marked loaded and not
        // video; the wrapper gets an empty immutable map.
        trackList.add(new PlaylistBaseTrack(id, id, durationSec, true, false));
        result.setTracks(new TrackListFtPlaylistTracks(trackList, Map.of()));
        return result;
    }

    /**
     * Start of the rotation period that holds ms: 00:00 of the first day of its local month.
     */
    public static long getRotationStartAudio(long ms) {
        Calendar result = DateFormatter.calendarTrimTime(ms);
        // The time of day comes from calendarTrimTime, and setting DAY_OF_MONTH to 1 moves the
        // date to the month's first day; e.g. ms on the 17th at 14:05 gives the 1st of that month
        // at 00:00 in the Calendar's zone.
        result.set(Calendar.DAY_OF_MONTH, 1);
        return result.getTimeInMillis();
    }

    /**
     * For a COMPLEX playlist the id of the member playlist that holds the track, else playlistId.
     */
    public static String getRealPlaylistIdentByTrackId(String trackIdent, String playlistId,
                                                       PlaylistTypeEnum playlistType,
                                                       Map<String, String> playlistTracks) {
        String result = playlistId;
        // Falls back to playlistId when the type is not COMPLEX, the map is null, or the map has
        // no entry for trackIdent; e.g. COMPLEX with {t1→p7} maps t1 to p7 but maps t2 to
        // playlistId.
        if (playlistType == PlaylistTypeEnum.COMPLEX && playlistTracks != null
                && playlistTracks.get(trackIdent) != null) {
            result = playlistTracks.get(trackIdent);
        }
        return result;
    }
}
