/*
 * Decides whether a candidate track may replace the track the player holds now, and whether
 * playback should then start on its own. isEnableToPlay handles the quick cases first: it refuses
 * when there is no candidate, and it allows and auto-plays when nothing is current or a recovery
 * action forces play-next. Otherwise it refreshes the schedule's outdated-content flag and picks a
 * rule method by the candidate's queue id. Most rules look at the current track's source, ask the
 * player whether that kind of track is still playing or how much time is left, and then pass the
 * result through a pause check. The outdated flag lives in the MainScheduleDirector reached
 * through QhModuleInitializer; this class shares that state, reading it and resetting it.
 */
package com.fm.lib.core;

import com.fm.core.CustomPlayerAction;
import com.fm.core.PlayerTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.CustomPlayerActionType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;

import java.util.Objects;

/**
 * Each instance holds one snapshot of the inputs and answers for a single candidate track; the
 * fields are set only in the constructor.
 */
public class CanChangeTrackProvider {

    private static final String TAG = CanChangeTrackProvider.class.getName();

    /**
     * With a value of 0, the order-break check in isEnableToPlayForOrdersQueue passes at any
     * player position of 0 ms or more.
     */
    protected static final long MIN_TIME_TO_SKIP_BY_ORDER_MILLIS = 0;

    /**
     * 60 * 1000 = 60 000 ms: an interrupting advert may cut a user or scheduled track once the
     * player position reaches this value.
     */
    protected static final long MIN_TIME_TO_SKIP_BY_INTERRUPT_ANNOUNCE_MILLIS = 60 * 1000;


    private QueuesContainer queuesContainer;
    private ICustomPlayerQh customPlayer;
    /**
     * Candidate whose queue id selects the rule; when it is null the result keeps both flags
     * false.
     */
    private TotalMainQTrack nextTrack;
    /**
     * The player's current track; null means nothing is loaded, so the candidate is allowed and
     * auto-played without further checks.
     */
    private TotalMainQTrack customPlayerCurrPlayerTrack;
    /**
     * Read only by the orders-queue rule, where it lets an order cut a user or scheduled track
     * before that track's end window.
     */
    private boolean canAudioOrderBreak;
    /**
     * When set, the user/scheduled, silence, advert and orders rules allow an immediate cut of a
     * user or scheduled track.
     */
    private boolean tryPlayNext;
    /**
     * Triggering action, may be null; it selects the forced play-next path and the one-click
     * exception to the pause rule.
     */
    private CustomPlayerAction customPlayerActionEvent;

    public CanChangeTrackProvider(QueuesContainer queuesContainer,
                                  ICustomPlayerQh customPlayer,
                                  TotalMainQTrack nextTrack
            , TotalMainQTrack customPlayerCurrPlayerTrack,
                                  boolean canAudioOrderBreak,
                                  boolean tryPlayNext,
                                  CustomPlayerAction customPlayerActionEvent) {
        this.queuesContainer = queuesContainer;
        this.customPlayer = customPlayer;
        this.nextTrack = nextTrack;
        this.customPlayerCurrPlayerTrack = customPlayerCurrPlayerTrack;
        this.canAudioOrderBreak = canAudioOrderBreak;
        this.tryPlayNext = tryPlayNext;
        this.customPlayerActionEvent = customPlayerActionEvent;
    }


