/*
 * Append-only list of log rows kept in insertion order.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one part of an audio order's log, oldest first.
 */
public class OrderLogRows implements Serializable {

    private final List<OrderLogMakeTotalOrOrderQueueOneRow> rows = new ArrayList<>();

    public void addOrderLogMakeTotalOrOrderQueueOneRow(OrderLogMakeTotalOrOrderQueueOneRow row) {
        rows.add(row);
    }

    public List<OrderLogMakeTotalOrOrderQueueOneRow> getRows() {
        // Returns the live list, not a copy, so changes made through it change this log.
        return rows;
    }
}
