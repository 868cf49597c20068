/*
 * Turns a week schedule into playlist time ranges and leaves the actual queue rebuild to
 * subclasses. setSchedule copies a new week into the shared list only when it differs element by
 * element, and each reader walks a snapshot taken by cloneWeekSchedule. getPlaylistsSortedByTime
 * steps day by day between two times. It maps each calendar day to a schedule index (Monday = 0)
 * and keeps the flat-view playlist blocks that overlap the window, resolved through the runtime
 * cache. updatePlayerQueue accepts only an IAllSchedulesUpdaterTask or QueuesContainer caller
 * before handing off to reBuildPlayerQueue, and a rebuild is skipped while the player queue is
 * missing or loading.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.Schedule;
import com.fm.core.ScheduleBlock;
import com.fm.core.SchedulePlaylistRange;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.BasePlayerQueueInterface;
import com.fm.lib.core.interfaces.IAllSchedulesUpdaterTask;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ILocalization;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.DateFormatter;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/*
This is the base abstract class for building player queues from the week schedule.
 */
public abstract class BaseMainBackScheduleDirector {
    private static final String TAG = BaseMainBackScheduleDirector.class.getName();

    //====================================
    protected boolean scheduleModeActive = true;
    //====================================

    public static final int SCHEDULE_NOT_SELECTED = -1;

    /**
     * Indexed Monday = 0. setSchedule updates this list in place rather than reassigning it, so
     * its monitor stays the same object for setSchedule and cloneWeekSchedule.
     */
    protected volatile List<Schedule> weekSchedule = new ArrayList<>();
    protected volatile ScheduleBlock currentBlock;
    protected volatile int scheduleDayId = SCHEDULE_NOT_SELECTED;

    protected ILocalization iLocalization;
    protected Enum silencePlaylistNameEnum;

    public BaseMainBackScheduleDirector(ILocalization iLocalization, Enum silencePlaylistNameEnum) {
        this.iLocalization = iLocalization;
        this.silencePlaylistNameEnum = silencePlaylistNameEnum;
    }

    /**
     * Returns true only when the stored week was replaced. A list equal to the stored one,
     * position by position, leaves it untouched.
     */
    protected boolean setSchedule(List<Schedule> weekSchedule) {
        boolean appliedNewSchedule = false;

        synchronized (this.weekSchedule) {

            boolean sameSchedules = isSchedulesTheSame(weekSchedule, this.weekSchedule);

            if (!sameSchedules) {
                this.weekSchedule.clear();
                this.weekSchedule.addAll(weekSchedule);
                appliedNewSchedule = true;
            }
        }

        return appliedNewSchedule;
    }

    /**
     * A null on either side or a size mismatch counts as different. Otherwise entries are compared
     * by equals at the same index, so the same days in another order differ, and two empty lists
     * are the same.
     */
    public static boolean isSchedulesTheSame(List<Schedule> weekSchedule1, List<Schedule> weekSchedule2) {
        if (weekSchedule1 == null || weekSchedule2 == null ||
                weekSchedule1.size() != weekSchedule2.size()) {
            return false;
        }

        boolean scheduleTheSame = true;

        for (int i = 0; i < weekSchedule1.size(); i++) {
            if (!weekSchedule1.get(i).equals(weekSchedule2.get(i))) {
                scheduleTheSame = false;
                break;
            }
        }

        return scheduleTheSame;
    }

    /**
     * Schedule format: Monday = 0, Sunday = 6
     */
    protected int dayOfWeekToScheduleFormat(int dayOfWeekInCalendarFormat) {
        // Calendar numbers Sunday 1 through Saturday 7. So Monday (2) maps to 0, Saturday (7) maps
        // to 5, and Sunday is moved to the end as 7 - 1 = 6.
        if (dayOfWeekInCalendarFormat == Calendar.SUNDAY) {
            return Calendar.SATURDAY - 1;
        } else {
            return dayOfWeekInCalendarFormat - 2;
        }
    }

    public int getScheduleDayId() {
        return scheduleDayId;
    }

