/*
 * Schedule director that feeds the queue container with the playlists scheduled for the current
 * minute and tracks whether the playing content has fallen behind the schedule. reBuildPlayerQueue
 * refreshes the week schedule from the runtime cache. When a rebuild is allowed, it stores the
 * current minute's playlist ranges in a local model and passes them to the queue.
 * updateIsCurrentContentOutdated reads that model at most about once a minute. It compares the
 * current track's playlist with the first scheduled one and sets the shared flag that the base
 * class reads through the getter.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.SchedulePlaylistRange;
import com.fm.lib.core.interfaces.BasePlayerQueueInterface;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MainScheduleDirector extends BaseMainBackScheduleDirector
{
    private static final String TAG = MainScheduleDirector.class.getName();

    /**
     * Returned as the player queue, so updates from reBuildPlayerQueue go to this container.
     */
    protected final QueuesContainer queuesContainer;
    
       
    public MainScheduleDirector(ILocalization localization, Enum silencePlaylistNameEnum, QueuesContainer queuesContainer) {
        super(localization, silencePlaylistNameEnum);
        this.queuesContainer = queuesContainer;
    }
    
    /*
    IsCurrentContentOutdated indicator, checked not more often than once per minute.
        
    Если плейлист на текущую минуту не определён, а у текущего трэка плейлист есть
    	isCurrentContentOutdated = true

    Если current плейлист == запланированный плейлист 
    	isCurrentContentOutdated = false
    
    Если времени прошло уже не менее 1 минуты с начала запланированного раписания для плейлиста
    	isCurrentContentOutdated = true
    */
    
    private final long  INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS = 60000L;
    
    /**
     * Shared with the base class through getIsCurrentContentOutdated and
     * setIsCurrentContentOutdated.
     */
    private final AtomicBoolean isCurrentContentOutdated = new AtomicBoolean(false);
    /**
     * Set to construction time, so the first outdated check happens only after a minute has
     * passed.
     */
    private final AtomicLong lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis = new AtomicLong(System.currentTimeMillis());
    
    /**
     * Holds the ranges last written by reBuildPlayerQueue; it stays null until the first allowed
     * rebuild.
     */
    private final Model<List<SchedulePlaylistRange> > scheduledPlaylistsSortedByTimeLocalModel  
                    = new Model<>(null);    
    
    @Override
    protected BasePlayerQueueInterface getPlayerQueueInstance() {
        return queuesContainer;
    }
    
    /*
    Обновить данные по schedule

    Обновить свойство schedule   
    Загрузить Очередь плейлистов на текущую минуту (getSchedulePlaylistRangesFor1Minute)
    Передать её в очередь плеера
    */
    @Override
    protected void reBuildPlayerQueue(Object classCaller) 
            throws Throwable 
    {
        ThreadType.checkNoVisualThread();        
        
        //Обновить свойство schedule
        List<Schedule> weekSchedule = getRuntimeCache().getWeekSchedule();
        // The schedule is refreshed on every call, even when the queue rebuild is not allowed.
        setSchedule(weekSchedule);       
        
        //Определяем, можно ли перестроить очередь
        boolean enableToRebuild = isEnableToReBuildPlayerQueue(classCaller);
        if (enableToRebuild) {
        //Загрузить во временную переменную Очередь плейлистов (scheduledPlaylistsSortedByTime)
        //Вызвать метод getSchedulePlaylistRangesFor1Minute
            long currTime = (new Date()).getTime();        

            Calendar startTime = determineStartEndTimeOfCurrMinute(currTime, 0);
            List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime = getSchedulePlaylistRangesFor1Minute(startTime);
            // Stored before the queue update, so the outdated check sees the new ranges even if
            // the update throws.
            scheduledPlaylistsSortedByTimeLocalModel.setObject(scheduledPlaylistsSortedByTime);

            try {
                getPlayerQueueInstance().updateScheduledPlaylists(scheduledPlaylistsSortedByTime, startTime, "MainScheduleDirector:reBuildPlayerQueue");
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "", ex);
                throw ex;
            }
        }
    }

    @Override
    protected void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack) {
        // Throttle: with the last check at 12:00:00, calls up to 12:01:00 return at once.
        if (System.currentTimeMillis() <= lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis.get() + INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS )
            return;
        
        try {
            AnyPlaylist playlistForCurrentTrack = currPlayerTrack.playlist;
            AnyPlaylist playlistForCurrentMinute = null;
            List<SchedulePlaylistRange> scheduledPlaylistsSortedByTimeLocal = scheduledPlaylistsSortedByTimeLocalModel.getObject();
            // Only the first range, the earliest scheduled for the minute, is compared.
            if  (!CollectionUtilsFm.isEmpty(scheduledPlaylistsSortedByTimeLocal))
                playlistForCurrentMinute = scheduledPlaylistsSortedByTimeLocal.get(0).playlist;      
            
            // With no scheduled playlist, content counts as outdated only if the track still
            // carries a playlist.
            if  (playlistForCurrentMinute == null) {
                if  (playlistForCurrentTrack != null) {
                    isCurrentContentOutdated.set(true);
                }
                else {
                    isCurrentContentOutdated.set(false);
                }
            }
            else {
                // Playlists are compared by id, not by object identity. A track without a playlist
                // differs from the scheduled one.
                if  (playlistForCurrentTrack != null && playlistForCurrentTrack.getId().equals(playlistForCurrentMinute.getId())) {
                    isCurrentContentOutdated.set(false);
                } 
                else if  ( (new Date()).getTime() - scheduledPlaylistsSortedByTimeLocal.get(0).start.getTime() >= INTERVAL_TO_CHECK_IF_CURRENT_TRACK_IS_OUTDATED_MILLIS )  {
                    isCurrentContentOutdated.set(true);              
                }
            }
        }
        catch (Throwable ex) {
            // Errors are logged but not propagated; a null currPlayerTrack also ends here.
            getAppLogger().logError(TAG, "", ex);
        } finally {
            // The timer is reset even after a failure, so the next attempt also waits a minute.
            lastTimeOfCheckingIfCurrentTrackIsOutdatedMillis.set( System.currentTimeMillis() );
        }    
    }
    
    @Override
    protected AtomicBoolean getIsCurrentContentOutdated() {
        return isCurrentContentOutdated;
    }
    
    @Override
    protected void setIsCurrentContentOutdated(boolean outdated) {
        isCurrentContentOutdated.set(outdated);
    }


}
