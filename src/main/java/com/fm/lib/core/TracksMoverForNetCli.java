/*
 * Reorders or deletes one entry of a main queue list and pushes the resulting order to the queues
 * container. Each public action checks the thread type, locks the list model and asks its matching
 * isEnable method whether the change is allowed. It then edits the list by the track's own index
 * and collects the player tracks of user or scheduled entries. After the lock is released, that
 * list goes to setUserTracksAsSafe. Only user or scheduled entries can move, and a swap also needs
 * the neighbour to be one.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TracksMoverForNetCli {

    private static final String TAG = TracksMoverForNetCli.class.getName();

    /**
     * Lazily filled singleton holder; getInstance returns the Model itself, so callers read the
     * mover with getObject.
     */
    private static Model<TracksMoverForNetCli> tracksMoverModel =
                                new Model<TracksMoverForNetCli>(null);

    public static Model<TracksMoverForNetCli> getInstance() {

        // Locking the holder makes creation happen once even when threads call this together.
        synchronized (tracksMoverModel) {

            if(tracksMoverModel.getObject() == null) {
                tracksMoverModel.setObject(new TracksMoverForNetCli());
            }
        }

        return tracksMoverModel;
    }


    private TracksMoverForNetCli() {
    }



    /**
     * Deletes the entry at the track's getIndex, which must be its position in the list. The
     * deleted player track is passed as the second container argument, while the move methods pass
     * null.
     */
    public void deleteFromQueueOneTrackPane(   final Model<List<TotalMainQTrack>> trackListModel
                                    , TotalMainQTrack currTotalMainQTrackToDel) throws Throwable {

        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks = null;
        boolean enableToMove = false;
        synchronized (trackListModel) {

           List<TotalMainQTrack> tracks = trackListModel.getObject();
           enableToMove = this.isEnableToDeleteFromQueue(tracks, currTotalMainQTrackToDel);

            if(enableToMove) {

                int currIndex = currTotalMainQTrackToDel.getIndex();
                tracks.remove(currIndex);

                actualUserTracks = this.createActualUserTracks(tracks);
            }

        }

        if(enableToMove) {

            // Runs after the list lock is released, so the container call does not hold the lock
            // on the list model.
            this.getIQueuesContainer()
                    .setUserTracksAsSafe(actualUserTracks, Arrays.asList(currTotalMainQTrackToDel.getPlayerTrack()));
        }
    }


    /**
     * Removes the entry and appends it: with four entries and the track at index 1, the order
     * becomes [0, 2, 3, 1]. The entries it jumps over need not be user or scheduled.
     */
    public void moveToTheEndOneTrackPane(   final Model<List<TotalMainQTrack>> trackListModel
                                    , TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks = null;
        boolean enableToMove = false;
        synchronized (trackListModel) {

            List<TotalMainQTrack> tracks = trackListModel.getObject();
            enableToMove = this.isEnableToMoveToTheEnd(tracks, currTotalMainQTrack);

            if(enableToMove) {

                int currIndex = currTotalMainQTrack.getIndex();
                tracks.remove(currIndex);
                tracks.add(currTotalMainQTrack);

                actualUserTracks = this.createActualUserTracks(tracks);
            }

        }

        if(enableToMove) {
            this.getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }


    /**
     * Swaps with the next entry: [A, B, C] with A at index 0 becomes [B, A, C].
     */
    public void moveDownOneTrackPane(   final Model<List<TotalMainQTrack>> trackListModel
                                    , TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        List<PlayerTrack> actualUserTracks = null;
        boolean enableToMove = false;
        synchronized (trackListModel) {

            List<TotalMainQTrack> tracks = trackListModel.getObject();
            enableToMove = this.isEnableToMoveDown(tracks, currTotalMainQTrack);

            if(enableToMove) {

                int currIndex = currTotalMainQTrack.getIndex();
                int nextIndex = currIndex + 1;
                TotalMainQTrack otherTrack = tracks.get(nextIndex);
                tracks.set(nextIndex, currTotalMainQTrack);
                tracks.set(currIndex, otherTrack);

                actualUserTracks = this.createActualUserTracks(tracks);
            }

        }

        if(enableToMove) {
            this.getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }


    /**
     * Swaps with the previous entry, mirroring moveDownOneTrackPane.
     */
    public void moveUpOneTrackPane(  final  Model<List<TotalMainQTrack>> trackListModel
                                    , TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();


        List<PlayerTrack> actualUserTracks = null;
        boolean enableToMove = false;
        synchronized (trackListModel) {

            List<TotalMainQTrack> tracks = trackListModel.getObject();
            enableToMove = this.isEnableToMoveUp(tracks, currTotalMainQTrack);

            if(enableToMove) {

                int currIndex = currTotalMainQTrack.getIndex();
                int prevIndex = currIndex - 1;
                TotalMainQTrack otherTrack = tracks.get(prevIndex);
                tracks.set(prevIndex, currTotalMainQTrack);
                tracks.set(currIndex, otherTrack);

                actualUserTracks = this.createActualUserTracks(tracks);
            }

        }

        if(enableToMove) {
            this.getIQueuesContainer().setUserTracksAsSafe(actualUserTracks, null);
        }
    }


   /**
    * Keeps only user or scheduled entries, in list order, so entries of other queues are left out
    * of the order handed to the container.
    */
   protected List<PlayerTrack> createActualUserTracks(List<TotalMainQTrack> tracks) throws Throwable {

       ThreadType.checkNoVisualThread();

       List<PlayerTrack> actualUserTracks = new ArrayList<>();

       for(TotalMainQTrack totalMainQTrack : tracks) {

           boolean userOrSchedule = TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrack);

           if(userOrSchedule) {
               actualUserTracks.add(totalMainQTrack.getPlayerTrack());
           }
       }

       return  actualUserTracks;
   }


    /**
     * Allowed only when the track is not at index 0 and both it and the entry just before it are
     * user or scheduled.
     */
    protected boolean isEnableToMoveUp(List<TotalMainQTrack> tracks, TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean enable = false;
        boolean userOrScheduleCurr = TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr) {

            int currIndex = currTotalMainQTrack.getIndex();
            if(currIndex > 0) {

                int prevIndex = currIndex - 1;
                TotalMainQTrack totalMainQTrackPrev = tracks.get(prevIndex);

                boolean userOrSchedule = TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrackPrev);

                if(userOrSchedule) {

                    enable = true;
                }
            }
        }

        return enable;
    }


    /**
     * Allowed only when the track is user or scheduled, is not last, and the next entry is user or
     * scheduled too. For [A, B, C] where C is neither, B at index 1 may not move down.
     */
    protected boolean isEnableToMoveDown(List<TotalMainQTrack> tracks, TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean enable = false;
        boolean userOrScheduleCurr = TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr) {

            int currIndex = currTotalMainQTrack.getIndex();
            int lastIndex = tracks.size() - 1;
            if(currIndex < lastIndex) {

                int nextIndex = currIndex + 1;
                TotalMainQTrack totalMainQTrackNext = tracks.get(nextIndex);

                boolean userOrSchedule = TotalMainQTrack.isUserOrScheduledQueue(totalMainQTrackNext);

                if(userOrSchedule) {

                    enable = true;
                }
            }
        }

        return enable;
    }


    /**
     * Needs only that the track is user or scheduled and not already last; an empty list gives
     * lastIndex -1, which blocks the move.
     */
    protected boolean isEnableToMoveToTheEnd(List<TotalMainQTrack> tracks, TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean enable = false;
        boolean userOrScheduleCurr = TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr) {

            int currIndex = currTotalMainQTrack.getIndex();
            int lastIndex = tracks.size() - 1;
            if(currIndex < lastIndex) {
                enable = true;
            }
        }

        return enable;
    }


    /**
     * Any user or scheduled track may be deleted; no other track can be.
     */
    protected boolean isEnableToDeleteFromQueue(List<TotalMainQTrack> tracks, TotalMainQTrack currTotalMainQTrack) throws Throwable {

        ThreadType.checkNoVisualThread();

        boolean enable = false;
        boolean userOrScheduleCurr = TotalMainQTrack.isUserOrScheduledQueue(currTotalMainQTrack);

        if(userOrScheduleCurr) {
            enable = true;
        }

        return enable;
    }


    protected QueuesContainer getIQueuesContainer() {
        return QhModuleInitializer.getInstance().getIQueuesContainer();
    }

}