    /**
     * Finds when will be the first time when the playlist will be played.
     *
     * @param playlist - playlist
     * @return scheduleBlock of this playlist. If schedule block not found, null will be returned.
     */
    public synchronized ScheduleBlock findFirstSchedulePlaylist(AnyPlaylist playlist) {
        // Searches seven days starting from now and returns the first block with the playlist's
        // id, in flat view order. weekSchedule must hold seven days indexed Monday = 0, otherwise
        // get(day) throws. It walks a copy, as getPlaylistsSortedByTime does, so a concurrent
        // setSchedule cannot change the list during the walk.
        ArrayList<Schedule> weekScheduleLoc = cloneWeekSchedule();
        Calendar date = Calendar.getInstance();
        // The end is exactly seven days from now, so when now is not midnight the walk makes eight
        // passes. Example: starting Wednesday at 10:00, the passes are Wednesday 10:00, Thursday
        // through Tuesday at 00:00, and next Wednesday at 00:00. The last pass finds blocks that
        // end before 10:00 today, one week on.
        Calendar endTime = Calendar.getInstance();

        //find during next week
        endTime.add(Calendar.DATE, 7);

        //goes day by day from the current date
        while (date.before(endTime)) {
            int day = dayOfWeekToScheduleFormat(date.get(Calendar.DAY_OF_WEEK));

            Schedule schedule = weekScheduleLoc.get(day);
            ArrayList<ScheduleBlock> flatViewBlocks = schedule.getFlatView();
            // calendarTrimDate keeps only the time of day, so this is the seconds since midnight.
            // It is non-zero only on the first pass, because later passes start at midnight.
            long secondOfDay = DateFormatter.calendarTrimDate(date.getTimeInMillis()).getTimeInMillis() / 1000;

            for (int i = 0; i < flatViewBlocks.size(); i++) {
                ScheduleBlock block = flatViewBlocks.get(i);

                // on the current day only blocks that are not over yet are taken; the next days
                // start at 00:00:00, so every block of theirs is taken
                if ((secondOfDay == 0 || block.getEnd() > secondOfDay) &&
                        playlist.getId().equals(block.id)) {
                    return block;
                }
            }

            date.add(Calendar.DATE, 1); // Add 1 day to date
            // Trimming to midnight is what makes secondOfDay 0 on every later day.
            date = DateFormatter.calendarTrimTime(date.getTimeInMillis());
        }

        return null;
    }

    /**
     * Copies the list under its lock. The copy is shallow, so the Schedule objects themselves are
     * still shared.
     */
    protected ArrayList<Schedule> cloneWeekSchedule() {
        ArrayList<Schedule> result = null;

        synchronized (weekSchedule) {
            result = new ArrayList<Schedule>(weekSchedule);
        }

        return result;
    }

    /**
     * Returns the same date, hour and minute with addSeconds as the seconds field. Example:
     * 14:37:25 with 0 gives 14:37:00, and with 59 gives 14:37:59. Calendar.set leaves the
     * millisecond field as getInstance filled it.
     */
    public Calendar determineStartEndTimeOfCurrMinute(long currTimeMs,
                                                      int addSeconds) {
        Calendar currCalendar = Calendar.getInstance();

        currCalendar.setTimeInMillis(currTimeMs);

        Calendar result = Calendar.getInstance();

        result.set(currCalendar.get(Calendar.YEAR),
                currCalendar.get(Calendar.MONTH),
                currCalendar.get(Calendar.DATE),
                currCalendar.get(Calendar.HOUR_OF_DAY),
                currCalendar.get(Calendar.MINUTE),
                addSeconds);

        return result;
    }

    /**
     * Returns playlist ranges scheduled between the given times, without the silence playlist
     *
     * @param startTimeParam - start Time
     * @param endTimeParam   - end Time
     */
    public List<SchedulePlaylistRange> getPlaylistsSortedByTimeWOSilencePlaylist(
            Calendar startTimeParam, Calendar endTimeParam) {

        // The list is newly built by getPlaylistsSortedByTime, so removing from it here touches no
        // shared state.
        List<SchedulePlaylistRange> result = getPlaylistsSortedByTime(startTimeParam,
                endTimeParam);

        if(!CollectionUtilsFm.isEmpty(result)) {
            for(Iterator<SchedulePlaylistRange> iterator = result.iterator(); iterator.hasNext();) {
                SchedulePlaylistRange elem = iterator.next();

                // A range is dropped when its playlist id equals the silence playlist id.
                if(ObjectUtils.nullSafeEquals(AbstractPlaylistTypeStrEnum.SILENCE_PLAYLIST_ID.getId(),
                        elem.playlist.getId())) {
                    iterator.remove();
                }
            }
        }

        return result;
    }

