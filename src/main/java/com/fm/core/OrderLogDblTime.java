/*
 * Wraps an epoch-ms moment; toString prints it as java.util.Date text in the default time zone.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.Date;

/**
 * A moment of an order's log, in ms.
 */
public class OrderLogDblTime implements Serializable {

    private final long timeMs;

    public OrderLogDblTime(long timeMs) {
        this.timeMs = timeMs;
    }

    @Override
    public String toString() {
        return new Date(timeMs).toString();
    }
}
