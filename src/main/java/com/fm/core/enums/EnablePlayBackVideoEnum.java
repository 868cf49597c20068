package com.fm.core.enums;

/**
 * Whether background video may play, as the player decides; the library only passes it on.
 */
public enum EnablePlayBackVideoEnum {
}
