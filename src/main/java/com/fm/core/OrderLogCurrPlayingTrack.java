/*
 * Holds one track ident for a log row; toString prints the ident, or the word null when the ident
 * is null.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * The track the player was playing when an order's log row was written; filled by the player.
 */
public class OrderLogCurrPlayingTrack implements Serializable {

    private final String trackIdent;

    public OrderLogCurrPlayingTrack(String trackIdent) {
        this.trackIdent = trackIdent;
    }

    @Override
    public String toString() {
        return String.valueOf(trackIdent);
    }
}
