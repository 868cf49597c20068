/*
 * Builds and holds one combined play queue by drawing tracks from several source queues in a fixed
 * priority order. reBuildMe is the main path. It collects tracks into a fresh list, copies them,
 * replaces items with the copies, and then appends a position row to the database log of every
 * order-queue track's audio order. The removal methods drop tracks from items and also from the
 * matching source queues held in privacyQueues, locking each source queue while they touch it. The
 * logger, database APIs, player and JSON mapper are fetched from the QhModuleInitializer singleton
 * on each call rather than stored.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogMakeTotalOrOrderQueueOneRow;
import com.fm.core.OrderLogMakeTotalQueue;
import com.fm.core.Schedule;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.SerializationUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Head of items is the next track to play. items is rebuilt wholesale by reBuildMe and trimmed by
 * the removal methods, which also keep the source queues in step.
 */
public class TotalMainQueue implements ITotalQueue {
    public static final String TAG = TotalMainQueue.class.getName();

    /**
     * Snapshot of the schedule given to the last reBuildMe, copied element by element so later
     * changes to the caller's list do not show here.
     */
    private List<Schedule> weekSchedule = new ArrayList<>();
    /**
     * Source queues searched by queue id when a track is removed from this queue. The one-argument
     * constructor keeps the caller's list object itself, so changes to that list are seen here.
     */
    private List<IPrivacyQueue> privacyQueues = new ArrayList<>();
    /**
     * The combined queue in play order, filled from the copies returned by cloneCollectionAsSafe.
     * Because these are separate objects, removing a track here does not remove it from its
     * source, which is why removals also call into privacyQueues.
     */
    private List<TotalMainQTrack> items = new ArrayList<>();

    //Использует переданный список privacyQueues без копирования.
    public TotalMainQueue(List<IPrivacyQueue> privacyQueues) {
        this.privacyQueues = privacyQueues;
    }

    //полное клонирование
    public TotalMainQueue(List<IPrivacyQueue> privacyQueues, List<Schedule> weekSchedule,
                          List<TotalMainQTrack> items) {
        // The clone gets its own list, but the queue objects in it are the same instances as in
        // the source.
        this.privacyQueues.addAll(privacyQueues);
        this.weekSchedule = new ArrayList<>();
        this.weekSchedule.addAll(weekSchedule);
        // Tracks go through cloneCollectionAsSafe, so the clone does not share its track entries
        // with the original queue.
        List<TotalMainQTrack>itemsCloned = TotalMainQTrack.cloneCollectionAsSafe(getAppLogger(), items);
        this.items.clear();
        this.items.addAll(itemsCloned);
    }

    /**
     * Produces a queue with its own lists: source queues and schedules are shared by reference,
     * and tracks are copied.
     */
    public TotalMainQueue cloneMe() {
        TotalMainQueue cloneTMQ = new TotalMainQueue(privacyQueues,
                weekSchedule, items);
        return cloneTMQ;
    }

    public void clear() {
        items.clear();
    }

    public boolean isEmpty() {
        boolean empty = CollectionUtilsFm.isEmpty(items);
        return empty;
    }

    //Объект totalMainQTrack присутствует также в Privacy Queue.
    //В Privacy Queue с тем же queueId удаляем первый такой трек.
    protected void removeFirstTotalMainQTrackFromPrivacyQueues(TotalMainQTrack totalMainQTrack) {
        // A null track, a track with no player track, or no source queues at all means there is
        // nothing to match, so nothing is removed.
        if (totalMainQTrack==null || totalMainQTrack.getPlayerTrack()==null
                || CollectionUtilsFm.isEmpty(privacyQueues)) {
            return;
        }

        // Every privacy queue whose id equals the track's queueId is affected, not just the first
        // one. Ids are compared by enum identity. Each queue is locked as the container locks it
        // for its rebuilds and reads.
        for (IPrivacyQueue queue: privacyQueues) {
            if (totalMainQTrack.getQueueId()==queue.getQueueId()) {
                synchronized (queue) {
                    queue.removeFirstPlayerTrack(totalMainQTrack.getPlayerTrack());
                }
            }
        }
    }

