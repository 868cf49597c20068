package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.SchedulePlaylistRange;
import com.fm.lib.core.interfaces.BasePlayerQueueInterface;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.ILocalization;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/*
This class builds the back video player queue from the background schedule.
 */
public class BackScheduleDirector extends BaseMainBackScheduleDirector {
    private static final String TAG = BackScheduleDirector.class.getName();

    //====================================
    protected QueuesContainerBackVideo queuesContainerBackVideo;
    //====================================

    public BackScheduleDirector(ILocalization iLocalization, Enum silencePlaylistNameEnum,
                                QueuesContainerBackVideo queuesContainerBackVideo) {
        super(iLocalization, silencePlaylistNameEnum);
        this.queuesContainerBackVideo = queuesContainerBackVideo;
    }

    //Common code of operations after reBuild of track queues
    private void afterRebuildQueue() throws Throwable {
        ThreadType.checkNoVisualThread();
    }

    @Override
    protected void reBuildPlayerQueue(Object classCaller) throws Throwable {
        ThreadType.checkNoVisualThread();

        // The schedule is applied before the enable check, so it stays current even when the
        // rebuild is skipped.
        List<Schedule> weekSchedule = getRuntimeCache().getWeekBackgroundSchedule();

        setSchedule(weekSchedule);

        boolean enableToRebuild = isEnableToReBuildPlayerQueue(classCaller);

        if(enableToRebuild) {
            long currTime = new Date().getTime();
            //start of the current minute
            Calendar startTime = determineStartEndTimeOfCurrMinute(currTime, 0);

            List<SchedulePlaylistRange> scheduledPlaylistsSortedByTimeLocal =
                    getSchedulePlaylistRangesFor1Minute(startTime);

            // Kept for updateIsCurrentContentOutdated, which compares only against the first
            // range.
            this.scheduledPlaylistsSortedByTimeLocal = scheduledPlaylistsSortedByTimeLocal;

            try {
                //recalc track queues
                getPlayerQueueInstance().updateScheduledPlaylists(scheduledPlaylistsSortedByTimeLocal,
                        startTime, "BackScheduleDirector:reBuildPlayerQueue");
            } catch (Throwable ex) {
                // The error is logged here and rethrown; afterRebuildQueue runs whether the update
                // succeeds or fails.
                getAppLogger().logError(TAG, "", ex);
                throw ex;
            } finally {
                afterRebuildQueue();
            }
        }
    }

    @Override
    protected BasePlayerQueueInterface getPlayerQueueInstance() {
        return queuesContainerBackVideo;
    }

    //====================================================================
    private final long INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS = 60000L;
    private final AtomicBoolean isCurrentContentOutdated = new AtomicBoolean(false);
    /**
     * Starts at construction time, so the first outdated check runs about a minute later.
     */
    private long lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis = System.currentTimeMillis();

    /**
     * Null until the first rebuild that passes the enable check.
     */
    private List<SchedulePlaylistRange> scheduledPlaylistsSortedByTimeLocal = null;

    /**
     * Checks if the playlist of the current track is the one scheduled for the current minute
     */
    @Override
    protected void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack) {
        //we will execute this code 1 time per minute (not per second)
        if(System.currentTimeMillis() > lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis +
                INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS) {
            // A null or empty range list throws here. The catch then leaves the flag unchanged, and
            // finally still moves the check time, so the next try comes a minute later.
            try {
                AnyPlaylist playlistForCurrentTrack = currPlayerTrack.playlist;
                AnyPlaylist playlistForCurrentMinute = scheduledPlaylistsSortedByTimeLocal.get(0).playlist;

                if(playlistForCurrentMinute == null) {
                    if(playlistForCurrentTrack != null) {
                        //no playlist for current minute, but a playlist is playing
                        if(new Date().getTime() - scheduledPlaylistsSortedByTimeLocal.get(0).start.getTime() >=
                                INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS) {
                            // The flag is set only once the scheduled range has been running for
                            // 60 s or more; earlier checks leave it as it was.
                            isCurrentContentOutdated.set(true);
                        }
                    } else {
                        //silence - ignore
                        isCurrentContentOutdated.set(false);
                    }
                    return;
                }
                // a current track without a playlist differs from the scheduled one
                if (playlistForCurrentTrack != null && playlistForCurrentTrack.getId().equals(playlistForCurrentMinute.getId())) {
                    isCurrentContentOutdated.set(false);
                } else {
                    //if playlist for current minute to play and playlist from current track haven't the same id:
                    // check how long ago the scheduled playlist started; if 1 min or more --> outdated
                    if(new Date().getTime() - scheduledPlaylistsSortedByTimeLocal.get(0).start.getTime() >=
                            INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS) {
                        isCurrentContentOutdated.set(true);
                    }
                }
            } catch (Throwable throwable) {
                return;
            } finally {
                // This also runs after the early return and after a caught exception.
                lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis = System.currentTimeMillis();
            }
        }
    }

    /**
     * Returns the flag telling if the current content is outdated
     */
    @Override
    protected AtomicBoolean getIsCurrentContentOutdated() {
        return isCurrentContentOutdated;
    }

    @Override
    protected void setIsCurrentContentOutdated(boolean outdated) {
        isCurrentContentOutdated.set(outdated);
    }



}
