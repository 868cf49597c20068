/*
 * Declares a player queue that reports whether it is loading and accepts a replacement list of
 * scheduled playlist ranges.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.SchedulePlaylistRange;

import java.util.Calendar;
import java.util.List;

public interface BasePlayerQueueInterface {
    boolean isLoading();
    public void updateScheduledPlaylists(List<SchedulePlaylistRange> newScheduleSettingsList, Calendar calendar, String str) throws Throwable;
}