    //Объект totalMainQTrack присутствует также в Privacy Queue.
    //В Privacy Queue с тем же queueId удаляем все такие треки.
    protected void removeAllTotalMainQTrackFromPrivacyQueues(TotalMainQTrack totalMainQTrack) {
        if (totalMainQTrack==null || totalMainQTrack.getPlayerTrack()==null
                || CollectionUtilsFm.isEmpty(privacyQueues)) {
            return;
        }

        // Unlike removeFirst, this purges every occurrence of the player track from each source
        // queue whose id matches.
        for (IPrivacyQueue queue: privacyQueues) {
            if (totalMainQTrack.getQueueId()==queue.getQueueId()) {
                synchronized (queue) {
                    queue.removeAllPlayerTrack(totalMainQTrack.getPlayerTrack());
                }
            }
        }
    }

    /**
     * Returns a new list, so callers can reorder or remove from it without changing items; the
     * track objects themselves are the same.
     */
    @Override
    public List<TotalMainQTrack> getAllTracks() {
        List<TotalMainQTrack> result = new ArrayList<>();
        result.addAll(items);
        return result;
    }

    @Override
    public int size() {
        int size = items.size();
        return size;
    }

    /**
     * Returns null when the queue is empty instead of throwing.
     */
    @Override
    public TotalMainQTrack getFirst() {
        TotalMainQTrack result = null;
        if (!isEmpty()) result = items.get(0);
        return result;
    }

    /**
     * Removes the head only if it is the expected track, so a stale caller cannot drop a different
     * track that moved to the front.
     */
    @Override
    public boolean removeFirst(TotalMainQTrack nextTrack) {
        boolean successRemoved = false;

        if (nextTrack != null && !CollectionUtilsFm.isEmpty(items)) {
            synchronized (items) {
                TotalMainQTrack firstTrack = items.get(0);
                //Сравнение идет по ident трека.
                if (ObjectUtils.nullSafeEquals(firstTrack.getPlayerTrack().track.ident,
                        nextTrack.getPlayerTrack().getTrack().ident)) {
                    items.remove(0);
                    successRemoved = true;
                }
            }
        }

        //Объект nextTrack присутствует также в Privacy Queue.
        //В Privacy Queue удаляем первый такой трек.
        removeFirstTotalMainQTrackFromPrivacyQueues(nextTrack);

        return successRemoved;
    }

    /**
     * Linear scan that returns the first track whose getTrackIdent equals trackId. It returns null
     * for an empty id or when nothing matches.
     */
    public TotalMainQTrack findTrack(String trackId) {
        TotalMainQTrack result = null;
        if (StringUtils.isEmpty(trackId)) return result;

        for (TotalMainQTrack item : items) {
            if (item.getPlayerTrack().track.getTrackIdent().equals(trackId)) {
                result = item;
                break;
            }
        }

        return result;
    }

    //В items удаляем текущий элемент итератора.
    //В Privacy Queue удаляем все такие треки.
    protected long removeTrackFromIterator(Iterator<TotalMainQTrack> iterator,
                                           TotalMainQTrack totalMainQTrack) {
        // Removing through the iterator keeps the caller's loop valid, whereas items.remove would
        // make the next iterator call throw ConcurrentModificationException.
        iterator.remove();
        removeAllTotalMainQTrackFromPrivacyQueues(totalMainQTrack);
        // The timestamp of the change is returned, but callers in this class ignore it.
        long changeTimeLoc = System.currentTimeMillis();
        return changeTimeLoc;
    }

    /**
     * A null enum matches any queue. For example, with [A/ORDERS, B/USER, A/USER], ident A and
     * USER removes only the third entry, while ident A and null removes the first and third. Each
     * removal also purges that player track from every matching source queue.
     */
    public void removeAllTrackByIdAndQueueId(String trackIdent,
                                             PrivacyQueueEnum privacyQueueEnum) {
        if (StringUtils.isEmpty(trackIdent) || isEmpty()) return;

        Iterator<TotalMainQTrack> iterator = items.iterator();
        while (iterator.hasNext()) {
            TotalMainQTrack totalMainQTrack = iterator.next();
            if (privacyQueueEnum==null) {
                //Удаляем по одному значению без очереди
                if (ObjectUtils.nullSafeEquals(totalMainQTrack.getPlayerTrack().getTrack().ident,
                        trackIdent)) {
                    removeTrackFromIterator(iterator, totalMainQTrack);
                }
            } else {//Удаляем по двум значениям.
                if (totalMainQTrack.getQueueId()==privacyQueueEnum
                        && ObjectUtils.nullSafeEquals(totalMainQTrack.getPlayerTrack().
                        getTrack().ident, trackIdent)) {
                    removeTrackFromIterator(iterator, totalMainQTrack);
                }
            }
        }


    }

