/*
 * One event kind; on it, the example updates the main director.
 */
package com.fm.core.enums;

/**
 * Events for the schedules updater.
 */
public enum SchedulesDirectorTaskEnum {
    UPDATE_PLAYER_QUEUE_MAIN
}