    /**
     * Returns playlist ranges scheduled between the given times
     *
     * @param startTimeParam - start Time
     * @param endTimeParam   - end Time
     */
    public List<SchedulePlaylistRange> getPlaylistsSortedByTime(
            Calendar startTimeParam, Calendar endTimeParam) {
        ArrayList<SchedulePlaylistRange> playlists = new ArrayList<>();

        ArrayList<Schedule> weekScheduleLoc = cloneWeekSchedule();

        // With no schedule loaded, the result is an empty list.
        if (!CollectionUtilsFm.isEmpty(weekScheduleLoc)) {
            Calendar startTime = Calendar.getInstance();

            startTime.setTimeInMillis(startTimeParam.getTimeInMillis());

            Calendar endTime = Calendar.getInstance();

            endTime.setTimeInMillis(endTimeParam.getTimeInMillis());

            // Days are stepped from midnight of the start day, so each pass lines up with one
            // schedule day.
            Calendar date = DateFormatter.calendarTrimTime(startTime.getTimeInMillis());
            long startDayMs = date.getTimeInMillis();
            long endDayMs = DateFormatter.calendarTrimTime(endTime.getTimeInMillis()).getTimeInMillis();

            // goes from days assigned to play
            while (date.before(endTime)) {
                // On the start day, fromTime is the start's seconds since midnight. On other days
                // it is 0, which addPlaylists treats as no lower bound.
                int fromTime = (date.getTimeInMillis() == startDayMs) ?
                        (int) (DateFormatter
                                .calendarTrimDate(startTime.getTimeInMillis())
                                .getTimeInMillis() / 1000)
                        : 0;

                // On the end day, toTime is the end's seconds since midnight, and 0 means no upper
                // bound. An end at exactly midnight never gets a pass, because
                // date.before(endTime) is then false. Example: Monday 14:37:00 to 14:37:59 makes
                // one pass with fromTime 52620 and toTime 52679, so a block from 50400 to 54000 is
                // kept.
                int toTime = (date.getTimeInMillis() == endDayMs) ?
                        (int) (DateFormatter.calendarTrimDate(
                                endTime.getTimeInMillis())
                                .getTimeInMillis() / 1000)
                        : 0;

                // addPlaylists appends to the list it is given and returns that same list.
                playlists = addPlaylists(weekScheduleLoc, playlists, date, fromTime, toTime);

                date.add(Calendar.DATE, 1); // Add 1 day to date
            }
        }

        return playlists;
    }

    /**
     * Works on a copy of dateParam, so the caller's loop Calendar is not moved. A block is kept
     * when it overlaps the open window (end > fromTime and start < toTime), and a bound of 0 is
     * skipped.
     */
    private ArrayList<SchedulePlaylistRange> addPlaylists(ArrayList<Schedule> weekScheduleLoc,
                                                          ArrayList<SchedulePlaylistRange> playlists, Calendar dateParam, int fromTime, int toTime) {
        Calendar date = Calendar.getInstance();

        date.setTimeInMillis(dateParam.getTimeInMillis());

        IRuntimeCache runtimeCache = getRuntimeCache();

        int day = dayOfWeekToScheduleFormat(date.get(Calendar.DAY_OF_WEEK));
        // weekScheduleLoc must hold an entry for every index from 0 to 6. Otherwise, get throws
        // for the missing day.
        Schedule schedule = weekScheduleLoc.get(day);
        ArrayList<ScheduleBlock> flatViewBlocks = schedule.getFlatView();

        for (int i = 0; i < flatViewBlocks.size(); i++) {
            ScheduleBlock block = flatViewBlocks.get(i);

            if ((fromTime == 0 || block.getEnd() > fromTime)
                    && (toTime == 0 || block.getStart() < toTime)) {
                // Range times are the day's midnight plus the block's second offsets.
                Date startTime = new Date(date.getTimeInMillis()
                        + block.getStart() * 1000);
                Date endTime = new Date(date.getTimeInMillis()
                        + block.getEnd() * 1000);

                // Only playlist blocks produce ranges. A block whose id the runtime cache does not
                // resolve is skipped.
                if (block.type.equals("playlist")) {
                    AnyPlaylist playlistById = runtimeCache
                            .getPlaylistCloneById(block.id);

                    if (playlistById != null) {
                        playlists
                                .add(new SchedulePlaylistRange(
                                        getAppLogger(),
                                        playlistById,
                                        startTime, endTime));
                    }
                }
            }
        }

        return playlists;
    }

