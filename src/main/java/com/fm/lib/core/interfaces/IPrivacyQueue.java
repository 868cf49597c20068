/*
 * Declares a queue tagged with a PrivacyQueueEnum id that can remove the first or all entries for
 * a track and reports a change time.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.PlayerTrack;
import com.fm.core.enums.PrivacyQueueEnum;

public interface IPrivacyQueue {

    PrivacyQueueEnum getQueueId();

    void removeFirstPlayerTrack(PlayerTrack playerTrack);
    void removeAllPlayerTrack(PlayerTrack playerTrack);
    long getChangeTime();
}
