/*
 * Pairs a playlist with a start and an end Date and checks their order once, when the range is
 * built.
 */
package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;
import java.util.Date;

/**
 * A playlist scheduled from start to end.
 */
public class SchedulePlaylistRange implements Serializable {

    private static final String TAG = SchedulePlaylistRange.class.getSimpleName();

    public AnyPlaylist playlist;
    public Date start;
    public Date end;

    /**
     * A range that ends before it starts is logged; it is kept as given.
     */
    public SchedulePlaylistRange(IAppLogger appLogger, AnyPlaylist playlist, Date start, Date end) {
        this.playlist = playlist;
        this.start = start;
        this.end = end;
        // appLogger, playlist, start and end must all be non-null. before is strict, so a range
        // whose start equals its end is not logged.
        if (end.before(start)) {
            appLogger.logError(TAG, String.format("range of playlist [%s] ends before it starts: %s - %s",
                    playlist.getName(), start, end), null);
        }
    }
}
