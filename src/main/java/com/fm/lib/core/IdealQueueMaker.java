/*
 * Builds an ordered list of IdealQueueTrack entries that predicts what the schedule would play
 * over a time window. makeQueue cuts the window at local midnights and hands each one-day slice to
 * makeQueueWithinOneDay. That method asks the schedule director for the non-silence playlists in
 * the slice and fills each one in turn through fillOnePlaylistByTracksWithinOneDay. Each fill
 * clips the playlist to the slice, loads its normal and shuffled tracks, picks a start index, and
 * walks the tracks in fillPlaylistByTracksAndStartIndexWithinOneDay. A running count of tracks
 * already produced is passed down every level, so trackLimit caps the whole result, not each day
 * or playlist.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.IdealQueueTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.DateFormatter;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/** 
    Make "Ideal Schedule-Playlist" queue based on Schedule

    * makeQueue - make queue for specified time (within one or several days)
    * makeQueueWithinOneDay - make queue for specified time (within one*** day)
    * fillOnePlaylistByTracksWithinOneDay - fill one Playlist by tracks with duration equals specified time      
    * fillPlaylistByTracksAndStartIndexWithinOneDay - fill playlist by tracks and startIndex
*/
public class IdealQueueMaker
{
    /**
     * Logger tag, used when checkStartIndex reports an out-of-range index.
     */
    private static final String TAG = IdealQueueMaker.class.getName();
    
    /*
    Make queue for specified time (within one or several days).
    The range is split by days; each day is filled by makeQueueWithinOneDay
    until trackLimit is reached or the end time is passed.
    */
    public List<IdealQueueTrack> makeQueue(    
                        IAppLogger appLogger,
                        BaseMainBackScheduleDirector baseMainBackScheduleDirector,
                        IDbApiReadQh dbApiReadQh,
                        IRuntimeCache runtimeCache,
                        Calendar startTime, 
                        int durationSec, 
                        int trackLimit
    
                           ) throws Throwable 
    {
        // Calls from the visual thread are rejected before any work starts.
        ThreadType.checkNoVisualThread();
        
        // Here durationSec must be positive, while the per-day step also accepts 0.
        checkValuesForMakeQueue(  startTime,  durationSec  );
    
        List<IdealQueueTrack> result = new ArrayList<>();
        // The 1000L literal makes the product a long, so durations above 2147483 seconds (about
        // 24.8 days) do not overflow int.
        long endTimeMs = startTime.getTimeInMillis() + durationSec*1000L;
        
        boolean exit = false;
        // Works on a copy of startTime and then moves through the window by reassigning startCal
        // to each next midnight, so the caller's Calendar is not reused as loop state.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis( startTime.getTimeInMillis() );
        
        Calendar nextDayCal = Calendar.getInstance();
        
        while (!exit) {
           
            // The current slice runs from startCal up to this next local midnight.
            nextDayCal = getNextDayCalendar( startCal );
            
            //determine durationSec within one day           
            int durationSecWithinOneDay = determineDurationSecWithinOneDay(startCal, nextDayCal, endTimeMs);
        
            // Passing the count of earlier days' tracks lets each day stop as soon as the overall
            // trackLimit is reached.
            int alreadyTracksFilled = result.size();
            List<IdealQueueTrack> resultPerOneDay = 
                  makeQueueWithinOneDay(  appLogger, baseMainBackScheduleDirector,  dbApiReadQh,  runtimeCache, 
                          startCal, durationSecWithinOneDay, trackLimit,  alreadyTracksFilled
                  );
            
            result.addAll(resultPerOneDay);
            
            // Example: startTime 22:00 and durationSec 10800 give end 01:00 next day. The first
            // slice gets 7199 s and does not exit, because 01:00 is not before that midnight. The
            // second slice starts at 00:00 with 3600 s and exits, because 01:00 is before the
            // following midnight.
            exit = isNeedToExitForMakeQueue(  result,   trackLimit, endTimeMs, nextDayCal);
            // Each later slice starts exactly at midnight.
            startCal = nextDayCal;           
        }
        
        // setGlobalIds runs again on the combined list, because each per-day result had it applied
        // separately.
        result = IdealQueueTrack.setGlobalIds(result);
    
        return result;        
        
    }

    
    /**
     * The loop stops when the overall limit is hit, or when the window ends before the next
     * midnight. If the window ends exactly at a midnight, one more zero-length slice runs before
     * this returns true.
     */
    protected boolean isNeedToExitForMakeQueue(List<IdealQueueTrack> result, int trackLimit, long endTimeMs, Calendar nextDayCal) 
            throws Throwable 
    {
        boolean needToExit = isNeedToBreakPlaylistsCycle(  trackLimit, result.size()  );
        if (!needToExit) {
            if (endTimeMs < nextDayCal.getTimeInMillis() ) {
                needToExit = true;
            }
        }
        
        return needToExit;
    }
    
