package com.fm.core.enums;

/**
 * State of an audio order's command, kept by the database API; the library only passes it on.
 */
public enum AudioOrderCommandStateEnum {
}
