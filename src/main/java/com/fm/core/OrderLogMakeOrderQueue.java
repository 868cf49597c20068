package com.fm.core;

/**
 * Rows written each time the order queue is built.
 */
public class OrderLogMakeOrderQueue extends OrderLogRows {
}
