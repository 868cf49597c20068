/*
 * Builds the back video play queue as a flat list of tracks that reBuildMe assembles from source
 * queues in a fixed order: the recover queue's first track, advert tracks filling up to an hour,
 * all scheduled tracks, then the first silence track when configuration enables it. The first
 * three sources are used only when audio playlists are enabled. Callers read the head with
 * getFirst, consume it with removeFirst, or drop tracks by ident. Each removal is mirrored into
 * the privacy queues whose queue id matches the removed track.
 */
package com.fm.lib.core;

import com.fm.core.Schedule;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TotalMainQueueBackVideo {

    public static final String TAG = TotalMainQueueBackVideo.class.getName();

    /**
     * Time budget in seconds passed to the adverts queue: 60*60 = 3600, so
     * getAllTracksNoMoreThanTargetTime yields advert tracks worth up to one hour.
     */
    private static final int ADVERTS_BACK_VIDEO_QUEUE_TRACKS_TIME_SEC = 60*60; //hour
    private List<Schedule> weekScheduleBackVideo = new ArrayList<>();
    private List<IPrivacyQueue> privacyQueues = new ArrayList<>();
    private List<TotalMainQTrack> items = new ArrayList<>();

    /**
     * Keeps the caller's privacy queue list itself rather than a copy, and starts with empty
     * schedule and items, so tracks appear only after reBuildMe.
     */
    public TotalMainQueueBackVideo(List<IPrivacyQueue> privacyQueues) {
        this.privacyQueues = privacyQueues;
    }


    /**
     * Copies the three lists into fresh ArrayLists, so later changes here leave the caller's lists
     * alone, though the track, schedule and queue objects are shared; a null list makes addAll
     * throw NullPointerException.
     */
    public TotalMainQueueBackVideo(List<IPrivacyQueue> privacyQueues
            , List<Schedule> weekScheduleBackVideo
            , List<TotalMainQTrack> items) {
        this.privacyQueues.addAll(privacyQueues);
        this.weekScheduleBackVideo = new ArrayList<>();
        this.weekScheduleBackVideo.addAll(weekScheduleBackVideo);
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Shallow copy: the clone gets its own lists holding the same track, schedule and privacy
     * queue objects.
     */
    public TotalMainQueueBackVideo cloneMe() {
        TotalMainQueueBackVideo cloneTMQ = new TotalMainQueueBackVideo(this.privacyQueues
                                                        , this.weekScheduleBackVideo
                                                        , this.items);
        return cloneTMQ;
    }

    public void clear() {
        this.items.clear();
    }

    public boolean isEmpty() {
        boolean empty = CollectionUtilsFm.isEmpty(this.items);
        return empty;
    }

    /**
     * Removes one occurrence of the player track from each privacy queue whose queue id is == the
     * track's, locking that queue while it changes. It does nothing for a null track, a track
     * without a player track, or no privacy queues.
     */
    protected void removeFirstTotalMainQTrackFromPrivacyQueues(TotalMainQTrack totalMainQTrack) {

        if(totalMainQTrack != null && totalMainQTrack.getPlayerTrack() != null
                                    && (!CollectionUtilsFm.isEmpty(this.privacyQueues))) {
            for(IPrivacyQueue queue : this.privacyQueues) {

                if(totalMainQTrack.getQueueId() == queue.getQueueId()) {
                    synchronized (queue) {
                        queue.removeFirstPlayerTrack(totalMainQTrack.getPlayerTrack());
                    }
                }
            }
        }
    }


    /**
     * Same matching as above, but removes every occurrence of the player track from each matching
     * queue.
     */
    protected void removeAllTotalMainQTrackFromPrivacyQueues(TotalMainQTrack totalMainQTrack) {

        if(totalMainQTrack != null && totalMainQTrack.getPlayerTrack() != null
                && (!CollectionUtilsFm.isEmpty(this.privacyQueues))) {
            for(IPrivacyQueue queue : this.privacyQueues) {

                if(totalMainQTrack.getQueueId() == queue.getQueueId()) {
                    synchronized (queue) {
                        queue.removeAllPlayerTrack(totalMainQTrack.getPlayerTrack());
                    }
                }
            }
        }
    }



    public List<TotalMainQTrack> getAllTracks() {

            List<TotalMainQTrack> result = new ArrayList<>();
            result.addAll(this.items);
            return result;
    }

    public int size() {
       int size = this.items.size();
       return size;
    }

    public TotalMainQTrack getFirst() {

        TotalMainQTrack result = null;

        if(!this.isEmpty()) {
            result = this.items.get(0);
        }

        return result;
    }

    /**
     * Removes the head only when its track ident equals nextTrack's. For example, with items [A,
     * B], removeFirst(A) leaves [B] and returns true, while removeFirst(B) leaves the items
     * unchanged and returns false.
     */
    public boolean removeFirst(TotalMainQTrack nextTrack) {


        boolean successRemoved = false;

        if(nextTrack != null && !CollectionUtilsFm.isEmpty(this.items)) {


            synchronized (this.items) {

                TotalMainQTrack firstTrack = this.items.get(0);

                if(ObjectUtils.nullSafeEquals(
                        firstTrack.getPlayerTrack().track.ident
                        , nextTrack.getPlayerTrack().getTrack().ident)) {

                    this.items.remove(0);
                    successRemoved = true;
                }
            }
        }

        // Runs whether or not the head matched, so the privacy queues lose one matching player
        // track even when false is returned.
        this.removeFirstTotalMainQTrackFromPrivacyQueues(nextTrack);
        return successRemoved;
    }

    /**
     * Linear scan returning the first item whose track ident equals trackId, or null when trackId
     * is empty or nothing matches.
     */
    public TotalMainQTrack findTrack(String trackId) {

        TotalMainQTrack result = null;

        if(!StringUtils.isEmpty(trackId)) {


            for(TotalMainQTrack item : this.items) {

                if(item.getPlayerTrack().track.getTrackIdent().equals(trackId)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }



    /**
     * Removing through the iterator lets the caller keep iterating without a
     * ConcurrentModificationException. The returned change time is not used by the callers here.
     */
    protected long removeTrackFromIterator(Iterator<TotalMainQTrack> iterator
                                        , TotalMainQTrack totalMainQTrack) {
        iterator.remove();
        this.removeAllTotalMainQTrackFromPrivacyQueues(totalMainQTrack);
        long changeTimeLoc = System.currentTimeMillis();
        return changeTimeLoc;
    }

    /**
     * Removes every item whose ident equals trackIdent. With a null privacyQueueEnum the queue id
     * is ignored; otherwise the item's queue id must also be that enum value.
     */
    public void removeAllTrackByIdAndQueueId(String trackIdent, PrivacyQueueEnum privacyQueueEnum) {


        if(!StringUtils.isEmpty(trackIdent) && !this.isEmpty()) {


            Iterator<TotalMainQTrack> iterator = this.items.iterator();

            while(iterator.hasNext()) {

                TotalMainQTrack totalMainQTrack = iterator.next();

                if(privacyQueueEnum == null) {

                    if(ObjectUtils.nullSafeEquals(
                            totalMainQTrack.getPlayerTrack().getTrack().ident
                            , trackIdent)) {

                        this.removeTrackFromIterator(iterator, totalMainQTrack);
                    }
                }
                else if((totalMainQTrack.getQueueId() == privacyQueueEnum)

                        && ObjectUtils.nullSafeEquals(
                        totalMainQTrack.getPlayerTrack().getTrack().ident
                        , trackIdent)) {

                    this.removeTrackFromIterator(iterator, totalMainQTrack);
                }
            }

        }

    }





    /**
     * Each add method appends to items and returns that same list, so the reassignments in
     * reBuildMe keep one list object. The source queue is locked while it is read.
     */
    protected List<TotalMainQTrack> addTracksByAdvertsQueueBackVideoWOSound(AdvertsQueueBackVideoWOSound advertsQueueBackVideoWOSound) {

        synchronized (advertsQueueBackVideoWOSound) {

            List<TotalMainQTrack> adverts = advertsQueueBackVideoWOSound.getAllTracksNoMoreThanTargetTime(ADVERTS_BACK_VIDEO_QUEUE_TRACKS_TIME_SEC);
            this.items.addAll(adverts);
        }

        return this.items;
    }


    protected List<TotalMainQTrack> addTrackByOneRecoverQueueBackVideo(OneRecoverQueueBackVideo oneRecoverQueueBackVideo) {

        TotalMainQTrack totalMainQTrack = null;


        synchronized (oneRecoverQueueBackVideo) {

            totalMainQTrack = oneRecoverQueueBackVideo.getFirst();
            if (totalMainQTrack != null) {
                this.items.add(totalMainQTrack);
            }

        }

        return this.items;
    }

    protected List<TotalMainQTrack> addAllTracksByBackVideoScheduledQueue(BackVideoScheduledQueue backVideoScheduledQueue) {

        List<TotalMainQTrack> result = null;

        synchronized (backVideoScheduledQueue) {

            // The result may be null or empty, and only a non-empty result is appended.
            result = backVideoScheduledQueue.getAllTracksForTotalMainQueue();
        }

        if(!CollectionUtilsFm.isEmpty(result)) {
            this.items.addAll(result);
        }


        return this.items;
    }


    /**
     * Reads the switch from module configuration on each rebuild; when it is off, nothing is
     * added.
     */
    protected List<TotalMainQTrack> addAllTracksBySilenceQueue(SilenceQueueBackVideo silenceQueueBackVideo) {


        List<TotalMainQTrack> result = new ArrayList<>();
        boolean enablePlaySilenceBackVideo =
                QhModuleInitializer.getInstance().getiConfig().isEnablePlaySilenceBackVideo();

        if(enablePlaySilenceBackVideo) {

            synchronized (silenceQueueBackVideo) {
                result.add(silenceQueueBackVideo.getFirst());
            }

            if (!CollectionUtilsFm.isEmpty(result)) {
                this.items.addAll(result);
            }
        }


        return this.items;
    }


    /**
     * Rebuilds items from scratch and replaces the stored week schedule with a copy of the given
     * one. With enableAudioPlaylists false, the queue holds only what the silence queue adds.
     */
    public void reBuildMe(List<Schedule> weekScheduleBackVideo
                            , OneRecoverQueueBackVideo oneRecoverQueueBackVideo
                            , AdvertsQueueBackVideoWOSound advertsQueueBackVideoWOSound
                            , BackVideoScheduledQueue backScheduledQueue
                            , SilenceQueueBackVideo silenceQueueBackVideo
                            , boolean enableAudioPlaylists) throws Throwable {

        // Runs before anything is cleared, so if this check throws, the queue keeps its previous
        // content.
        ThreadType.checkNoVisualThread();

        this.clear();
        this.weekScheduleBackVideo.clear();
        this.weekScheduleBackVideo.addAll(weekScheduleBackVideo);

        if(enableAudioPlaylists) {

            this.items = this.addTrackByOneRecoverQueueBackVideo(oneRecoverQueueBackVideo);
            this.items = this.addTracksByAdvertsQueueBackVideoWOSound(advertsQueueBackVideoWOSound);
            this.items = this.addAllTracksByBackVideoScheduledQueue(backScheduledQueue);
        }

        //silence tracks go last in the queue
        this.items = this.addAllTracksBySilenceQueue(silenceQueueBackVideo);
    }



}
