/*
 * Groups an audio order's two row lists: one for builds of the order queue and one for builds of
 * the total queue. Both start empty, so callers can add rows at once, and either list can be
 * replaced whole through its setter.
 */
package com.fm.core;

import java.io.Serializable;

/**
 * Log of an audio order: the rows written while the order queue and the total queue were built.
 */
public class OrderLog implements Serializable {

    private OrderLogMakeOrderQueue orderLogMakeOrderQueue = new OrderLogMakeOrderQueue();
    private OrderLogMakeTotalQueue orderLogMakeTotalQueue = new OrderLogMakeTotalQueue();

    public OrderLogMakeOrderQueue getOrderLogMakeOrderQueue() {
        return orderLogMakeOrderQueue;
    }

    public void setOrderLogMakeOrderQueue(OrderLogMakeOrderQueue orderLogMakeOrderQueue) {
        this.orderLogMakeOrderQueue = orderLogMakeOrderQueue;
    }

    public OrderLogMakeTotalQueue getOrderLogMakeTotalQueue() {
        return orderLogMakeTotalQueue;
    }

    public void setOrderLogMakeTotalQueue(OrderLogMakeTotalQueue orderLogMakeTotalQueue) {
        this.orderLogMakeTotalQueue = orderLogMakeTotalQueue;
    }
}