    /**
     * Checks that nextDayCal is the calendar day right after startCal, then returns how many
     * seconds of the window fall in startCal's day.
     */
    protected int determineDurationSecWithinOneDay(Calendar startCal, Calendar nextDayCal, long endTimeMs) throws Throwable 
    {
        ThreadType.checkNoVisualThread();
        Objects.requireNonNull(startCal);
        Objects.requireNonNull(nextDayCal);
        
        int day1 = startCal.get(Calendar.DAY_OF_YEAR);
        int year1 = startCal.get(Calendar.YEAR);
        
        int day2 = nextDayCal.get(Calendar.DAY_OF_YEAR);
        int year2 = nextDayCal.get(Calendar.YEAR);
        
        int daysDiff = day2 - day1;
        int yearsDiff = year2 - year1;
        
        if (yearsDiff == 0) {
            // Within one year the day-of-year must grow by exactly one.
            AnyValueCheckers.throwIfTrue(  daysDiff != 1  );
        }
        else {
            // Across a year boundary, Dec 31 is day 365 or 366 and Jan 1 is day 1, so the
            // difference is -364 or -365.
            AnyValueCheckers.throwIfTrue(  yearsDiff != 1  );
            AnyValueCheckers.throwIfFalse(  daysDiff == -365 || daysDiff == -364  );
        }
       
        //Определить durationSec внутри одного дня
        int durationSecWithinOneDay = 0;
        // When the window reaches past midnight, the slice stops one second short, at 23:59:59, so
        // start and end stay in one calendar day for checkValuesForMakeQueueWithinOneDay. Example:
        // a start at 22:00 gives (7200000 - 1000) / 1000 = 7199 s.
        if (nextDayCal.getTimeInMillis() <= endTimeMs)   {
            //в текущем дне результат - весь день
            durationSecWithinOneDay = (int) ( (nextDayCal.getTimeInMillis() - 1000 - startCal.getTimeInMillis() ) /1000 ); 
        }
        else {
            // The window ends inside this day, so only the remainder up to endTimeMs is used.
            durationSecWithinOneDay = (int) ( (endTimeMs - startCal.getTimeInMillis() ) /1000  );
        }
    
        return durationSecWithinOneDay;        
    }
            
    /**
     * Adds one day (add rolls the year over when needed), then zeroes the time fields, giving the
     * next midnight in the default time zone.
     */
    protected Calendar getNextDayCalendar(Calendar currCal) {
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(currCal.getTimeInMillis());
        result.add(Calendar.DAY_OF_YEAR, 1);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        
        return result;
    }
        
    protected void checkValuesForMakeQueue(Calendar startTime, int durationSec) throws Throwable 
    {
        ThreadType.checkNoVisualThread();
        
        Objects.requireNonNull(startTime);
        AnyValueCheckers.throwIfTrue( durationSec<=0 );
    }

