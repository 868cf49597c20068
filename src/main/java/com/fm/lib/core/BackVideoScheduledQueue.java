/*
 * A scheduled queue for the back video player: it keeps AnyScheduledQueue's behaviour with the
 * given checker and reports itself as BACK_VIDEO_QUEUE.
 */
package com.fm.lib.core;

import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.interfaces.IPlayerQueueChecker;

//Scheduled queue for back video
public class BackVideoScheduledQueue extends AnyScheduledQueue {

    public BackVideoScheduledQueue(IPlayerQueueChecker playerQueueCheckerParam) {
        super(playerQueueCheckerParam);
    }

    @Override
    public PrivacyQueueEnum getQueueId() {
        return PrivacyQueueEnum.BACK_VIDEO_QUEUE;
    }
}
