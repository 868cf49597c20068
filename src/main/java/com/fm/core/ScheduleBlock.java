/*
 * Value class for one block: a type, an id, and a start and end second. equals and hashCode use
 * all four fields, so two blocks that differ only in time are not equal.
 */
package com.fm.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * One block of a day's schedule; start and end are seconds from the day's start.
 */
public class ScheduleBlock implements Serializable {

    /**
     * "playlist" for a playlist block.
     */
    public String type;
    public String id;
    private int start;
    private int end;

    public ScheduleBlock(String type, String id, int start, int end) {
        this.type = type;
        this.id = id;
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ScheduleBlock)) {
            return false;
        }
        ScheduleBlock block = (ScheduleBlock) other;
        return start == block.start && end == block.end
                && Objects.equals(type, block.type) && Objects.equals(id, block.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal blocks always give equal
        // hashes.
        return Objects.hash(type, id, start, end);
    }
}