    /**
     * Only the head of the one-click queue contributes, so at most one track is added. The same
     * list that was passed in is mutated and returned.
     */
    protected List<TotalMainQTrack> addTrackByOneUserClickQueue(OneUserClickQueue oneUserClickQueue,
                                                                List<TotalMainQTrack> itemsLoc) {
        TotalMainQTrack totalMainQTrack = null;
        // The head is read under the source queue's own lock, the same lock the removal methods
        // take.
        synchronized (oneUserClickQueue) {
            totalMainQTrack = oneUserClickQueue.getFirst();
            if (totalMainQTrack != null) {
                itemsLoc.add(totalMainQTrack);
            }
        }
        return itemsLoc;
    }

    protected List<TotalMainQTrack> addTrackByOneRecoverQueueMain(
            OneRecoverQueueMain oneRecoverQueueMain, List<TotalMainQTrack> itemsLoc) {
        TotalMainQTrack totalMainQTrack = null;
        synchronized (oneRecoverQueueMain) {
            totalMainQTrack = oneRecoverQueueMain.getFirst();
            if (totalMainQTrack != null) {
                itemsLoc.add(totalMainQTrack);
            }
        }
        return itemsLoc;
    }

    protected List<TotalMainQTrack> addTrackByOverImportantQueue(
            OverImportantQueue overImportantQueue, List<TotalMainQTrack> itemsLoc) {
        TotalMainQTrack totalMainQTrack = null;
        synchronized (overImportantQueue) {
            totalMainQTrack = overImportantQueue.getFirst();
            if (totalMainQTrack != null) {
                itemsLoc.add(totalMainQTrack);
            }
        }
        return itemsLoc;
    }

    /**
     * The whole orders queue is copied in. The snapshot is taken under its lock, and the append to
     * itemsLoc happens outside that lock.
     */
    protected List<TotalMainQTrack> addAllTracksByOrdersQueue(OrdersQueue ordersQueue,
                                                              List<TotalMainQTrack> itemsLoc) {
        List<TotalMainQTrack> result = null;
        synchronized (ordersQueue) {
            result = ordersQueue.getAllTracks();
        }
        if (!CollectionUtilsFm.isEmpty(result)) {
            itemsLoc.addAll(result);
        }
        return itemsLoc;
    }

    protected List<TotalMainQTrack> addAllTracksByAdvertsQueue(
            AdvertsQueueInterrupt advertsQueueInterrupt,
            AdvertsQueueNoInterrupt advertsQueueNoInterrupt,
            List<TotalMainQTrack> itemsLoc)
            throws Throwable {
        // Advert rebuilding must not run on the visual thread, so this is checked before any queue
        // is touched.
        ThreadType.checkNoVisualThread();
        List<TotalMainQTrack> result = new ArrayList<>();

        long totalInterruptTracksTimeSec = 0;
        synchronized (advertsQueueInterrupt) {
            // The interrupt queue is rebuilt first and contributes all its tracks; only the time
            // they leave under the shared cap goes to the other queue.
            advertsQueueInterrupt.reBuildMe();
            result.addAll(advertsQueueInterrupt.getAllTracks());
        }
        //После этой операции нам нужно посмотреть
        //время, которое осталось для NoInterrupt очереди
        totalInterruptTracksTimeSec = AdvertsQueueCommon.getTotalTracksTimeMs(result);
        long totalMinTime = AdvertsQueueCommon.MAX_TRACKS_CAPACITY_TIME_SEC;//Общий лимит времени для обеих очередей.
        // If the interrupt adverts already reach the cap, no no-interrupt adverts are added, and
        // all the interrupt tracks are kept even when they exceed it. With a cap of 300 and 120
        // used, for example, the no-interrupt queue is asked for at most 180.
        if (totalInterruptTracksTimeSec < totalMinTime) {
            //Остаток времени заполняем треками NoInterrupt очереди.
            synchronized (advertsQueueNoInterrupt) {
                // The no-interrupt queue is rebuilt only when there is room left for it, and under
                // its own lock.
                advertsQueueNoInterrupt.reBuildMe();
                long targetTimeSec = totalMinTime - totalInterruptTracksTimeSec;
                result.addAll(advertsQueueNoInterrupt.getAllTracksNoMoreThanTargetTime(targetTimeSec));
            }
        }

        if (!CollectionUtilsFm.isEmpty(result)) {
            itemsLoc.addAll(result);
        }

        return itemsLoc;
    }

