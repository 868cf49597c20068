/*
 * Declares a schedules-updater task that takes events by enum type and hands out its main and back
 * schedule directors.
 */
package com.fm.lib.core.interfaces;

import com.fm.core.enums.SchedulesDirectorTaskEnum;
import com.fm.lib.core.BackScheduleDirector;
import com.fm.lib.core.MainScheduleDirector;

public interface IAllSchedulesUpdaterTask {

    void addEvent(SchedulesDirectorTaskEnum eventType);

    MainScheduleDirector getMainScheduleDirector();

    BackScheduleDirector getBackScheduleDirector();
}
