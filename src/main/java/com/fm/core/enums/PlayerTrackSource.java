/*
 * The example's player compares these to tell what is playing.
 */
package com.fm.core.enums;

/**
 * Where a player track came from.
 */
public enum PlayerTrackSource {
    USER,
    SCHEDULE,
    AUDIO_ORDER,
    ADVERTS,
    SILENCE,
    API_EXTERNAL_TRACK
}
