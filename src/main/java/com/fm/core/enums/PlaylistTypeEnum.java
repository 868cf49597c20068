/*
 * Two playlist kinds; the example's database makes only PLAIN ones.
 */
package com.fm.core.enums;

/**
 * A plain playlist holds its own tracks; a COMPLEX one is made of other playlists.
 */
public enum PlaylistTypeEnum {
    PLAIN,
    COMPLEX
}
