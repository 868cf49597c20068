package com.fm.libcore4all.core.interfaces;

/**
 * Handle of a worker's sleep, made by BaseSwingWorkerProvider.createThreadSleepBreaker().
 */
public interface ThreadSleepBreaker {
}
