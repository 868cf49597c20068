/*
 * Wraps the player's state text for a log row; toString gives that text, or null when none was
 * given.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * The player's states when an order's log row was written; filled by the player.
 */
public class OrderLogPlayerStates implements Serializable {

    private final String states;

    public OrderLogPlayerStates(String states) {
        this.states = states;
    }

    @Override
    public String toString() {
        return String.valueOf(states);
    }
}
