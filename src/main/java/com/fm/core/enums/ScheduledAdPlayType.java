/*
 * Three ways to play an ad; the example schedules one ad of each.
 */
package com.fm.core.enums;

/**
 * How an ad is played: breaking the current track, after it ends, or muted over background video.
 */
public enum ScheduledAdPlayType {
    PLAY_TYPE_BREAK,
    PLAY_TYPE_END_TRACK,
    PLAY_TYPE_MUTE
}
