/*
 * A scheduled queue that keeps every behaviour of AnyScheduledQueue and only reports itself as
 * SCHEDULED_QUEUE.
 */
package com.fm.lib.core;

import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.interfaces.IPlayerQueueChecker;

public class ScheduledQueue extends AnyScheduledQueue {

    public ScheduledQueue(IPlayerQueueChecker checker) {
        super(checker);
    }


    @Override
    public PrivacyQueueEnum getQueueId() {
        return PrivacyQueueEnum.SCHEDULED_QUEUE;
    }


}
