/*
 * Reorders and deletes tracks in a combined queue of tracks, then pushes the resulting
 * user/scheduled track order to the queue container. The single instance is created lazily inside
 * a shared Model. The pane methods (delete, move up, move down, move to end) lock the caller's
 * list model, check the move with an isEnable… helper, change the list in place and snapshot the
 * user/scheduled tracks; the container call happens after the lock is released. The exchange path
 * works on a list with a currently-playing flag instead: it builds a new reordered list, renumbers
 * the indexes and sends the non-playing user/scheduled tracks on. Every step first asserts it is
 * not on the visual thread.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackFtFlagCurrPlaying;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TracksMoverForNoNetCli {
    private final static String TAG= TracksMoverForNoNetCli.class.getName();

    /**
     * Holder for the lazily created singleton; starts empty and is also the lock used by
     * getInstance.
     */
    private static Model<TracksMoverForNoNetCli> tracksMoverModel=new Model<>(null);

    /**
     * Returns the holder, not the instance; creation is guarded by the holder's monitor, so
     * concurrent first calls produce one object.
     */
    public static Model<TracksMoverForNoNetCli> getInstance(){
        synchronized (tracksMoverModel){
            if(tracksMoverModel.getObject()==null){
                tracksMoverModel.setObject(new TracksMoverForNoNetCli());
            }
        }
        return tracksMoverModel;
    }

    private TracksMoverForNoNetCli(){

    }

    /**
     * Removes the given track from the list when it belongs to the user or scheduled queue, then
     * sends the remaining user/scheduled tracks to the container together with the removed track
     * as the second argument.
     */
    public void deleteFromQueueOneTrackPane(Model<List<TotalMainQTrack>> trackListModel,
                                            final TotalMainQTrack currTotalMainQTrackToDel) throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks=null;
        boolean enableToMove=false;
        // The list is changed and snapshotted under the model's lock; the container is called
        // outside it so that call does not hold the model's monitor.
        synchronized (trackListModel){
            List<TotalMainQTrack> tracks=trackListModel.getObject();

            enableToMove=isEnableToDeleteFromQueue(currTotalMainQTrackToDel);

            if(enableToMove){
                // The track's stored index is used directly as the list position, so it must match
                // its place in the list.
                int currIndex=currTotalMainQTrackToDel.getIndex();

                tracks.remove(currIndex);

                actualUserTracks=createActualUserTracks(tracks);
            }
        }
        if(enableToMove) {
            getIQueuesContainer().setUserTracksAsSafe(actualUserTracks,
                    Arrays.asList(currTotalMainQTrackToDel.getPlayerTrack()));
        }
    }

    /**
     * Moves the track to the tail of the list; the last track itself is refused by
     * isEnableToMoveToTheEnd, so nothing changes for it.
     */
    public void moveToTheEndOneTrackPane(Model<List<TotalMainQTrack>> trackListModel,
                                         TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks=null;
        boolean enableToMove=false;
        synchronized (trackListModel){
            List<TotalMainQTrack> tracks=trackListModel.getObject();

            enableToMove=isEnableToMoveToTheEnd(tracks, currTotalMainQTrack);

            if(enableToMove){
                int currIndex=currTotalMainQTrack.getIndex();

                tracks.remove(currIndex);
                tracks.add(currTotalMainQTrack);

                actualUserTracks=createActualUserTracks(tracks);
            }
        }
        if(enableToMove) {
            getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }


    /**
     * Swaps the track with its successor, only when both are user/scheduled tracks.
     */
    public void moveDownOneTrackPane(Model<List<TotalMainQTrack>> trackListModel,
                                     final TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks=null;
        boolean enableToMove=false;
        synchronized (trackListModel){
            List<TotalMainQTrack> tracks=trackListModel.getObject();

            enableToMove=isEnableToMoveDown(tracks, currTotalMainQTrack);

            if(enableToMove){
                int currIndex=currTotalMainQTrack.getIndex();
                int nextIndex=currIndex+1;

                TotalMainQTrack otherTrack=tracks.get(nextIndex);

                // Two set calls exchange the neighbours without shifting the rest of the list.
                tracks.set(nextIndex, currTotalMainQTrack);
                tracks.set(currIndex, otherTrack);

                actualUserTracks=createActualUserTracks(tracks);
            }
        }
        if(enableToMove) {
            getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }

    /**
     * Mirror of moveDownOneTrackPane: swaps the track with its predecessor when both are
     * user/scheduled tracks.
     */
    public void moveUpOneTrackPane(Model<List<TotalMainQTrack>> trackListModel,
                                   final TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks=null;
        boolean enableToMove=false;
        synchronized (trackListModel){
            List<TotalMainQTrack> tracks=trackListModel.getObject();

            enableToMove=isEnableToMoveUp(tracks, currTotalMainQTrack);

            if(enableToMove){
                int currIndex=currTotalMainQTrack.getIndex();
                int prevIndex=currIndex-1;

                TotalMainQTrack otherTrack=tracks.get(prevIndex);

                tracks.set(prevIndex, currTotalMainQTrack);
                tracks.set(currIndex, otherTrack);

                actualUserTracks=createActualUserTracks(tracks);
            }
        }
        if(enableToMove) {
            getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }

    /**
     * Keeps list order and drops every track that is not from the user or scheduled queue, so the
     * container receives only the order it manages.
     */
    protected List<PlayerTrack> createActualUserTracks(List<TotalMainQTrack> tracks) throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks=new ArrayList<>();
        for(TotalMainQTrack totalMainQTrack: tracks){
            boolean userOrSchedule=TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrack);
            if(userOrSchedule){
                actualUserTracks.add(totalMainQTrack.getPlayerTrack());
            }
        }

        return actualUserTracks;
    }

    /**
     * Allowed only for a user/scheduled track above index 0 whose predecessor is also
     * user/scheduled; a track at index 0 is never movable up.
     */
    protected boolean isEnableToMoveUp(List<TotalMainQTrack> tracks,
                                     TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        boolean enable=false;

        boolean userOrScheduleCurr=TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);
        if(userOrScheduleCurr){

            int currIndex=currTotalMainQTrack.getIndex();

            if(currIndex>0){
                int prevIndex=currIndex-1;

                TotalMainQTrack totalMainQTrackPrev=tracks.get(prevIndex);
                boolean userOrSchedule=TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrackPrev);
                if(userOrSchedule){
                    enable=true;
                }
            }
        }

        return enable;
    }

    /**
     * With 5 tracks lastIndex is 4, so indexes 0 to 3 may move down if the next track is
     * user/scheduled; index 4 or a negative index is refused.
     */
    protected boolean isEnableToMoveDown(List<TotalMainQTrack> tracks,
                                       TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        boolean enable=false;

        boolean userOrScheduleCurr=TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr){

            int currIndex=currTotalMainQTrack.getIndex();
            int lastIndex=tracks.size()-1;

            if(currIndex>=0 && currIndex<lastIndex){
                int nextIndex=currIndex+1;

                TotalMainQTrack totalMainQTrackNext=tracks.get(nextIndex);
                boolean userOrSchedule=TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrackNext);
                if(userOrSchedule){
                    enable=true;
                }
            }
        }

        return enable;
    }

    /**
     * Same range as moving down (0 up to size-2) but with no check on the neighbour, since the
     * track jumps past everything after it.
     */
    protected boolean isEnableToMoveToTheEnd(List<TotalMainQTrack> tracks,
                                           TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        boolean enable=false;

        boolean userOrScheduleCurr=TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr){

            int currIndex=currTotalMainQTrack.getIndex();
            int lastIndex=tracks.size()-1;

            if(currIndex>=0 && currIndex<lastIndex){
                enable=true;
            }
        }

        return enable;
    }

    /**
     * Deletion depends only on the queue the track belongs to.
     */
    public boolean isEnableToDeleteFromQueue(TotalMainQTrack currTotalMainQTrack) throws Throwable{
        ThreadType.checkNoVisualThread();

        boolean enable=false;

        int currIndex=currTotalMainQTrack.getIndex();

        boolean userOrScheduleCurr=TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);
        if(userOrScheduleCurr){
            enable=true;
        }

        return enable;
    }


    protected QueuesContainer getIQueuesContainer() {
        return QhModuleInitializer.getInstance().getIQueuesContainer();
    }

    // **** EXCHANGE *********

    protected boolean isIndexWithinRange(int index, int rangeMin, int rangeMax){
        boolean inRange=false;
        if(index>=rangeMin && index<=rangeMax){
            inRange=true;
        }
        return(inRange);
    }

    protected ConvertUtils getConvertUtils(){
        return ConvertUtils.getInstance();
    }

    /**
     * Renumbers each element's TotalMainQTrack to its list position starting at 0; a null list
     * comes back as an empty collection.
     */
    protected List<TrackFtFlagCurrPlaying> reBuildIndexes(List<TrackFtFlagCurrPlaying> list)
            throws Throwable{
        ThreadType.checkNoVisualThread();

        list=getConvertUtils().convertNullToEmptyCollection(list);
        int i=-1;
        for(TrackFtFlagCurrPlaying trackFtFlagCurrPlaying:list){
            ++i;
            trackFtFlagCurrPlaying.getTotalMainQTrack().setIndex(i);
        }
        return(list);
    }

    /**
     * Sends the container nothing when no track qualifies, so an all-playing or non-user list
     * leaves the container as it was.
     */
    protected void createActualUserTracksAndSendToRebuild(List<TrackFtFlagCurrPlaying> tracks)
            throws Throwable{
        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks = new ArrayList<>();
        for(TrackFtFlagCurrPlaying trackFtFlagCurrPlaying: tracks){
            // the currently playing track is not passed on for reordering
            boolean currPlayingTrack = trackFtFlagCurrPlaying.isCurrPlaying();
            if (currPlayingTrack) {
                continue;
            }

            TotalMainQTrack totalMainQTrack=trackFtFlagCurrPlaying.getTotalMainQTrack();

            boolean userOrSchedule = TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrack);
            if(userOrSchedule){
                actualUserTracks.add(totalMainQTrack.getPlayerTrack());
            }
        }
        if(!CollectionUtilsFm.isEmpty(actualUserTracks)){
            getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }

    // **** EXCHANGE *********

    // dropped track lies after the accepting one: it is taken out and inserted at the accepting index
    protected List<TrackFtFlagCurrPlaying> exchangeTracksDroppedAfterAccepting(List<TrackFtFlagCurrPlaying> trackListSource, int droppedTrackIndex, int acceptingTrackIndex)
            throws Throwable{
        ThreadType.checkNoVisualThread();

        AnyValueCheckers.throwIfFalse(acceptingTrackIndex<droppedTrackIndex);

        // A new list is built; trackListSource itself is not reordered, though its shared elements
        // get new indexes from reBuildIndexes.
        List<TrackFtFlagCurrPlaying> result=new ArrayList<>();

        TrackFtFlagCurrPlaying droppedTrack=trackListSource.get(droppedTrackIndex);

        int i=-1;
        for(TrackFtFlagCurrPlaying track: trackListSource){
            ++i;
            if(i==droppedTrackIndex){
                continue;
            }
            result.add(track);
        }

        // Valid because acceptingTrackIndex is below droppedTrackIndex, so it is still within the
        // shortened list.
        result.add(acceptingTrackIndex, droppedTrack);

        // Checks that exactly one element was removed and one added.
        AnyValueCheckers.throwIfFalse(result.size()==trackListSource.size());

        result=reBuildIndexes(result);

        createActualUserTracksAndSendToRebuild(result);

        return(result);
    }

    // dropped track lies before the accepting one
    protected List<TrackFtFlagCurrPlaying> exchangeTracksDroppedBeforeAccepting(List<TrackFtFlagCurrPlaying> trackListSource, int droppedTrackIndex, int acceptingTrackIndex)
            throws Throwable{
        ThreadType.checkNoVisualThread();

        AnyValueCheckers.throwIfFalse(acceptingTrackIndex>droppedTrackIndex);

        TrackFtFlagCurrPlaying droppedTrack=trackListSource.get(droppedTrackIndex);

        List<TrackFtFlagCurrPlaying> result=new ArrayList<>(trackListSource);

        //excluding droppedTrackIndex

        result.add(acceptingTrackIndex, droppedTrack);
        // Insertion comes first because it happens above droppedTrackIndex and leaves that
        // position untouched; removing first would shift the accepting position by one.
        result.remove(droppedTrackIndex);

        AnyValueCheckers.throwIfFalse(result.size()==trackListSource.size());

        result = reBuildIndexes(result);

        createActualUserTracksAndSendToRebuild(result);

        return (result);
    }

    /**
     * Entry point for drag-and-drop: both indexes must lie in 0..size-1, and equal indexes or an
     * empty list do nothing.
     */
    public void exchangeTracks(List<TrackFtFlagCurrPlaying> trackListSource,
                               int droppedTrackIndex, int acceptingTrackIndex)
        throws Throwable{
        ThreadType.checkNoVisualThread();

        if (!CollectionUtilsFm.isEmpty(trackListSource)) {
            final int trackListSize = trackListSource.size();
            final int trackListSizeToCheckInRange = trackListSize - 1;
            boolean hasCorrectDroppedTrackIndex = isIndexWithinRange(droppedTrackIndex, 0, trackListSizeToCheckInRange);
            boolean hasCorrectAcceptingTrackIndex = isIndexWithinRange(acceptingTrackIndex, 0, trackListSizeToCheckInRange);

            if (hasCorrectDroppedTrackIndex && hasCorrectAcceptingTrackIndex) {
                // The relative order of the two indexes picks which helper runs; each helper
                // asserts that order itself.
                if (acceptingTrackIndex < droppedTrackIndex) {
                    exchangeTracksDroppedAfterAccepting(trackListSource, droppedTrackIndex, acceptingTrackIndex);
                } else if (acceptingTrackIndex > droppedTrackIndex) {
                    exchangeTracksDroppedBeforeAccepting(trackListSource, droppedTrackIndex, acceptingTrackIndex);
                }
            }
        }
    }

}