    /*
    Make queue for specified time (within one*** day)
    
    Цикл по плейлистам; прерывается, когда итоговый список треков уже заполнен (trackLimit)
    */
    protected List<IdealQueueTrack> makeQueueWithinOneDay( 
                        IAppLogger appLogger, 
                        BaseMainBackScheduleDirector baseMainBackScheduleDirector,
                        IDbApiReadQh dbApiReadQh,
                        IRuntimeCache runtimeCache,                              
                        Calendar startTime, 
                        int durationSec, 
                        int trackLimit, 
                        int alreadyTracksFilled
                    ) throws Throwable
    {
        ThreadType.checkNoVisualThread();       
        // durationSec 0 is allowed here; the slice must not cross into another day.
        checkValuesForMakeQueueWithinOneDay(baseMainBackScheduleDirector, startTime, durationSec);
        
        List<IdealQueueTrack> result = new ArrayList<>();
        
        // Each playlist receives the whole slice as its window; clipping to the playlist's own
        // start and end happens in fillOnePlaylistByTracksWithinOneDay.
        List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime = getPlaylistsByDuration(baseMainBackScheduleDirector, startTime, durationSec);
        for (SchedulePlaylistRange schedulePlaylistRange : scheduledPlaylistsSortedByTime) {                    
            //сколько треков уже заполнено с учётом текущего результата
            int alreadyTracksFilledActual  = alreadyTracksFilled + result.size();
            // The count passed down includes earlier days and earlier playlists of this day, so
            // the fill can stop mid-playlist at trackLimit.
            List<IdealQueueTrack> tracksPerPlaylist = fillOnePlaylistByTracksWithinOneDay(appLogger, schedulePlaylistRange, dbApiReadQh, runtimeCache, 
                startTime,  durationSec,  trackLimit, alreadyTracksFilledActual
            );
            result.addAll(tracksPerPlaylist);
            
            //Проверка, если итоговый список треков уже заполнен?            
            int alreadyTracksFilledAfter  = alreadyTracksFilled + result.size();
            // Once the total reaches trackLimit, the remaining playlists of the day are skipped.
            boolean needToBreak = isNeedToBreakPlaylistsCycle( trackLimit, alreadyTracksFilledAfter);                                
            if (needToBreak) {
                break;
            }  
        };   
        
        result = IdealQueueTrack.setGlobalIds(result);
    
        return result;        

    }
    
    /**
     * Returns true when the count has reached or passed the limit. Callers check only after
     * adding, so a trackLimit of 0 still lets one track through.
     */
    protected boolean isNeedToBreakPlaylistsCycle(int trackLimit, int alreadyTracksFilled) 
            throws Throwable 
    {
        boolean needToBreak = false;
        if (alreadyTracksFilled >= trackLimit) {
            needToBreak = true;
        }   
        return needToBreak;
    }
        
    /*
    Получить массив плейлистов (без плейлиста тишины), попадающих в startTime/durationSec
   */
    protected List<SchedulePlaylistRange> getPlaylistsByDuration(BaseMainBackScheduleDirector baseMainBackScheduleDirector,  Calendar startTime, int durationSec) 
    {
        // The end is start plus durationSec seconds, matching the slice computed by the caller.
        Calendar endTime = Calendar.getInstance();   
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        endTime.add( Calendar.SECOND, durationSec);  

        List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime 
                = baseMainBackScheduleDirector.getPlaylistsSortedByTimeWOSilencePlaylist(startTime, endTime);
        
        return scheduledPlaylistsSortedByTime;
    }
    
    /**
     * Throws if start and start + durationSec fall on different calendar days. This is why
     * full-day slices end at 23:59:59.
     */
    protected void checkValuesForMakeQueueWithinOneDay(BaseMainBackScheduleDirector baseMainBackScheduleDirector, Calendar startTime, int durationSec) 
           throws Throwable 
    {
        Objects.requireNonNull(baseMainBackScheduleDirector);
        Objects.requireNonNull(startTime);
        AnyValueCheckers.throwIfTrue(  durationSec < 0 );
                
        Calendar endTime = Calendar.getInstance();   
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        endTime.add( Calendar.SECOND, durationSec); 

        // Both instants go through calendarTrimTime and are compared as millisecond values.
        Calendar startDay = DateFormatter.calendarTrimTime(startTime.getTime().getTime());
        Calendar endDay = DateFormatter.calendarTrimTime(endTime.getTime().getTime());
        if (endDay.getTime().getTime() != startDay.getTime().getTime()) {
            String message = "checkValuesForMakeQueueWithinOneDay: Something wrong! \n" +
                    String.format("endDay !=startDay; startDay = %s, endDay = %s", startDay, endDay) + 
                    String.format("\n startTime = %s, durationSec = %s sec", getConvertUtils().convertDateToStr( startTime.getTime() ), durationSec );
                    ;
            throw new Exception(message);
        }
        
    }
                    
