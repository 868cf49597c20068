/*
 * Collects what happens to one external play request. Text notes are appended to an in-memory log,
 * two flags mark the start and the end of the track switch, and a third flag marks the start of
 * playback. Each note goes both to this object's StringBuilder and to the given IAppLogger under
 * this class's tag.
 */
package com.fm.core;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.Serializable;

/**
 * Log of one external API request to play a track: its notes, whether the switch started and
 * finished, and whether playing started.
 */
public class ApiExternalSetPlayerTrackLogger implements Serializable {

    private static final String TAG = ApiExternalSetPlayerTrackLogger.class.getSimpleName();

    /**
     * Final, so all callers share the same flag holder and change it only through its setters.
     */
    private final StartEndSwitchinOperation startEndSwitchinOperation = new StartEndSwitchinOperation();
    /**
     * Grows by one line per note and is never cleared here.
     */
    private final StringBuilder log = new StringBuilder();
    private boolean successPlayingStart;

    public StartEndSwitchinOperation getStartEndSwitchinOperation() {
        return startEndSwitchinOperation;
    }

    public boolean isSuccessPlayingStart() {
        return successPlayingStart;
    }

    public void setSuccessPlayingStart(boolean successPlayingStart) {
        this.successPlayingStart = successPlayingStart;
    }

    /**
     * Keeps the note in this request's log and passes it to the program's log.
     */
    public void addInfoToLog(IAppLogger appLogger, String message) {
        // appLogger must not be null. The note is stored locally before it is passed on, so it is
        // kept even if the logger call throws.
        log.append(message).append('\n');
        appLogger.info(TAG, message);
    }

    /**
     * Whether the track switch for the request started and finished.
     */
    public static class StartEndSwitchinOperation implements Serializable {

        private boolean started;
        private boolean finished;

        public boolean isStarted() {
            return started;
        }

        public void setStarted(boolean started) {
            this.started = started;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    }
}
