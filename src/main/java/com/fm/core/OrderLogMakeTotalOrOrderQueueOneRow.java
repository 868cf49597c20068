/*
 * Mutable record of one log row, filled field by field through setters and read back only through
 * toString. Any field never set prints as null, false or 0. The time, current-track and
 * player-state wrappers are printed through their own toString.
 */
package com.fm.core;

import com.fm.core.enums.AudioOrderCommandStateEnum;

import java.io.Serializable;

/**
 * One row of an order's log: when, where in the queue, and what the player was doing.
 */
public class OrderLogMakeTotalOrOrderQueueOneRow implements Serializable {

    private OrderLogDblTime time;
    private boolean needToPlayOnline;
    private long queueCount;
    private long myIndexInQueue;
    private AudioOrderCommandStateEnum localState;
    private OrderLogCurrPlayingTrack currPlayingTrack;
    private OrderLogPlayerStates playerStates;

    public void setTime(OrderLogDblTime time) {
        this.time = time;
    }

    public void setNeedToPlayOnline(boolean needToPlayOnline) {
        this.needToPlayOnline = needToPlayOnline;
    }

    public void setQueueCount(long queueCount) {
        this.queueCount = queueCount;
    }

    public void setMyIndexInQueue(long myIndexInQueue) {
        this.myIndexInQueue = myIndexInQueue;
    }

    public void setLocalState(AudioOrderCommandStateEnum localState) {
        this.localState = localState;
    }

    public void setCurrPlayingTrack(OrderLogCurrPlayingTrack currPlayingTrack) {
        this.currPlayingTrack = currPlayingTrack;
    }

    public void setPlayerStates(OrderLogPlayerStates playerStates) {
        this.playerStates = playerStates;
    }

    @Override
    public String toString() {
        // The index is printed before the count, e.g. "myIndexInQueue=2 of queueCount=5"; the
        // values are passed in a different order from the field list to match.
        return String.format("time=%s, needToPlayOnline=%s, myIndexInQueue=%s of queueCount=%s, localState=%s, currPlayingTrack=%s, playerStates=%s",
                time, needToPlayOnline, myIndexInQueue, queueCount, localState, currPlayingTrack, playerStates);
    }
}
