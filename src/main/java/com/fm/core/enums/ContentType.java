/*
 * Kinds of content; isVideo is true only for VIDEO.
 */
package com.fm.core.enums;

public enum ContentType {
    VIDEO,
    MUSIC,
    SILENCE;

    public boolean isVideo() {
        return this == VIDEO;
    }
}