    /*
    fill One Playlist By Tracks Within One Day 
    
    Загрузить треки плейлиста (обычные и перемешанные), определить фактические время начала/конца
    и стартовый индекс, затем заполнить очередь треками.
    */    
    protected List<IdealQueueTrack> fillOnePlaylistByTracksWithinOneDay(  
                              IAppLogger appLogger,
                              SchedulePlaylistRange schedulePlaylistRange,
                              IDbApiReadQh dbApiReadQh,
                              IRuntimeCache runtimeCache,                           
                              Calendar startTime, 
                              int durationSec, 
                              int trackLimit, 
                              int alreadyTracksFilled
                    ) throws Throwable
    {
        ThreadType.checkNoVisualThread();
        
        Objects.requireNonNull(schedulePlaylistRange);
        // The rest of the method works on a clone of the range, and the track loads below go into
        // the clone's playlist.
        SchedulePlaylistRange schedulePlaylistRangeCloned = (SchedulePlaylistRange) getSerializationUtils().clone(schedulePlaylistRange, false);
        
        // Both lists are loaded because the choice between normal and shuffled order is made later
        // from the runtime cache.
        dbApiReadQh.loadPlaylistTracksAsSafe(schedulePlaylistRangeCloned.playlist);                  
        dbApiReadQh.loadPlaylistTracksShuffleAsSafe(schedulePlaylistRangeCloned.playlist);
        
        // The fill starts at the later of the playlist start and the slice start. Example: a
        // playlist from 09:00 and a slice from 09:30 give 09:30.
        Date actualStartTime = determineActualStartTime( schedulePlaylistRangeCloned.start,  startTime);
                                
        //Определить EndTime
        Date actualEndTime = determineActualEndTime( schedulePlaylistRangeCloned.end,  startTime,  durationSec );
        
        //Определить точку старта (с учётом перемешанных треков)
        Integer startIndex = determineFirstIndex(schedulePlaylistRangeCloned,  runtimeCache,  new FirstIndexDefiner(), actualStartTime);
        
        //Заполняем по массиву треков и startIndex в рамках одного дня
        List<IdealQueueTrack> result = fillPlaylistByTracksAndStartIndexWithinOneDay(
              appLogger, schedulePlaylistRangeCloned, runtimeCache, actualStartTime, actualEndTime, startIndex
              , trackLimit, alreadyTracksFilled
        );

        return result;        
    }

