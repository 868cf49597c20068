/*
 * Three states a scheduled ad can move through.
 */
package com.fm.core.enums;

/**
 * State of a scheduled ad: freshly loaded, already taken into an advert queue, or given up.
 */
public enum AnnounceState {
    ENABLE_TO_PLAY,
    PRESENT_IN_SUBQUEUE,
    DISABLED
}
