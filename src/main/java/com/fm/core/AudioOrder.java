/*
 * Carries a track order's local and server ids, the ordered track ident and a command state, plus
 * an OrderLog that starts empty and can be replaced. Two static helpers build text for logs: an
 * error line naming the place and the server id, and a one-line summary of the order's fields.
 */
package com.fm.core;

import com.fm.core.enums.AudioOrderCommandStateEnum;

import java.io.Serializable;

/**
 * A listener's order of a track, with the log of how it went through the queues.
 */
public class AudioOrder implements Serializable {

    private final Long id;
    private final Long serverId;
    private final String trackIdent;
    private AudioOrderCommandStateEnum commandState;
    /**
     * Created together with the order, so getOrderLog is never null unless setOrderLog is given
     * null.
     */
    private OrderLog orderLog = new OrderLog();

    public AudioOrder(Long id, Long serverId, String trackIdent, AudioOrderCommandStateEnum commandState) {
        this.id = id;
        this.serverId = serverId;
        this.trackIdent = trackIdent;
        this.commandState = commandState;
    }

    public Long getId() {
        return id;
    }

    public Long getServerId() {
        return serverId;
    }

    public String getTrackIdent() {
        return trackIdent;
    }

    public AudioOrderCommandStateEnum getCommandState() {
        return commandState;
    }

    public OrderLog getOrderLog() {
        return orderLog;
    }

    public void setOrderLog(OrderLog orderLog) {
        this.orderLog = orderLog;
    }

    public static String makeErrorMessage(String place, Long audioOrderServerId) {
        // e.g. place "queue" with server id 42 gives "queue: error, audioOrder serverId = 42"; a
        // null id prints as null.
        return String.format("%s: error, audioOrder serverId = %s", place, audioOrderServerId);
    }

    public static StringBuilder createDebugInfo(AudioOrder audioOrder) {
        // Returned as a StringBuilder, so callers can keep appending before they turn it into
        // text; audioOrder must not be null.
        StringBuilder result = new StringBuilder();
        result.append("audioOrder: id = ").append(audioOrder.getId())
                .append(", serverId = ").append(audioOrder.getServerId())
                .append(", trackIdent = ").append(audioOrder.getTrackIdent())
                .append(", commandState = ").append(audioOrder.getCommandState());
        return result;
    }
}