    /*
    Записываем в итоговый массив последовательно треки плейлиста, начиная со startIndex,
    пока не закончится время (actualEndTime) или не будет достигнут trackLimit.
    По достижении конца списка треков начинаем с 0-го индекса.
    */  
    protected List<IdealQueueTrack>  fillPlaylistByTracksAndStartIndexWithinOneDay(  
                              IAppLogger appLogger,
                              SchedulePlaylistRange schedulePlaylistRangeCloned
                            , IRuntimeCache runtimeCache
                            , Date actualStartTime
                            , Date actualEndTime 
                            , Integer startIndex
                            , int trackLimit 
                            , int alreadyTracksFilled
                    ) throws Throwable
    {
        ThreadType.checkNoVisualThread();
        
        // Throws unless both dates fall on one calendar day.
        checkDatesForOneDay(  actualStartTime,  actualEndTime  );
        
        List<IdealQueueTrack> result = new ArrayList<>();

        long durationMs = actualEndTime.getTime() - actualStartTime.getTime();
        long durationSec = durationMs/1000;
        // An empty clipped range, or one shorter than one second (for example 999 ms, which gives
        // 0), yields no tracks.
        if (durationSec <=0) {
            return result;
        }
        TrackListFtPlaylistTracks typicalOrShuffleTracks = getTypicalOrShuffleTracks(  schedulePlaylistRangeCloned,  runtimeCache);
        
        // A bad index is only logged; correctStartIndexToRangeIfNeed below maps it into range.
        checkStartIndex(  appLogger, startIndex, typicalOrShuffleTracks.getTrackList().size()  );
        
        // A playlist without tracks contributes nothing.
        if (CollectionUtilsFm.isEmpty(typicalOrShuffleTracks.getTrackList())) {
            return result;
        }
        
        // The same shuffle decision used to pick the list is stored on every created track.
        boolean needToShufle = isNeedToShufflePlaylist(  schedulePlaylistRangeCloned, runtimeCache  );
        
        Calendar timeIndex = Calendar.getInstance();
        timeIndex.setTime(actualStartTime);
         
        int tracksSize = typicalOrShuffleTracks.getTrackList().size();
        // A null or out-of-range start index becomes 0.
        int currIndex = correctStartIndexToRangeIfNeed(startIndex, tracksSize);

        int alreadyTracksFilledActual = 0;
        boolean exit = false;
        // Example: 180 s tracks in a 10:00–10:10 window start at 10:00, 10:03, 10:06 and 10:09.
        // After the fourth, timeIndex is 10:12, which is at or past the end, so the loop stops.
        // The last track runs past actualEndTime.
        while (!exit) {
            //process current playlistTrack(index)           
            PlaylistBaseTrack track = typicalOrShuffleTracks.getTrackList().get(currIndex);
            Date trackStartTime = timeIndex.getTime();
            // The real playlist ident is resolved for each track from the track ident, the
            // playlist id and type, and the list's playlist tracks.
            String realPlaylistIdent = AnyPlaylist.getRealPlaylistIdentByTrackId( 
                    track.ident,
                    schedulePlaylistRangeCloned.playlist.id,
                    schedulePlaylistRangeCloned.playlist.getPlaylistType(),
                    typicalOrShuffleTracks.getPlaylistTracks()
            );
            
            IdealQueueTrack idealQueueTrack = 
                      IdealQueueTrack.createInstance(currIndex, track, schedulePlaylistRangeCloned.playlist.id, trackStartTime
                              , realPlaylistIdent, needToShufle
                      );
            
            result.add(idealQueueTrack);
            
            //currTime + duration(current track). Результат можно использовать как новое время start
            timeIndex.add(Calendar.SECOND, (int) track.durationSeconds);
    
            //next playlistTrack(index)
            currIndex = correctStartIndexToRangeIfNeed(currIndex + 1, tracksSize);
            
            //Check breaking conditions
            alreadyTracksFilledActual = alreadyTracksFilled + result.size();
            // Because the check runs after adding, at least one track is produced whenever the
            // loop is entered.
            exit = isNeedToExit(  timeIndex,  actualEndTime, trackLimit,  alreadyTracksFilledActual  );
        }
        
        return result;
    }

    /**
     * Either condition is enough: time has reached actualEndTime, or the overall count has reached
     * trackLimit.
     */
    protected boolean isNeedToExit(Calendar timeIndex, Date actualEndTime, int trackLimit, int alreadyTracksFilledActual) {
        boolean exit = false;
        Objects.requireNonNull(timeIndex);
        Objects.requireNonNull(actualEndTime);
        
        if (timeIndex.getTime().getTime() >= actualEndTime.getTime() ) {
            exit = true;
        }
        
        if (alreadyTracksFilledActual  >=  trackLimit ) {
            exit = true;
        }     
        
        return exit;
    }

    /**
     * Throws if the two dates fall on different calendar days, as computed by calendarTrimTime.
     */
    protected void checkDatesForOneDay(Date actualStartTime, Date actualEndTime) throws Throwable {
        Objects.requireNonNull(actualStartTime);
        Objects.requireNonNull(actualEndTime);

        Calendar cal1 = DateFormatter.calendarTrimTime( actualStartTime.getTime());
        Calendar cal2 = DateFormatter.calendarTrimTime( actualEndTime.getTime() );
        if (cal1.getTime().getTime() != cal2.getTime().getTime()) {
            String message = "Days of dates is not equals !!" 
                    + String.format(" actualStartTime = %s, actualEndTime = %s", actualStartTime, actualEndTime) 
                    + String.format("\n cal1 = %s, cal2 = %s", cal1.getTime(), cal2.getTime()); 
            
            throw new Exception(message);
        }
    }

    /**
     * Examples with 5 tracks: null gives 0, -2 gives 0, 5 gives 0, 3 gives 3. With 0 tracks a
     * non-negative index is returned unchanged.
     */
    protected int correctStartIndexToRangeIfNeed(Integer startIndex, int tracksSize) {
        int result = 0;
        if (startIndex != null) {
            result = startIndex;
            if (result < 0)
                result=0;
            
            if (tracksSize >0 && result  >= tracksSize)
                result=0;
        }
        return result;
    }

