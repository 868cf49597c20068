package com.fm.core;

/**
 * Rows written each time the total main queue is built.
 */
public class OrderLogMakeTotalQueue extends OrderLogRows {
}
