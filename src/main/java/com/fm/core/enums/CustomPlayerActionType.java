/*
 * Each constant names a reason for the player worker to switch track; the example sends PLAY_NEXT
 * and PLAY_PREV.
 */
package com.fm.core.enums;

/**
 * Actions that CustomPlayerOperationsThread takes from its event queue.
 */
public enum CustomPlayerActionType {
    PLAY_NEXT,
    PLAY_PREV,
    PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE,
    PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE,
    PLAY_NEXT_TRACK_AFTER_JACK_PAUSE_FLAG_WAS_RESETED,
    PLAY_NEXT_WHEN_PLAYER_IS_NOT_RESPONDING,
    PLAY_NEXT_WHEN_PLAYER_ON_ERROR
}