    /**
     * Only logs, never throws; a null index is also reported.
     */
    protected void checkStartIndex(IAppLogger appLogger, Integer startIndex, int tracksSize) {
        if ( startIndex == null || startIndex < 0 || startIndex >= tracksSize) {
            String message = String.format("startIndex ( %s ) not in range [0..%s] !!!", startIndex,  tracksSize);
            appLogger.logError(TAG, "", new Exception(message));
        }
    }

    /**
     * The shuffle decision is keyed on the playlist range's scheduled start, not the clipped
     * actual start. The Joda DateTime must convert back to an equal Date, or this throws.
     */
    protected boolean isNeedToShufflePlaylist(SchedulePlaylistRange schedulePlaylistRangeCloned, IRuntimeCache runtimeCache) throws Throwable {
        DateTime currLocalDateTime = new DateTime(schedulePlaylistRangeCloned.start);
        AnyValueCheckers.throwIfFalse(  schedulePlaylistRangeCloned.start.equals( currLocalDateTime.toDate()  )  );
        
        boolean needToShufle = runtimeCache.isNeedToShuffleByPlaylistAsSafe(schedulePlaylistRangeCloned.playlist,  currLocalDateTime);
        return needToShufle;
    }

    /**
     * Chooses the shuffled or normal list with the same decision as isNeedToShufflePlaylist, and
     * passes the result through convertNullToTracksLict before getTrackList is used.
     */
    protected TrackListFtPlaylistTracks getTypicalOrShuffleTracks(SchedulePlaylistRange schedulePlaylistRangeCloned, IRuntimeCache runtimeCache) 
                    throws Throwable 
    {
        boolean needToShufle = isNeedToShufflePlaylist(schedulePlaylistRangeCloned,  runtimeCache);
        
        // взять нужный trackList в зависимо от bShuffle
        TrackListFtPlaylistTracks trackList = needToShufle
                    ? schedulePlaylistRangeCloned.playlist.getShuffledTracks()
                    : schedulePlaylistRangeCloned.playlist.getTracks();
        
        trackList = TrackListFtPlaylistTracks.convertNullToTracksLict(trackList);
        return trackList;
    }

    /**
     * The returned index refers to the list that getTypicalOrShuffleTracks selects, which the fill
     * also uses.
     */
    protected Integer determineFirstIndex(SchedulePlaylistRange schedulePlaylistRangeCloned, IRuntimeCache runtimeCache,
                        FirstIndexDefiner firstIndexDefiner, Date actualStartTime) throws Throwable {
        TrackListFtPlaylistTracks trackList = getTypicalOrShuffleTracks(schedulePlaylistRangeCloned,  runtimeCache);
        Integer startIndex = firstIndexDefiner.calcFirstIndexUsingSpecFunc(schedulePlaylistRangeCloned.playlist, trackList.getTrackList(), actualStartTime);        
        return startIndex;
    }

    /**
     * Returns the later of the two instants; the same Date object is returned, not a copy.
     */
    protected Date determineActualStartTime(Date schedulePlaylistRangeClonedStart, Calendar startTime) 
    {
        Objects.requireNonNull(schedulePlaylistRangeClonedStart);
        Objects.requireNonNull(startTime);

        Date actualStartTime = schedulePlaylistRangeClonedStart;
        if (startTime.getTime().getTime() > actualStartTime.getTime() ) {
            actualStartTime = startTime.getTime(); 
        }
        
        return actualStartTime;
    }

    /**
     * Returns the earlier of the range end and startTime + durationSec.
     */
    protected Date determineActualEndTime(Date schedulePlaylistRangeClonedEnd, Calendar startTime, int durationSec) 
                      throws Throwable 
    {
        ThreadType.checkNoVisualThread();
        
        Objects.requireNonNull(schedulePlaylistRangeClonedEnd);
        Objects.requireNonNull(startTime);
        
        Date actualEndTime = schedulePlaylistRangeClonedEnd;

        Calendar endTime = Calendar.getInstance();   
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        endTime.add( Calendar.SECOND, durationSec); 
    
        if ( endTime.getTime().before(actualEndTime) ) {
            actualEndTime = endTime.getTime();
        }
        
        return actualEndTime;
    }
    
    /**
     * Protected accessors, so subclasses can replace the utility instances.
     */
    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected SerializationUtils getSerializationUtils() {
        return SerializationUtils.getInstance();
    }

}