    /**
     * These static accessors all go through the QhModuleInitializer singleton on each call.
     */
    protected static IRuntimeCache getRuntimeCache() {
        return getQhModuleInitializer().getRuntimeCache();
    }

    protected static QhModuleInitializer getQhModuleInitializer() {
        return QhModuleInitializer.getInstance();
    }

    protected static ICustomPlayerQh getCustomPlayer() {
        return getQhModuleInitializer().getCustomPlayer();
    }

    protected static IAppLogger getAppLogger() {
        return getQhModuleInitializer().getAppLogger();
    }

    protected static IAllSchedulesUpdaterTask getAllSchedulesUpdaterTask() {
        return getQhModuleInitializer().getAllSchedulesUpdaterTask();
    }

    /**
     * Reached through updatePlayerQueue after the caller check. Implementations load the schedule
     * and feed the player queue.
     */
    protected abstract void reBuildPlayerQueue(Object classCaller) throws Throwable;

    protected abstract BasePlayerQueueInterface getPlayerQueueInstance();

    /**
     * The window covers the whole minute of startTime, from its given time to second 59, without
     * the silence playlist. Example: 14:37:00 asks for 14:37:00 to 14:37:59.
     */
    public List<SchedulePlaylistRange> getSchedulePlaylistRangesFor1Minute(Calendar startTime) {
        //endTime is the 59th second of the startTime minute
        Calendar endTime = determineStartEndTimeOfCurrMinute(startTime.getTimeInMillis(), 59);

        List<SchedulePlaylistRange> scheduledPlaylistsSortedByTime =
                getPlaylistsSortedByTimeWOSilencePlaylist(startTime, endTime);

        return scheduledPlaylistsSortedByTime;
    }

    /**
     * A wrong caller throws from checkClassCaller before any queue check. Otherwise, the result is
     * false when the queue is absent or still loading.
     */
    protected boolean isEnableToReBuildPlayerQueue(Object classCaller) throws Throwable {
        boolean enable = true;
        checkClassCaller(classCaller);

        if (getPlayerQueueInstance() == null) {
            enable = false;
        } else if (getPlayerQueueInstance().isLoading()) {
            enable = false;
        }

        return enable;
    }

    public boolean isScheduleModeActive() {
        return scheduleModeActive;
    }

    /**
     * The caller is checked here and checked again when the rebuild calls
     * isEnableToReBuildPlayerQueue.
     */
    public void updatePlayerQueue(Object classCaller) throws Throwable {
        ThreadType.checkNoVisualThread();

        checkClassCaller(classCaller);

        reBuildPlayerQueue(classCaller);
    }

    //This method is responsible for getting information if the current content is the same as we should be playing
    protected abstract void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack);

    /**
     * Returns the flag telling if the current content is outdated
     */
    protected abstract AtomicBoolean getIsCurrentContentOutdated();

    protected abstract void setIsCurrentContentOutdated(boolean outdated);

    /**
     * A null caller fails in requireNonNull. Any type other than the two allowed ones gets an
     * Exception naming them.
     */
    protected void checkClassCaller(Object classCaller) throws Throwable {
        Objects.requireNonNull(classCaller);

        if (!(classCaller instanceof IAllSchedulesUpdaterTask) &&
                !(classCaller instanceof QueuesContainer)) {
            throw new Exception("This method must be called from AllSchedulesUpdaterTask or QueuesContainer only!!!");
        }
    }

}
