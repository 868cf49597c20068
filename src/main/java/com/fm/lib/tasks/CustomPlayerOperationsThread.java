/*
 * Runs a background worker that takes queued player actions and, for each action or when the queue
 * is idle, tries to switch the custom player to the first playable track. That track comes from a
 * copy of the main queue, or of the history queue for PLAY_PREV. addEvent appends actions to a
 * shared list and wakes the worker, and swingWorkerProc calls doWork every 800 ms. doWork drains
 * the list through poll and processNextEventWithNullCheck, which picks the tryPlayNext flag and
 * calls actionByDefaultInCicle. That method repeats actionByDefaultCore, dropping unavailable or
 * skipped tracks from the copy, until an attempt allows the cycle to end. A successful switch is
 * counted, moves the previous track into history and, for interrupting adverts, saves the
 * positions of interrupted tracks so they can be recovered.
 */
package com.fm.lib.tasks;

import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.CustomPlayerAction;
import com.fm.core.MyTranslRepainterEvent;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.interfaces.IMainViewPresenter;
import com.fm.lib.core.CanChangeTrackProvider;
import com.fm.lib.core.CanChangeTrackResult;
import com.fm.lib.core.CpoActionByDefaultResult;
import com.fm.lib.core.QueuesContainer;
import com.fm.lib.core.QueuesContainerBackVideo;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.lib.core.interfaces.IVideoPlayerPresenter;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.CyclicLongSequence;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.ValueFtUpdatingTime;
import com.fm.libcore4all.core.exceptions.HandledStopThreadException;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.asynctask.BaseSwingWorkerProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class CustomPlayerOperationsThread extends BaseSwingWorkerProvider {

	private static final String TAG = CustomPlayerOperationsThread.class.getName();
	
	private static final String TASK_ID = "FMTHREADS.ACTION_CUSTOM_PLAYER_OPERATIONS";
	
	/**
	 * Least remaining playback, 60 000 ms, that a user or scheduled track needs before its
	 * position is saved as interrupted.
	 */
	protected static final long MIN_TIME_BEFORE_END_TO_REMEMBER_MILLIS = 1000 * 60;
	
	public static final String CUSTOM_PLAYER_OPERATIONS_THREAD_ETALON = "CustomPlayerOperationsThread";

	/**
	 * Pause in milliseconds between worker rounds; addEvent cuts it short by waking the monitor.
	 */
	private static final int UPDATE_STATE_INTERVAL = 800;
	
	/**
	 * How long the cached canAudioOrderBreak flag stays valid before it is read again from the
	 * database: 10 000 ms.
	 */
	protected static final int CAN_AUDIO_ORDER_BREAK_UPDATING_INTERVAL_MILLIS = 1000 * 10;
	
	/**
	 * FIFO of pending actions shared by addEvent and poll; both synchronize on this model object
	 * before touching the list.
	 */
	protected volatile Model<List<CustomPlayerAction>> eventQueueModel = new Model<List<CustomPlayerAction>>(new ArrayList<CustomPlayerAction>());
	
	private final ThreadSleepBreaker threadSleepBreaker = createThreadSleepBreaker();
			
	/**
	 * Cached database flag with its last refresh time. It starts at time 0, so the first check
	 * always finds it stale and reads the database.
	 */
	protected ValueFtUpdatingTime canAudioOrderBreak = new ValueFtUpdatingTime(false, 0L);
	
	/**
	 * True only while changeTrackForNewQueues runs, reset in a finally block; read by
	 * isTrackSwitchingProcess.
	 */
	private volatile Model<Boolean> trackSwitchingProcessModel = new Model<Boolean>(false);
	
	/**
	 * Counts successful switches. The value is stored with each saved recovery position and passed
	 * to clearOneRecoverQueueMainIfNeed.
	 */
	private volatile CyclicLongSequence successSwitchedTracksCount = new CyclicLongSequence();
	
	/**
	 * Holds the single instance and also serves as the lock that getInstance and reset share.
	 */
	private static volatile Model<CustomPlayerOperationsThread> customPlayerOperationsThreadModel = new Model<CustomPlayerOperationsThread>(null);
	
	/**
	 * Creates the instance on first call as an anonymous subclass that takes its logger from
	 * QhModuleInitializer; later calls return the same object.
	 */
	public static CustomPlayerOperationsThread getInstance() {
		CustomPlayerOperationsThread result = null;
		
		synchronized(customPlayerOperationsThreadModel) {
			if (customPlayerOperationsThreadModel.getObject() == null) {
				customPlayerOperationsThreadModel.setObject(new CustomPlayerOperationsThread() {
					@Override
					public IAppLogger getAppLogger() {
						return QhModuleInitializer.getInstance().getAppLogger();
					}
				});
				
			}
			
			result = customPlayerOperationsThreadModel.getObject();
		}
		
		return result;
	}
	
	/**
	 * Stops the current worker if one exists and clears the holder so the next getInstance builds
	 * a new one. The value returned is read after clearing, so it is null.
	 */
	public static CustomPlayerOperationsThread reset() throws Throwable {
		
		ThreadType.checkNoVisualThread();
				
		CustomPlayerOperationsThread result = null;

		synchronized(customPlayerOperationsThreadModel) {
			if (customPlayerOperationsThreadModel.getObject() != null) {
				customPlayerOperationsThreadModel.getObject().stopThread();
			}
			
			customPlayerOperationsThreadModel.setObject(null);
			result = customPlayerOperationsThreadModel.getObject();
		}
		
		return result;
	}
	
	protected CustomPlayerOperationsThread() {
		
	}
		
	public String getCurrThreadNameBeginPart() {
		
		return TASK_ID;
	}	
		
	/**
	 * Counts down the inherited start latch once, then loops until cancelled. A handled stop
	 * signal counts down the interruption latch and waits up to 5 minutes (300 000 ms); any other
	 * error is passed to the shared handler with a 5 000 ms pause.
	 */
	protected void swingWorkerProc() {

        boolean exit = false;
        
        allThreadsThrustStarted.getObject().countDown();
        
        while (!exit) {
            
        	try {
        		exit = needToCancelSwingWorker(swingWorker);
        		
        		if (!exit) {
        			
        			throwHandledStopThreadExceptionIfNecessary();
        			
        			doWork();
        			
        			throwHandledStopThreadExceptionIfNecessary();
        			
        			sleepMonitor(swingWorkerMonitor, UPDATE_STATE_INTERVAL);
        		}
			} 
			catch (HandledStopThreadException ex1) {
				waiterUntilInterrupted.getObject().countDown();
				
				getAppLogger().info(TAG, "swingWorkerProc: HandledStopThreadException ex1");
				
				sleepMonitorForHandledStopThreadExceptionAsSafe(swingWorkerMonitor, 1000 * 60 * 5);
			}
			catch (Throwable ex) {
				processErrorAndsleepAfterThrowInMainProcedures(ex, 1000 * 5);
			}
        }
    }
	
	/**
	 * Drains pending actions one per pass. A null from poll still runs the default action once, so
	 * the player is checked even without events, and it also ends the loop. The standard sleep
	 * runs only while more actions remain.
	 */
	protected void doWork() throws Throwable {
		
		boolean exit = false;

		throwHandledStopThreadExceptionIfNecessary();
		
		CustomPlayerAction event = null;
		
		do {
			
			event = poll();

			throwHandledStopThreadExceptionIfNecessary();
			
			processNextEventWithNullCheck(event);

			if (!CollectionUtilsFm.isEmpty(eventQueueModel.getObject())) {
				
				throwHandledStopThreadExceptionIfNecessary();
				
				sleepForStandardInterval();
			}

			if ((event == null) || (needToCancelSwingWorker(swingWorker))) {
				exit = true;
			}
			
		} while (!exit);
		
	}
	
	/**
	 * Removes and returns the oldest action, or null when the list is empty.
	 */
	protected CustomPlayerAction poll() {
		CustomPlayerAction result = null;
		
		synchronized(eventQueueModel) {
			List<CustomPlayerAction> eventQueue = eventQueueModel.getObject();
			
			if (!CollectionUtilsFm.isEmpty(eventQueue)) {
				result = eventQueue.get(0);
				eventQueue.remove(0);
			}
			
			eventQueueModel.setObject(eventQueue);
		}
		
		return result;
	}
	
	/**
	 * PLAY_NEXT, PLAY_PREV, PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE and
	 * PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE run with tryPlayNext true. Every other type, and a null
	 * event, runs with false.
	 */
	protected void processNextEventWithNullCheck(CustomPlayerAction event) throws Throwable {
		if (event == null) {
			actionByDefaultInCicle(false, event);
		}
		else {
			addInfoToLogAboutEvent(event);
			
			CustomPlayerActionType actionType = event.getActionType();
			
			if (actionType == CustomPlayerActionType.PLAY_NEXT) {
				actionByDefaultInCicle(true, event);
			}
			else if (actionType == CustomPlayerActionType.PLAY_PREV) {
				actionByDefaultInCicle(true, event);
			}
			else if (actionType == CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE) {
				actionByDefaultInCicle(true, event);
			}
			else if (actionType == CustomPlayerActionType.PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE) {
				actionByDefaultInCicle(true, event);
			}
			else if (actionType == CustomPlayerActionType.PLAY_NEXT_TRACK_AFTER_JACK_PAUSE_FLAG_WAS_RESETED) {
				actionByDefaultInCicle(false, event);
			}
			else {
				actionByDefaultInCicle(false, event);
			}

		}
		
		throwHandledStopThreadExceptionIfNecessary();
	}
	
	protected void addInfoToLogAboutEvent(CustomPlayerAction event) {

		if (event != null) {
			String ms = String.format("CustomPlayerAction: actionType = %s, actionSource = %s",
												event.getActionType(),
												event.getActionSource());
		}
	}
	
	/**
	 * Returns a copy, so tracks skipped during one attempt disappear only from this working queue,
	 * not from the container.
	 */
	private ITotalQueue determineTotalQueue(CustomPlayerAction event) {
		ITotalQueue totalQueue = null;
		
		if ((event != null) && (event.getActionType() == CustomPlayerActionType.PLAY_PREV)) {
			totalQueue = getQueuesContainer().cloneTotalPrevQueue();
		}
		else {
			totalQueue = getQueuesContainer().cloneTotalMainQueue();
		}
		
		return totalQueue;
	}
	
	/**
	 * Повторяет actionByDefaultCore над копией очереди (предыдущей для PLAY_PREV, иначе главной),
	 * пока результат не разрешит выйти из цикла.
	 */
	protected void actionByDefaultInCicle(boolean tryPlayNext, CustomPlayerAction event) throws Throwable {
				
		// Each pass gets back the queue copy it should continue with. For example, if the first
		// track is neither cached, online nor silence, the core drops it and clears the break
		// flag, and the next pass tries the following track.
		ThreadType.checkNoVisualThread();
		
		if (getQueuesContainer() != null) {
			
			ITotalQueue totalQueue = determineTotalQueue(event);
			
			boolean exit = false;
			
			while (!exit) {
				CpoActionByDefaultResult cpoActionByDefaultResult =  actionByDefaultCore(totalQueue, tryPlayNext, event);
				exit = cpoActionByDefaultResult.isEnableToBreakCycle();
				totalQueue = cpoActionByDefaultResult.getTotalQueue();
			}
		}
		
	}
	
	/**
	 * Removes the track from the real container queue that matches the working copy chosen by
	 * determineTotalQueue.
	 */
	private void removeFirstFromTotalQueue(CustomPlayerAction event, TotalMainQTrack track) throws Throwable {

		if ((event != null) && (event.getActionType() == CustomPlayerActionType.PLAY_PREV)) {
			getQueuesContainer().removeFirstByTotalPrevQueue(track);
		}
		else {
			getQueuesContainer().removeFirstByTotalMainQueue(track);
		}
		
	}
	
	/*
	 * Берёт первый трек очереди и, если его можно проиграть и он доступен
	 * (тишина, онлайн или в кэше), переключает на него customPlayer.
	 * Недоступный трек убирается из копии очереди для новой попытки со следующим.
	 */
	protected CpoActionByDefaultResult actionByDefaultCore(ITotalQueue totalQueue, boolean tryPlayNext, CustomPlayerAction event) throws Throwable	 {
		
		// The result starts with permission to break, so an empty queue (null first track) ends
		// the cycle at once.
		ThreadType.checkNoVisualThread();
		
		CpoActionByDefaultResult cpoActionByDefaultResult = new CpoActionByDefaultResult(totalQueue, true);
		
		TotalMainQTrack nextTrack = totalQueue.getFirst();
							
		if (nextTrack != null) {
			
			TotalMainQTrack currCustomPlayerTrack = getCustomPlayer().getCurrentTrack();
						
			// Refreshed before the provider is built, so the permission check sees a value no
			// older than 10 seconds.
			canAudioOrderBreak = updateCanAudioOrderBreakIfNeed(getCanAudioOrderBreak());
			
			boolean canAudioOrderBreakAsBool = (Boolean) getCanAudioOrderBreak().getValue();
			
			CanChangeTrackProvider canChangeTrackProvider = createCanChangeTrackProvider(getQueuesContainer(), getCustomPlayer(), nextTrack, currCustomPlayerTrack, canAudioOrderBreakAsBool, tryPlayNext, event);
			
			CanChangeTrackResult canChangeTrackResult = canChangeTrackProvider.isEnableToPlay();
			
			ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = getApiExternalSetPlayerTrackLoggerByTotalMainQTrack(nextTrack, event);
			
			// ***LOG
			addLogForApiExternal(apiExtSetPlayerTrackLogger, canChangeTrackResult);

			boolean successNewTrackApplied = false;
			
			if (canChangeTrackResult.isEnableToPlay()) {
				
				// The track leaves the real queue as soon as it is permitted, before the
				// availability check. An unavailable track is therefore also gone from the
				// container, not only from the copy.
				removeFirstFromTotalQueue(event, nextTrack);

				long startTime = System.currentTimeMillis();
				
				boolean nextTrackNotNullAndCached = isNextTrackCached(nextTrack);
				
				if (nextTrackNotNullAndCached) {
					
					// Runs only when a switch is about to be attempted; the current success count
					// lets the container decide whether its saved recovery entry is still needed.
					getQueuesContainer().clearOneRecoverQueueMainIfNeed(getSuccessSwitchedTracksCount().getCurrentValue());
					
					// Must run before the switch, while the player still reports the outgoing
					// track and its position.
					rememberInterruptingTracks(nextTrack, currCustomPlayerTrack);
						
					try {
						
						trackSwitchingProcessModel.setObject(true);
						
						nextTrack = modifyOffsetMs(nextTrack);
						
						successNewTrackApplied = getCustomPlayer().changeTrackForNewQueues(nextTrack, canChangeTrackResult.isNeedToAutoPlay(), "CustomPlayerOperationsThread");
						
						// The counter, the history entry and the form refresh happen only after
						// the player accepts the track; a failed change leaves all three
						// untouched.
						if (successNewTrackApplied) {
							getSuccessSwitchedTracksCount().increment();
							
							addLastTrackToTotalPrevQueue(event, currCustomPlayerTrack);

							updateTotalMainQueueInForms();
						}
						
					}
					catch (Throwable ex) {
						throw ex;
					}
					finally {
						// Always clears the switching flag and records the outcome for the
						// external logger, even when the change throws.
						trackSwitchingProcessModel.setObject(false);
						
						writeResultToApiExtSetPlayerTrackLogger(apiExtSetPlayerTrackLogger, successNewTrackApplied);
					}
				}
				else {
					//удаляем для новой попытки с другим треком
					
					cpoActionByDefaultResult.getTotalQueue().removeFirst(nextTrack);
					
					cpoActionByDefaultResult.setEnableToBreakCycle(false);
				}
				
				addInfoToLogAboutTrackEndSwitch(successNewTrackApplied, startTime);
				
			}
			else {
	
				// Not permitted: whether the cycle continues depends on the queue and advert rules
				// in removeTrackForSpecialQueues.
				cpoActionByDefaultResult = removeTrackForSpecialQueues(cpoActionByDefaultResult, nextTrack, tryPlayNext);
			}
		}
		
		return cpoActionByDefaultResult;
	}
	
	/**
	 * A track replayed from history restarts from the beginning; the offset is reset on the track
	 * object itself, which is then returned.
	 */
	protected TotalMainQTrack modifyOffsetMs(TotalMainQTrack nextTrack) {
		
		PrivacyQueueEnum source = nextTrack.getQueueId();
		
		if (source == PrivacyQueueEnum.PREV_QUEUE) {
			nextTrack.getPlayerTrack().offsetMs = 0L;
		}

		return nextTrack;
	}
	
	/**
	 * When allowed, the outgoing track is relabelled as PREV_QUEUE and appended to history. A
	 * repaint of the history list is requested in every case.
	 */
	protected void addLastTrackToTotalPrevQueue(CustomPlayerAction event, TotalMainQTrack currCustomPlayerTrack) throws Throwable {

	   boolean allowed = isAllowedToAddToPrevQueue(event, currCustomPlayerTrack);
	   
		if (allowed) {
			currCustomPlayerTrack.setQueueId(PrivacyQueueEnum.PREV_QUEUE);
			getQueuesContainer().addLastTrackToTotalPrevQueue(currCustomPlayerTrack);
		}

		MyTranslRepainterEvent repaintEvent = new MyTranslRepainterEvent(MyTranslRepainterEventType.REPAINT_HISTORY_TRACKS, MyTranslRepainterEventSource.CustomPlayerOperationsThread_addLastTrackToTotalPrevQueue);
		getQhModuleInitializer().getIMyTranslRepainterTask().addEvent(repaintEvent, true);
		
	}
	
	/**
	 * Returns false for PLAY_PREV, so stepping back does not push into history, and for a null
	 * current track. Since ONE_RECOVER_QUEUE_MAIN is excluded first, only ONE_USER_CLICK, USER,
	 * SCHEDULED and PREV_QUEUE tracks are added.
	 */
	protected boolean isAllowedToAddToPrevQueue(CustomPlayerAction event, TotalMainQTrack currCustomPlayerTrack) {
		boolean result = false;
		
		if (((event != null) && (event.getActionType() == CustomPlayerActionType.PLAY_PREV))
				|| (currCustomPlayerTrack == null)) {
			//при PLAY_PREV или без текущего трека в историю не добавляем
		}
		else {
			if ((currCustomPlayerTrack.getQueueId() != PrivacyQueueEnum.ONE_RECOVER_QUEUE_MAIN) && 
					(isSourceUserOrScheduledOrPrevQueue(currCustomPlayerTrack))) {
				
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false for a null track or a null queue id.
	 */
	private boolean isSourceUserOrScheduledOrPrevQueue(TotalMainQTrack track) {
		boolean result = false;
		
		if ((track != null) && (track.getQueueId() != null)) {
			PrivacyQueueEnum source = track.getQueueId();
			
			if ((source == PrivacyQueueEnum.ONE_RECOVER_QUEUE_MAIN) 
					|| (source == PrivacyQueueEnum.ONE_USER_CLICK_QUEUE) 
					|| (source == PrivacyQueueEnum.USER_QUEUE)
					|| (source == PrivacyQueueEnum.SCHEDULED_QUEUE)
					|| (source == PrivacyQueueEnum.PREV_QUEUE)
					) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Skipped when no main view presenter is available.
	 */
	protected void updateTotalMainQueueInForms() throws Throwable {
		
		ThreadType.checkNoVisualThread();
		
		IMainViewPresenter iMainViewPresenter = getQhModuleInitializer().getiAppWrapper().getIMainViewPresenter();

		if (iMainViewPresenter != null) {
			iMainViewPresenter.updateTotalMainQueueInFormsInBackThread();
		}
	}
	
	protected QhModuleInitializer getQhModuleInitializer() {
		return QhModuleInitializer.getInstance();
	}

	public CyclicLongSequence getSuccessSwitchedTracksCount() {
		return successSwitchedTracksCount;
	}
	
	protected ValueFtUpdatingTime getCanAudioOrderBreak() {
		return canAudioOrderBreak;
	}
	
	protected CanChangeTrackProvider createCanChangeTrackProvider(QueuesContainer queuesContainer, ICustomPlayerQh customPlayer, TotalMainQTrack nextTrack, TotalMainQTrack customPlayerCurrPlayerTrack, 
																						boolean canAudioOrderBreak, boolean tryPlayNext, CustomPlayerAction customPlayerActionEvent) {
		CanChangeTrackProvider result = new CanChangeTrackProvider(queuesContainer, customPlayer, nextTrack, customPlayerCurrPlayerTrack, canAudioOrderBreak, tryPlayNext, customPlayerActionEvent);
		
		return result;	
	}

	/**
	 * A track counts as available if it is silence, streams online, or its stream is in the file
	 * cache. A null track throws NullPointerException.
	 */
	protected boolean isNextTrackCached(TotalMainQTrack nextTrack) throws Throwable {
		boolean result = false;

		Objects.requireNonNull(nextTrack);
		
		if (nextTrack.getPlayerTrack().isSilence()) {
			result = true;
		}
		else {
			boolean needToPlayOnline = nextTrack.getPlayerTrack().isNeedToPlayOnline();
			
			if (needToPlayOnline) {
				result = true;
			}
			else {
				boolean cached = getFileCache().isStreamCached(nextTrack.getPlayerTrack().track);
				
				if (cached) {
					result = true;
				}
			}
		}

		return result;
	}
	
	protected IFileCache getFileCache() {
		return QhModuleInitializer.getInstance().getiFileCache();
	}
	
	/**
	 * Logs the time from the removal of the track to the end of the attempt, together with the
	 * running success count.
	 */
	protected void addInfoToLogAboutTrackEndSwitch(boolean successNewTrackApplied, long startTime) {
		
		long endTime = System.currentTimeMillis();
		
		long diff = endTime - startTime;

		String message = String.format("MAIN: trying switch to nextTrack: successNewTrackApplied = %s, switching time = %s ms, successSwitchedTracksCount = %s", 
													successNewTrackApplied,
													diff,
													successSwitchedTracksCount.getCurrentValue());
		
		getAppLogger().info(TAG, message);
							
	}
	
	
	/**
	 * Only PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE events carry a logger, as their parameter; any
	 * other type or parameter gives null.
	 */
	protected ApiExternalSetPlayerTrackLogger getApiExternalSetPlayerTrackLoggerFromCustomPlayerAction(CustomPlayerAction event) {
		ApiExternalSetPlayerTrackLogger result = null;
		
		if ((event != null)) {
			CustomPlayerActionType actionType = event.getActionType();
			
			if (actionType == CustomPlayerActionType.PLAY_TRACK_FROM_OVER_IMPORTANT_QUEUE) {
				Object eventParam = event.getParam();
				
				if (eventParam != null) {
					if (eventParam instanceof ApiExternalSetPlayerTrackLogger) {
						result = (ApiExternalSetPlayerTrackLogger) eventParam;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The logger stored on the track is the one returned. The event's instance replaces it only
	 * when the two are equal by nullSafeEquals. For example, track logger A with event logger B
	 * returns A; both null returns null.
	 */
	protected ApiExternalSetPlayerTrackLogger getApiExternalSetPlayerTrackLoggerByTotalMainQTrack(TotalMainQTrack totalMainQTrack, CustomPlayerAction event) {
		ApiExternalSetPlayerTrackLogger result = null;
		
		if ((totalMainQTrack != null) && (totalMainQTrack.getPlayerTrack() != null)) {
			
			ApiExternalSetPlayerTrackLogger extLoggerByTrack = totalMainQTrack.getPlayerTrack().apiExtSetPlayerTrackLogger;
			ApiExternalSetPlayerTrackLogger extLoggerByEvent = getApiExternalSetPlayerTrackLoggerFromCustomPlayerAction(event);
			
			boolean equals = ObjectUtils.nullSafeEquals(extLoggerByTrack, extLoggerByEvent);
			
			if (equals) {
				totalMainQTrack.getPlayerTrack().apiExtSetPlayerTrackLogger = extLoggerByEvent;
			}
			
			result = totalMainQTrack.getPlayerTrack().apiExtSetPlayerTrackLogger;
		}
		
		return result;
	}
	
	/**
	 * Marks the switch operation finished and records whether playback started; does nothing
	 * without a logger.
	 */
	protected void writeResultToApiExtSetPlayerTrackLogger(ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger, boolean successNewTrackApplied) {
		//для ExtApi
		if (apiExtSetPlayerTrackLogger != null) {
			apiExtSetPlayerTrackLogger.getStartEndSwitchinOperation().setFinished(true);
			apiExtSetPlayerTrackLogger.setSuccessPlayingStart(successNewTrackApplied);
		}
	}
	
	/**
	 * Writes the player state and both permission flags to the external logger and marks the
	 * switch operation as started. This runs before the permission is acted on.
	 */
	protected void addLogForApiExternal(ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger, CanChangeTrackResult canChangeTrackResult) {
		//для ExtApi
		
		String currFuncName = "addLogForApiExternal: ";
		
		if (apiExtSetPlayerTrackLogger != null) {
			
			String message = currFuncName + getCustomPlayer().getCustomPlayerStateToLog()
									+ "\n\n  canChangeTrackResult.isNeedToAutoPlay() = " + canChangeTrackResult.isNeedToAutoPlay()
									+ "\n   canChangeTrackResult.isEnableToPlay() = " + canChangeTrackResult.isEnableToPlay()
									;

			apiExtSetPlayerTrackLogger.addInfoToLog(getAppLogger(), message);
		
			apiExtSetPlayerTrackLogger.getStartEndSwitchinOperation().setStarted(true);
		}
	}
	
	/**
	 * Defaults to ending the cycle, so any other refused track stays at the head of the real queue
	 * for the next round.
	 */
	protected CpoActionByDefaultResult removeTrackForSpecialQueues(CpoActionByDefaultResult cpoActionByDefaultResult, TotalMainQTrack nextTrack, boolean tryPlayNext) throws Throwable {
		/*
		 * треки OVER_IMPORTANT и ONE_USER_CLICK при tryPlayNext убираются из главной очереди,
		 * реклама, не играемая в тихом режиме, убирается из копии очереди для новой попытки
		 */
		
		ThreadType.checkNoVisualThread();

		cpoActionByDefaultResult.setEnableToBreakCycle(true);
		
		if ((nextTrack.getQueueId() == PrivacyQueueEnum.OVER_IMPORTANT_QUEUE) ||
				(nextTrack.getQueueId() == PrivacyQueueEnum.ONE_USER_CLICK_QUEUE)) {

			// With tryPlayNext, a refused OVER_IMPORTANT or ONE_USER_CLICK track is dropped from
			// the real main queue, so it is not offered again. Without it, the track stays.
			if (tryPlayNext) {
				getQueuesContainer().removeFirstByTotalMainQueue(nextTrack);
			}
		}
		else if ((nextTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED) ||
				(nextTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED)) {
			
			boolean silenceMode = getCustomPlayer().isSilenceModeForAdverts();
			
			// Only in advert silence mode: an advert marked as not playing in silence is dropped
			// from the working copy, and the cycle continues with the next track.
			if (silenceMode) {
				
				ScheduledAd scheduledAd = nextTrack.getPlayerTrack().scheduledAd;
				
				boolean notPlayInSilence = scheduledAd.isNotPlayingInSilence();
				
				if (notPlayInSilence) {
					
					cpoActionByDefaultResult.getTotalQueue().removeFirst(nextTrack);
					
					cpoActionByDefaultResult.setEnableToBreakCycle(false);
				}
			}
		}
		
		return cpoActionByDefaultResult;
	}
	
	/**
	 * Mutates and returns the same object it receives, updating both the value and the refresh
	 * time when the 10-second interval has passed.
	 */
	protected ValueFtUpdatingTime updateCanAudioOrderBreakIfNeed(ValueFtUpdatingTime canAudioOrderBreakOld) throws Throwable {
		
		ThreadType.checkNoVisualThread();

		Objects.requireNonNull(canAudioOrderBreakOld);
		
		boolean needToUpdate = isNeedToUpdateCanAudioOrderBreak(canAudioOrderBreakOld);
		
		if (needToUpdate) {
			
			boolean canAudioOrderBreakAsBool = readCanAudioOrderBreakFromDb();
			
			canAudioOrderBreakOld.setValue(canAudioOrderBreakAsBool);
			canAudioOrderBreakOld.setUpdatingTime(System.currentTimeMillis());
		}
		
		return canAudioOrderBreakOld;
	}
	
	/**
	 * A null or non-positive database setting means false; any positive value means true.
	 */
	protected boolean readCanAudioOrderBreakFromDb() throws Throwable {

		ThreadType.checkNoVisualThread();

		boolean canAudioOrderBreakAsBool = false;
		
		Integer canAudioOrderBreakAsInt = getDbApiRead().getConfigSettingAsSafe().getCanAudioOrderBreak();
		
		if ((canAudioOrderBreakAsInt != null) && (canAudioOrderBreakAsInt > 0)) {
			canAudioOrderBreakAsBool = true;
		}
		
		return canAudioOrderBreakAsBool;
	}
	
	/**
	 * Stale when at least CAN_AUDIO_ORDER_BREAK_UPDATING_INTERVAL_MILLIS have passed since the
	 * last update. For example, updated at 5 000 and checked at 15 000 gives a difference of 10
	 * 000, which is stale.
	 */
	protected boolean isNeedToUpdateCanAudioOrderBreak(ValueFtUpdatingTime canAudioOrderBreakOld) throws Throwable {
		
		ThreadType.checkNoVisualThread();

		Objects.requireNonNull(canAudioOrderBreakOld);
		
		boolean needToUpdate = false;
		
		long updatingTime = canAudioOrderBreakOld.getUpdatingTime();
		
		long diff = System.currentTimeMillis() - updatingTime;
		
		if (diff >= CAN_AUDIO_ORDER_BREAK_UPDATING_INTERVAL_MILLIS) {
			needToUpdate = true;
		}

		return needToUpdate;
	}
	
	protected ICustomPlayerQh getCustomPlayer() {
		return QhModuleInitializer.getInstance().getCustomPlayer();
	}
	
	protected QueuesContainer getQueuesContainer() {
		return QhModuleInitializer.getInstance().getIQueuesContainer();
	}
	
	protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
		return QhModuleInitializer.getInstance().getIQueuesContainerBackVideo().getQueuesContainerBackVideo();
	}
	
	protected IDbApiReadQh getDbApiRead() {
		return QhModuleInitializer.getInstance().getiDbApiRead();
	}
	
	/**
	 * Acts only for interrupting adverts: a video advert saves both the custom player track and
	 * the background video track, a music advert saves only the custom player track, and other
	 * content types save nothing.
	 */
	protected void rememberInterruptingTracks(TotalMainQTrack nextTrack, TotalMainQTrack currCustomPlayerTrack) throws Throwable {
		
		ThreadType.checkNoVisualThread();

		if (nextTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED) {
			if (nextTrack.getPlayerTrack().getContentType() == ContentType.VIDEO) {
				rememberCurrCustomPlayerTrackIfNeed(currCustomPlayerTrack);
				rememberCurrVideoPlayerPresenterTrackIfNeed();		
			}
			else if (nextTrack.getPlayerTrack().getContentType() == ContentType.MUSIC) {
				rememberCurrCustomPlayerTrackIfNeed(currCustomPlayerTrack);
			}
		}
		
	}
	
	/**
	 * Saves the background video track's position and the current success count; skipped when
	 * there is no presenter, no track, or a silence track.
	 */
	protected void rememberCurrVideoPlayerPresenterTrackIfNeed() throws Throwable {
		
		ThreadType.checkNoVisualThread();

		if (getVideoPlayerPresenter() != null) {
			
			TotalMainQTrack currVideoBackTrack = getVideoPlayerPresenter().getCurrentBackgroundTrack();
			
			if ((currVideoBackTrack != null) && (!currVideoBackTrack.getPlayerTrack().isSilence())) {

				long currPlayingTimeMs = getVideoPlayerPresenter().getCurrentTimeMsec();
				
				long currSuccessSwitchedTracksCount = successSwitchedTracksCount.getCurrentValue();
				
				getQueuesContainerBackVideo().setOneRecoverQueueBackVideo(currVideoBackTrack.getPlayerTrack(), currPlayingTimeMs, currSuccessSwitchedTracksCount);
			}
		}
		
	}

	/**
	 * Stores the current position with the success count in the main recovery queue, so the track
	 * can resume after the advert.
	 */
	protected void rememberCurrCustomPlayerTrackIfNeed(TotalMainQTrack currCustomPlayerTrack) throws Throwable {
		
		boolean enableToRemember = isEnableToRememberCurrCustomPlayerTrack(currCustomPlayerTrack);
		
		if (enableToRemember) {
			
			long currPlayingTimeMs = getCustomPlayer().getCurrentTimeMsec();
			
			long currSuccessSwitchedTracksCount = successSwitchedTracksCount.getCurrentValue();
			
			getQueuesContainer().setOneRecoverQueueMain(currCustomPlayerTrack.getPlayerTrack(), currPlayingTimeMs, currSuccessSwitchedTracksCount);
		}
	}
			
	/**
	 * Only non-silence USER or SCHEDULE tracks with at least 60 s left qualify. For example, a 240
	 * s track at 200 000 ms has 40 000 ms left and is not saved; at 150 000 ms it has 90 000 ms
	 * left and is saved.
	 */
	protected boolean isEnableToRememberCurrCustomPlayerTrack(TotalMainQTrack currCustomPlayerTrack) throws Throwable {
		
		ThreadType.checkNoVisualThread();

		boolean enable = false;
		
		if ((currCustomPlayerTrack != null) && 
			((!currCustomPlayerTrack.getPlayerTrack().isSilence())) && 
			((currCustomPlayerTrack.getPlayerTrack().playerTrackSource == PlayerTrackSource.USER)
			|| (currCustomPlayerTrack.getPlayerTrack().playerTrackSource == PlayerTrackSource.SCHEDULE))) {
						
			
			long durationMs = currCustomPlayerTrack.getPlayerTrack().getDurationSec() * 1000;
			
			long currTimeMs = getCustomPlayer().getCurrentTimeMsec();
			
			long diffMs = durationMs - currTimeMs;
			
			if (diffMs >= MIN_TIME_BEFORE_END_TO_REMEMBER_MILLIS) {
				enable = true;
			}
		}
		
		return enable;
	}
	
	protected IVideoPlayerPresenter getVideoPlayerPresenter() {
		return QhModuleInitializer.getInstance().getVideoPlayerPresenter();
	}
	
	/**
	 * Null events are ignored. Any exception while adding or waking is logged rather than thrown
	 * to the caller.
	 */
	public void addEvent(CustomPlayerAction event) {
			
		try {
			if (event != null) {
				
				synchronized(eventQueueModel) {
					eventQueueModel.getObject().add(event);
				}
				
				wakeUpSwingWorkerMonitor();
			}
		}
		catch (Exception ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		
	}
	
	public static String getTaskId() {
		return TASK_ID;
	}
	
	/**
	 * Reports whether a track change is in progress right now.
	 */
	public boolean isTrackSwitchingProcess() {
		return trackSwitchingProcessModel.getObject();
	}
}