    protected List<TotalMainQTrack> addAllTracksByUsersQueue(UserQueue userQueue,
                                                             List<TotalMainQTrack> itemsLoc) {
        List<TotalMainQTrack> result = null;
        synchronized (userQueue) {
            result = userQueue.getAllTracks();
        }
        if (!CollectionUtilsFm.isEmpty(result)) {
            itemsLoc.addAll(result);
        }
        return itemsLoc;
    }

    /**
     * Takes the scheduled queue's dedicated view for the total queue rather than its getAllTracks.
     */
    protected List<TotalMainQTrack> addAllTracksBySchedulesQueue(AnyScheduledQueue scheduledQueue,
                                                                 List<TotalMainQTrack> itemsLoc) {
        List<TotalMainQTrack> result = null;
        synchronized (scheduledQueue) {
            result = scheduledQueue.getAllTracksForTotalMainQueue();
        }
        if (!CollectionUtilsFm.isEmpty(result)) {
            itemsLoc.addAll(result);
        }
        return itemsLoc;
    }

    protected List<TotalMainQTrack> addAllTracksBySilenceQueue(SilenceQueue silenceQueue,
                                                               List<TotalMainQTrack> itemsLoc) {
        List<TotalMainQTrack> result = new ArrayList<>();
        synchronized (silenceQueue) {
            // The silence head is appended unconditionally and last, so it follows every other
            // source.
            result.add(silenceQueue.getFirst());
        }
        if (!CollectionUtilsFm.isEmpty(result)) {
            itemsLoc.addAll(result);
        }
        return itemsLoc;
    }
    /**
     * These accessors look the collaborator up through the initializer on each call, so they
     * always reflect its current state.
     */
    protected IAppLogger getAppLogger() {
        return QhModuleInitializer.getInstance().getAppLogger();
    }
    protected ObjectMapper getObjectMapper() {
        return QhModuleInitializer.getInstance().getiAppWrapper().getJacksonMapper();
    }
    protected IDbApiReadQh getDbApiRead() {
        return QhModuleInitializer.getInstance().getiDbApiRead();
    }
    protected IDbApiWriteQh getDbApiWrite() {
        return QhModuleInitializer.getInstance().getiDbApiWrite();
    }
    protected ICustomPlayerQh getICustomPlayer() {
        return QhModuleInitializer.getInstance().getCustomPlayer();
    }

    /**
     * Appends one row recording the track's position myIndex out of queueCount, whether it must
     * play online, and the order's command state. The log is written back onto the same
     * audioOrder, which is mutated and returned.
     */
    protected AudioOrder fillOrderLogMakeTotalQueue(TotalMainQTrack totalMainQTrack,
                                                    AudioOrder audioOrder,
                                                    long myIndex, long queueCount)
            throws Throwable {
        OrderLog orderLog = audioOrder.getOrderLog();
        OrderLogMakeTotalQueue makeTotalQueue =
                orderLog.getOrderLogMakeTotalQueue();
        OrderLogMakeTotalOrOrderQueueOneRow newRow = OrdersQueue.
                createOrderLogMakeOrderQueueOneRow(getICustomPlayer(),
                        totalMainQTrack.getPlayerTrack()
                                .isNeedToPlayOnline(), myIndex, queueCount,
                        audioOrder.getCommandState());
        makeTotalQueue.addOrderLogMakeTotalOrOrderQueueOneRow(newRow);
        orderLog.setOrderLogMakeTotalQueue(makeTotalQueue);
        audioOrder.setOrderLog(orderLog);
        return audioOrder;
    }