    /**
     * Returns a fresh result whose flags reflect the chosen rule; a queue id not handled below
     * leaves both flags false, so the switch is refused.
     */
    public CanChangeTrackResult isEnableToPlay() throws Throwable {

        // Thread check that runs before any player query; every per-queue rule method repeats it.
        ThreadType.checkNoVisualThread();


        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        if (nextTrack == null) {
            return canChangeTrackResult;
        }


        boolean hardPlayNext = isHardPlayNext();

        // A forced play-next or an empty player skips every queue rule and also the pause check,
        // so the result is allowed and auto-played even while paused.
        if (customPlayerCurrPlayerTrack == null || hardPlayNext) {
            canChangeTrackResult.setEnableToPlay(true);
            canChangeTrackResult.setNeedToAutoPlay(true);
            return canChangeTrackResult;
        }

        // Both values are known to be non-null at this point; these calls only make that explicit.
        Objects.requireNonNull(customPlayerCurrPlayerTrack);
        Objects.requireNonNull(nextTrack);

        //if current track is not silence and not null => compare it to the actual content
        if (customPlayerCurrPlayerTrack.getPlayerTrack() != null && customPlayerCurrPlayerTrack.getPlayerTrack().getContentType() != ContentType.SILENCE)
            updateIsCurrentContentOutdated(customPlayerCurrPlayerTrack.getPlayerTrack());

        // ONE_RECOVER_QUEUE_MAIN, USER_QUEUE, SCHEDULED_QUEUE and PREV_QUEUE all share the
        // user-or-scheduled rule.
        if (nextTrack.getQueueId() == PrivacyQueueEnum.OVER_IMPORTANT_QUEUE) {
            canChangeTrackResult = isEnableToPlayForOverImportantQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (nextTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
            canChangeTrackResult = isEnableToPlayForOrdersQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (this.nextTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED) {
            canChangeTrackResult = isEnableToPlayForAdvertsQueueInterrupted(customPlayerCurrPlayerTrack.getPlayerTrack(), nextTrack);
        } else if (this.nextTrack.getQueueId() == PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED) {
            canChangeTrackResult = isEnableToPlayForAdvertsQueueNoInterrupted(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (this.nextTrack.getQueueId() == PrivacyQueueEnum.ONE_USER_CLICK_QUEUE) {
            canChangeTrackResult = isEnableToPlayForOneUserClickQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (this.nextTrack.getQueueId() == PrivacyQueueEnum.ONE_RECOVER_QUEUE_MAIN) {
            canChangeTrackResult = isEnableToPlayForUserOrScheduledQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (this.nextTrack.getQueueId() == PrivacyQueueEnum.USER_QUEUE) {
            canChangeTrackResult = isEnableToPlayForUserOrScheduledQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (nextTrack.getQueueId() == PrivacyQueueEnum.SCHEDULED_QUEUE) {
            canChangeTrackResult = isEnableToPlayForUserOrScheduledQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (nextTrack.getQueueId() == PrivacyQueueEnum.PREV_QUEUE) {
            canChangeTrackResult = isEnableToPlayForUserOrScheduledQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        } else if (nextTrack.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
            canChangeTrackResult = isEnableToPlayForSilenceQueue(customPlayerCurrPlayerTrack.getPlayerTrack());
        }

        return canChangeTrackResult;
    }


    /**
     * Delegates to the schedule director, which holds the outdated flag that
     * isPossibleToBreakOutdatedContent later reads.
     */
    protected void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack) {
        getMainScheduleDirector().updateIsCurrentContentOutdated(currPlayerTrack);
    }

    /**
     * External API, audio order and advert tracks block the switch until the player reports that
     * kind of track no longer playing, and a silence track never blocks. User or scheduled content
     * is cut on tryPlayNext, when it is outdated, or once the time left is within the player's
     * video or audio end window. Example: with an audio window of 2000 ms and 1500 ms left, the
     * switch is allowed; with 2500 ms left it is refused. Any other source leaves the switch
     * refused.
     */
    protected CanChangeTrackResult isEnableToPlayForUserOrScheduledQueue(PlayerTrack currPlayerTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();

        if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {

            if (tryPlayNext) {
                canChangeTrackResult.setEnableToPlay(true);
            } else if (isPossibleToBreakOutdatedContent(currPlayerTrack)) {

                //outdated scheduled content can be broken
                canChangeTrackResult.setEnableToPlay(true);
                // The shared flag is consumed once it has justified a cut; it stays false until
                // the director raises it again.
                setIsCurrentContentOutdated(false);


            } else {
                // Milliseconds left in the current track; video and audio content each compare
                // against a separate threshold from the player.
                long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
                if (currPlayerTrack.getContentType().isVideo()) {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }

                } else {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }
                }
            }

        }else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.SILENCE) {
            canChangeTrackResult.setEnableToPlay(true);

        }

        // Runs last so that a paused player ends with enableToPlay false, whatever the branches
        // decided.
        canChangeTrackResult = updateEnableToPlayByPauseState(canChangeTrackResult);

        return canChangeTrackResult;
    }

    /**
     * True only when the configuration allows it, the current track came from the schedule and the
     * director marks it outdated, and the candidate is silence or belongs to another playlist. A
     * candidate from the same playlist is left to the normal end-of-track timing. Because the
     * silence test comes first, a silence candidate never has its playlist read.
     */
    private boolean isPossibleToBreakOutdatedContent(PlayerTrack currPlayerTrack) {
        boolean result = false;
        if (canOutdatedContentBreak()) {

            //Current is from schedule and outdated
            if (currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE && getIsCurrentContentOutdated()) {


                //If next is silence track and current is outdated -> play
                if (nextTrack.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
                    result = true;
                } else if (!nextTrack.getPlayerTrack().playlist.getId().equals(currPlayerTrack.playlist.getId())) {
                    // if current is outdated -> current and next is different
                    result = true;
                }
            }

        }
        return result;
    }


    /**
     * A silence candidate waits for the real end of a user, scheduled or silence track (0 ms or
     * less left) rather than using the end window, unless tryPlayNext or outdated content allows
     * an early cut.
     */
    protected CanChangeTrackResult isEnableToPlayForSilenceQueue(PlayerTrack currPlayerTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();

        if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {

            if (tryPlayNext || isPossibleToBreakOutdatedContent(currPlayerTrack)) {


                //outdated scheduled content can be broken
                canChangeTrackResult.setEnableToPlay(true);
                // This branch is reached on tryPlayNext as well as on outdated content, so either
                // path resets the shared outdated flag.
                setIsCurrentContentOutdated(false);

            } else {
                // Example: 300 ms left keeps the current track; 0 ms or a negative value allows
                // the silence track.
                long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
                if (diffBeforeEndMs <= 0) {
                    canChangeTrackResult.setEnableToPlay(true);
                }
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.SILENCE) {

            long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
            if (diffBeforeEndMs <= 0) {
                canChangeTrackResult.setEnableToPlay(true);
            }
        }


        canChangeTrackResult = updateEnableToPlayByPauseState(canChangeTrackResult);
        return canChangeTrackResult;
    }

    /**
     * Player silence mode allows the switch at once, and user or scheduled tracks are always cut;
     * external, order and advert tracks block while they are playing. Pause is handled by the
     * event-aware variant, so a one-click action can start playback while paused.
     */
    protected CanChangeTrackResult isEnableToPlayForOneUserClickQueue(PlayerTrack currPlayerTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();

        if (getCustomPlayer().isSilenceMode()) {
            canChangeTrackResult.setEnableToPlay(true);
        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {
            canChangeTrackResult.setEnableToPlay(true);

        }

        canChangeTrackResult = updateEnableToPlayByPauseStateFtEvent(canChangeTrackResult, customPlayerActionEvent);

        return canChangeTrackResult;
    }


    /**
     * With silence mode for adverts on, only the ad's own setting decides and the current track is
     * not examined; otherwise user or scheduled content is cut on tryPlayNext or within the end
     * window, as in the default rule but with no outdated-content check.
     */
    protected CanChangeTrackResult isEnableToPlayForAdvertsQueueNoInterrupted(PlayerTrack currPlayerTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();


        boolean silenceModeForAdverts = getCustomPlayer().isSilenceModeForAdverts();
        if (silenceModeForAdverts) {

            // Ad data comes from the candidate track, not from the current one.
            ScheduledAd scheduledAd = nextTrack.getPlayerTrack().scheduledAd;

            boolean enablePlayInSilence =
                    !scheduledAd.isNotPlayingInSilence();

            if (enablePlayInSilence) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {

            if (tryPlayNext) {
                canChangeTrackResult.setEnableToPlay(true);
            } else {
                long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
                if (currPlayerTrack.getContentType().isVideo()) {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }

                } else {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }
                }
            }

        }

        canChangeTrackResult = updateEnableToPlayByPauseState(canChangeTrackResult);

        return canChangeTrackResult;
    }

    /**
     * Works like the non-interrupting advert rule, except that a user or scheduled track may be
     * cut once the player position reaches one minute; before that the rule waits for the real
     * end, with no end window. Example: at a position of 45 000 ms with 10 s left the switch is
     * refused, and at 61 000 ms it is allowed. The nextTrack parameter receives the field's value
     * from isEnableToPlay.
     */
    protected CanChangeTrackResult isEnableToPlayForAdvertsQueueInterrupted(PlayerTrack currPlayerTrack, TotalMainQTrack nextTrack) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();

        boolean silenceModeForAdverts = getCustomPlayer().isSilenceModeForAdverts();
        if (silenceModeForAdverts) {

            ScheduledAd scheduledAd = nextTrack.getPlayerTrack().scheduledAd;

            boolean enablePlayInSilence =
                    !scheduledAd.isNotPlayingInSilence();

            if (enablePlayInSilence) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {

            if (tryPlayNext) {
                canChangeTrackResult.setEnableToPlay(true);
            } else if (customPlayer.getCurrentTimeMsec() >= MIN_TIME_TO_SKIP_BY_INTERRUPT_ANNOUNCE_MILLIS) {
                canChangeTrackResult.setEnableToPlay(true);
            } else {
                long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
                // Only a finished track (0 ms or less left) lets the advert in before the
                // one-minute mark.
                if (diffBeforeEndMs <= 0) {
                    canChangeTrackResult.setEnableToPlay(true);
                }

            }

        }

        canChangeTrackResult = updateEnableToPlayByPauseState(canChangeTrackResult);

        return canChangeTrackResult;
    }


    /**
     * Player silence mode allows the switch at once. User or scheduled content follows the
     * end-window rule, and when that refuses, canAudioOrderBreak can still allow the cut if the
     * player position reaches MIN_TIME_TO_SKIP_BY_ORDER_MILLIS.
     */
    protected CanChangeTrackResult isEnableToPlayForOrdersQueue(PlayerTrack currPlayerTrack) throws Throwable {

        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();

        if (getCustomPlayer().isSilenceMode()) {
            canChangeTrackResult.setEnableToPlay(true);

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.API_EXTERNAL_TRACK) {
            if (!getCustomPlayer().isApiExternalTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.AUDIO_ORDER) {
            if (!getCustomPlayer().isAudioOrderTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }

        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.ADVERTS) {

            if (!getCustomPlayer().isAudioAnnounceTrackPlaying()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        } else if (currPlayerTrack.playerTrackSource == PlayerTrackSource.USER
                || currPlayerTrack.playerTrackSource == PlayerTrackSource.SCHEDULE) {
            if (tryPlayNext) {
                canChangeTrackResult.setEnableToPlay(true);
            } else {
                long diffBeforeEndMs = getCustomPlayer().getTimeBeforeTrackEnding();
                if (currPlayerTrack.getContentType().isVideo()) {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_VIDEO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }

                } else {
                    if (diffBeforeEndMs <= getCustomPlayer().getTIME_BEFORE_AUDIO_USER_OR_SCHEDULED_TRACK_END_MILLIS()) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }
                }

                //Playing break by order event
                if (!canChangeTrackResult.isEnableToPlay() && canAudioOrderBreak) {

                    // With the threshold at 0, any non-negative position sets this, so
                    // canAudioOrderBreak alone decides for such positions.
                    boolean canSkipCurrTrackByTime = false;

                    if (customPlayer.getCurrentTimeMsec() >= MIN_TIME_TO_SKIP_BY_ORDER_MILLIS)
                        canSkipCurrTrackByTime = true;

                    if (canSkipCurrTrackByTime) {
                        canChangeTrackResult.setEnableToPlay(true);
                    }
                }
            }

        }

        canChangeTrackResult = updateEnableToPlayByPauseState(canChangeTrackResult);
        return canChangeTrackResult;
    }

    /**
     * Mutates and returns the same object. needToAutoPlay becomes the inverse of the pause state,
     * and pause also forces enableToPlay false. Example: enable true while paused yields (false,
     * false); enable true while playing yields (true, true); enable false while playing yields
     * (false, true).
     */
    protected CanChangeTrackResult updateEnableToPlayByPauseState(CanChangeTrackResult canChangeTrackResult) {
        //if pause mode => dont start new track

        boolean playerPause = getCustomPlayer().isPause();

        canChangeTrackResult.setNeedToAutoPlay(!playerPause);


        if (playerPause)
            canChangeTrackResult.setEnableToPlay(false);
        return canChangeTrackResult;
    }

    /**
     * Exception to the pause rule: when the switch is already allowed and the trigger is
     * PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE, auto-play is set and pause is ignored. In every other
     * case it behaves exactly like updateEnableToPlayByPauseState.
     */
    protected CanChangeTrackResult updateEnableToPlayByPauseStateFtEvent(CanChangeTrackResult canChangeTrackResult, CustomPlayerAction customPlayerActionEventLoc) {

        if (
                canChangeTrackResult.isEnableToPlay()
                        &&
                        customPlayerActionEventLoc != null && customPlayerActionEventLoc.getActionType() == CustomPlayerActionType.PLAY_TRACK_FROM_ONE_USER_CLICK_QUEUE) {
            canChangeTrackResult.setNeedToAutoPlay(true);

        } else {

            //if pause mode => dont start new track
            boolean playerPause = getCustomPlayer().isPause();
            canChangeTrackResult.setNeedToAutoPlay(!playerPause);


            if (playerPause)
                canChangeTrackResult.setEnableToPlay(false);
        }
        return canChangeTrackResult;
    }


    /**
     * Ignores pause entirely. The switch is blocked only when silence mode is off, the current
     * track's own isApiExternalTrackPlaying is true, and the player says that external track
     * cannot be broken. An allowed switch also auto-plays, while a refusal leaves needToAutoPlay
     * false.
     */
    protected CanChangeTrackResult isEnableToPlayForOverImportantQueue(PlayerTrack currPlayerTrack) throws Throwable {

        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();


        if (getCustomPlayer().isSilenceMode()) {
            canChangeTrackResult.setEnableToPlay(true);

        } else if (!currPlayerTrack.isApiExternalTrackPlaying()) {
            canChangeTrackResult.setEnableToPlay(true);

        } else {
            canChangeTrackResult.setEnableToPlay(false);

            //external track may be broken if it allows breaking
            if (getCustomPlayer().isApiExternalTrackPlayingAndCanBeBreaked()) {
                canChangeTrackResult.setEnableToPlay(true);
            }


        }

        if (canChangeTrackResult.isEnableToPlay()) {

            canChangeTrackResult.setNeedToAutoPlay(true);

        }

        return canChangeTrackResult;
    }



    public ICustomPlayerQh getCustomPlayer() {
        return customPlayer;
    }

    /**
     * True only for the three recovery actions below; they make isEnableToPlay skip every queue
     * and pause rule.
     */
    protected boolean isHardPlayNext() {
        boolean hardPlayNext = false;

        if (customPlayerActionEvent != null && (customPlayerActionEvent.getActionType() == CustomPlayerActionType.PLAY_NEXT_TRACK_AFTER_JACK_PAUSE_FLAG_WAS_RESETED ||
                customPlayerActionEvent.getActionType() == CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_IS_NOT_RESPONDING ||
                customPlayerActionEvent.getActionType() == CustomPlayerActionType.PLAY_NEXT_WHEN_PLAYER_ON_ERROR


        ))
            hardPlayNext = true;

        return hardPlayNext;
    }


    /**
     * Global configuration switch, read again on each call through the module singleton.
     */
    protected boolean canOutdatedContentBreak() {
        return QhModuleInitializer.getInstance().getiConfig().canOutdatedContentBreak();
    }

    protected void setIsCurrentContentOutdated(boolean outdated) {
        getMainScheduleDirector().setIsCurrentContentOutdated(outdated);
    }

    /**
     * Reads the director's shared flag holder at call time; the value is not cached here.
     */
    protected boolean getIsCurrentContentOutdated() {
        return getMainScheduleDirector().getIsCurrentContentOutdated().get();
    }

    /**
     * Looked up again on each call through QhModuleInitializer, so every outdated-flag read and
     * write goes to the same director the module currently holds.
     */
    protected MainScheduleDirector getMainScheduleDirector() {
        return QhModuleInitializer.getInstance().getAllSchedulesUpdaterTask().getMainScheduleDirector();
    }

}
