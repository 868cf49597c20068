/*
 * Holds the user queue as an ordered, time-stamped collection of PlayerTracks and exposes it under
 * the USER_QUEUE id. Callers replace the whole content with setTracks, read copies or wrapped
 * views, and remove tracks by their track ident, either only at the head or everywhere. Counts,
 * total duration and the collection's change time are reported together for status displays.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TracksCountDurationTimestamp;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserQueue implements IPrivacyQueue {

   public static final String TAG=UserQueue.class.getName();

   public static PrivacyQueueEnum QUEUE_ID=PrivacyQueueEnum.USER_QUEUE;

    /**
     * Backing store; besides the tracks it carries a change time read by getChangeTime and the
     * summary.
     */
    private QItemsFtTime<PlayerTrack> items=new QItemsFtTime<>();

    public UserQueue(){

    }

    public void clear(){
        items.clear();
    }

    public boolean isEmpty() {
        boolean empty = CollectionUtilsFm.isEmpty(items);
        return(empty);
    }

    @Override
    public long getChangeTime() {
        return items.getChangeTime();
    }

    public int getSize(){
        int size=items.size();
        return(size);
    }

    /**
     * Each call builds fresh TotalMainQTrack wrappers tagged with this queue's id; an empty queue
     * gives an empty list.
     */
    public List<TotalMainQTrack> getAllTracks() {
        List<TotalMainQTrack> result=new ArrayList<>();
        if(!isEmpty()){
            for(PlayerTrack playerTrack: items){
                TotalMainQTrack totalMainQTrack=new TotalMainQTrack(getQueueId(),
                        playerTrack);
                result.add(totalMainQTrack);
            }
        }
        return (result);
    }

    /**
     * Returns the collection's cloneMe result so the caller gets its own collection object.
     */
    public QItemsFtTime<PlayerTrack> getAllTracksForSS() {
        QItemsFtTime<PlayerTrack> itemsDouble=items.cloneMe();
        return(itemsDouble);
    }

    public TracksCountDurationTimestamp getTracksCountDurationTimestamp() {
        TracksCountDurationTimestamp result=new TracksCountDurationTimestamp();
        result.setTracksCount(items.size());
        result.setTracksDuration(QItemsFtTime.getTotalDurationByListSec(items));
        result.setChangeTimestamp(items.getChangeTime());
        return(result);
    }

    /**
     * Each incoming track gets user-track settings before the old content is dropped; a null list
     * empties the queue.
     */
    public void setTracks(List<PlayerTrack> playerTracks) {
        playerTracks = ConvertUtils.getInstance().convertNullToEmptyCollection(playerTracks);
        if(!CollectionUtilsFm.isEmpty(playerTracks)){
            for(PlayerTrack playerTrack: playerTracks){
                playerTrack.createSettingsForUserTracks();
            }
        }
        items.clear();
        items.addAll(playerTracks);
    }

    /**
     * Adds the seconds of every track, casting the running sum to int at each step.
     */
    public int getDurationSec(){
        int duration=0;
        if(!isEmpty()) {
            for (PlayerTrack playerTrack : items) {
                duration = (int) (duration + playerTrack.track.durationSeconds);
            }
        }
        return(duration);
    }

    /**
     * First match by track ident wins; a null or empty id returns null without scanning.
     */
    public PlayerTrack findTrack(String trackId){
        PlayerTrack result=null;
        if(!StringUtils.isEmpty(trackId)) {
            for (PlayerTrack item : items) {
                if (item.track.getTrackIdent().equals(trackId)) {
                    result = item;
                    break;
                }
            }
        }
        return(result);
    }

    protected PlayerTrack removeItem(int index){
        PlayerTrack item=items.get(index);
        items.remove(index);
        return item;
    }

    @Override
    public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
        // Only the head is compared, so a matching track further down is left in place; the check
        // and removal run under the collection's monitor.
        if(!isEmpty() && playerTrack!=null){
            synchronized (items){
                PlayerTrack item=items.get(0);
                if(item!=null){
                    if(ObjectUtils.nullSafeEquals(item.getTrack().ident, playerTrack.getTrack().ident)){
                        removeItem(0);
                    }
                }
            }
        }
    }

    @Override
    public PrivacyQueueEnum getQueueId() {
        return(QUEUE_ID);
    }

    /**
     * Removes every track whose ident matches, through the iterator, and stamps the change time
     * after each removal.
     */
    @Override
    public void removeAllPlayerTrack(PlayerTrack playerTrack) {
        if(!isEmpty() && playerTrack!=null) {
            for (Iterator<PlayerTrack> iterator = items.iterator(); iterator.hasNext(); ) {
                PlayerTrack item = iterator.next();
                if (item != null && item.getTrack() != null) {
                    if (ObjectUtils.nullSafeEquals(item.getTrack().ident, playerTrack.getTrack().ident)) {
                        iterator.remove();
                        items.setChangeTime(System.currentTimeMillis());
                    }
                }
            }
        }
    }

}