    protected void updateOrderLogAsSafe(TotalMainQTrack totalMainQTrack,
                                        long myIndex, long queueCount) {
        // Only tracks from the orders queue carry an audio order whose log is updated; all other
        // tracks are skipped.
        if (totalMainQTrack != null
                && totalMainQTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE) {
            Long audioOrderServerId = null;
            try {
                //audioOrder заново читаем из БД, дополняем лог и сохраняем.
                Long audioOrderId = totalMainQTrack
                        .getPlayerTrack().audioOrder.getId();

                // Read, modify and write all happen under the write-API lock, so another writer
                // that takes the same lock cannot update this order between the read and the
                // update.
                synchronized (getDbApiWrite()) {
                    AudioOrder audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(),
                            getObjectMapper(), audioOrderId);
                    // The server id is captured early so the error message can name the order. It
                    // stays null if the read itself fails.
                    audioOrderServerId = audioOrder.getServerId();
                    audioOrder = fillOrderLogMakeTotalQueue(totalMainQTrack,
                            audioOrder, myIndex, queueCount);
                    getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(),
                            Arrays.asList(audioOrder));
                }

            } catch (Throwable ex) {
                final String message = AudioOrder.makeErrorMessage
                        ("TotalMainQueue: addLogsToOrderTracksAsSafe", audioOrderServerId);
                getAppLogger().infoForAudioOrderLog(TAG, message, ex);
            }
        }
    }

    /**
     * Indexes are zero-based over the whole queue, including tracks that are not orders. With
     * [over-important, order, silence], the order gets index 1 of 3.
     */
    protected void updateLogsForAudioOrders() {

        if (!CollectionUtilsFm.isEmpty(items)) {
            long queueCount = items.size();
            long myIndex = -1;
            for (TotalMainQTrack totalMainQTrack : items) {
                myIndex++;
                updateOrderLogAsSafe(totalMainQTrack,
                        myIndex, queueCount);
            }
        }
    }
    protected SerializationUtils getSerializationUtils() {
        return SerializationUtils.getInstance();
    }

    /**
     * The call order below sets play priority. When enableAudioPlaylists is false, only the
     * over-important head and the silence head are collected.
     */
    public void reBuildMe(List<Schedule> weekSchedule,
                          OverImportantQueue overImportantQueue,
                          OrdersQueue orderQueue,
                          AdvertsQueueInterrupt advertsQueueInterrupt,
                          AdvertsQueueNoInterrupt advertsQueueNoInterrupt,
                          OneRecoverQueueMain oneRecoverQueueMain,
                          OneUserClickQueue oneUserClickQueue,
                          UserQueue userQueue,
                          ScheduledQueue scheduledQueue,
                          SilenceQueue silenceQueue,
                          boolean enableAudioPlaylists
    ) throws Throwable {
        ThreadType.checkNoVisualThread();
        this.weekSchedule.clear();
        this.weekSchedule.addAll(weekSchedule);
        // Collecting into a separate list leaves items unchanged until the end. If a source
        // throws, for example in the advert step, the previous queue stays intact.
        List<TotalMainQTrack> itemsLoc = new ArrayList<>();//избегаем двойного reference.

        itemsLoc = addTrackByOverImportantQueue(overImportantQueue, itemsLoc);
        if (enableAudioPlaylists) {
            itemsLoc = addAllTracksByOrdersQueue(orderQueue, itemsLoc);
            itemsLoc = addAllTracksByAdvertsQueue(advertsQueueInterrupt,
                    advertsQueueNoInterrupt, itemsLoc);
            itemsLoc = addTrackByOneRecoverQueueMain(oneRecoverQueueMain, itemsLoc);
            itemsLoc = addTrackByOneUserClickQueue(oneUserClickQueue, itemsLoc);
            itemsLoc = addAllTracksByUsersQueue(userQueue, itemsLoc);
            itemsLoc = addAllTracksBySchedulesQueue(scheduledQueue, itemsLoc);
        }

        itemsLoc = addAllTracksBySilenceQueue(silenceQueue, itemsLoc);

        //Копируем все объекты собранных треков.
        List<TotalMainQTrack>itemsLocCloned = TotalMainQTrack.cloneCollectionAsSafe(getAppLogger(),
                itemsLoc);

        //после того
        // как добавили, перекидываем итого получившийся ареслист в items
        clear();
        items.addAll(itemsLocCloned);

        //Проставляем логи после заполнения общей очереди.
        updateLogsForAudioOrders();


    }

}
