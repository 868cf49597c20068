/*
 * Describes one advert due at a time: its content key, its play type, and whether it stays silent
 * during silence playback. These values are fixed, while the announce state changes as the ad is
 * handled. Matching ignores that state, so an ad can be found in a list where its copy is in a
 * different state.
 */
package com.fm.core;

import com.fm.core.enums.AnnounceState;
import com.fm.core.enums.ScheduledAdPlayType;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * An advert due at a time. A freshly loaded ad is ENABLE_TO_PLAY.
 */
public class ScheduledAd implements Serializable {

    private final String contentIdOrAudionId;
    private final long timestamp;
    private final ScheduledAdPlayType playType;
    private final boolean notPlayingInSilence;
    private AnnounceState announceState = AnnounceState.ENABLE_TO_PLAY;

    /**
     * @param contentIdOrAudionId key of the ad's track in the announce TrackCache
     * @param timestamp ms, when the ad is due
     */
    public ScheduledAd(String contentIdOrAudionId, long timestamp, ScheduledAdPlayType playType, boolean notPlayingInSilence) {
        this.contentIdOrAudionId = contentIdOrAudionId;
        this.timestamp = timestamp;
        this.playType = playType;
        this.notPlayingInSilence = notPlayingInSilence;
    }

    public String getContentIdOrAudionId() {
        return contentIdOrAudionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ScheduledAdPlayType getPlayType() {
        return playType;
    }

    public boolean isNotPlayingInSilence() {
        return notPlayingInSilence;
    }

    public AnnounceState getAnnounceState() {
        return announceState;
    }

    public void setAnnounceState(AnnounceState announceState) {
        this.announceState = announceState;
    }

    /**
     * Equal in every field but the announce state.
     */
    public boolean isEqualsWOAnnounceState(ScheduledAd other) {
        // A null other gives false. Ids are compared null-safely, the timestamp and flag by value,
        // and the play type by enum identity.
        return other != null && timestamp == other.timestamp && playType == other.playType
                && notPlayingInSilence == other.notPlayingInSilence
                && Objects.equals(contentIdOrAudionId, other.contentIdOrAudionId);
    }

    /**
     * The first ad of the list that equals ad in every field but the announce state, or null.
     */
    public static ScheduledAd findScheduleAdInList(List<ScheduledAd> list, ScheduledAd ad) {
        ScheduledAd result = null;
        // list and its items must be non-null. The first match wins, so a later duplicate in the
        // list is never returned.
        for (ScheduledAd item : list) {
            if (item.isEqualsWOAnnounceState(ad)) {
                result = item;
                break;
            }
        }
        return result;
    }
}
