/*
 * Decides from a track's own fields alone whether the track is fit to be offered for play.
 */
package com.fm.utils;

import com.fm.core.PlaylistBaseTrack;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.libcore4all.utils.StringUtils;

public final class TrackUtils {

    private TrackUtils() {
    }

    /**
     * Whether the track may be played at all: it is present, has an ident and a positive length.
     * Whether it is loaded is checked apart by the callers.
     */
    public static boolean isAvailable(PlaylistBaseTrack track, IRuntimeCache runtimeCache) {
        boolean available = false;
        // The null check comes first, so the field reads cannot throw; a track of 0 seconds or
        // with an empty ident is not available.
        if (track != null && !StringUtils.isEmpty(track.ident) && track.durationSeconds > 0) {
            available = true;
        }
        return available;
    }
}
