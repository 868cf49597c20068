/*
 * Rebuilds a queue of playable order tracks. reBuildMe clears the list and reads the config flag
 * for online order play, then fetches pending AudioOrders. It converts each order to a PlayerTrack
 * only when its track is available and either cached or playable online. For each kept order it
 * appends a queue-log row to that order's OrderLog in the database, then adds the track.
 * Collaborators come from the QhModuleInitializer singleton on every call. The items monitor
 * guards the list, and the write API object's monitor guards each log read-modify-write.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.OrderLog;
import com.fm.core.OrderLogCurrPlayingTrack;
import com.fm.core.OrderLogDblTime;
import com.fm.core.OrderLogMakeOrderQueue;
import com.fm.core.OrderLogMakeTotalOrOrderQueueOneRow;
import com.fm.core.OrderLogPlayerStates;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.interfaces.IAppManager;
import com.fm.core.interfaces.IAppWrapper;
import com.fm.core.interfaces.IRuntimeCache;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.core.interfaces.IDbApiReadQh;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.lib.core.interfaces.IFileCache;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.utils.TrackUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class OrdersQueue implements IPrivacyQueue {

  // =============================================================================================
  // CONSTANTS
  // =============================================================================================

  public static final String TAG = OrdersQueue.class.getName();
  /**
   * getQueueId returns this static field, so every instance reports the same id.
   */
  public static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.ORDERS_QUEUE;

  // =============================================================================================
  // INSTANCE FIELD
  // =============================================================================================

  /**
   * Items
   */
  private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<>();

  // =============================================================================================
  // METHODS
  // =============================================================================================

  // common methods ----------------------------------------------------------------------------------------

  protected IDbApiReadQh getDbApiRead() {
    // Each of these getters asks the QhModuleInitializer singleton on every call instead of
    // keeping a reference.
    return QhModuleInitializer.getInstance().getiDbApiRead();
  }

  protected IDbApiWriteQh getDbApiWrite() {
    return QhModuleInitializer.getInstance().getiDbApiWrite();
  }

  protected ICustomPlayerQh getICustomPlayer() {
    return QhModuleInitializer.getInstance().getCustomPlayer();
  }

  protected IFileCache getFileCache() {
    return QhModuleInitializer.getInstance().getiFileCache();
  }

  @Override
  public long getChangeTime() {
    // Read under the same lock that guards every change to items.
    long changeTime = 0L;
    synchronized (items) {
      changeTime = items.getChangeTime();
    }
    return changeTime;
  }

  public void reBuildMe() throws Throwable {
    // The ThreadType check runs first and anything it throws propagates before the queue is
    // touched.
    ThreadType.checkNoVisualThread();
    synchronized (items) {
      // The list is cleared in its own locked block and refilled one track per lock, so other
      // threads can see an empty or partly filled queue while the rebuild runs.
      items.clear();
    }
    ConfigSetting configSetting = getDbApiRead().getConfigSettingAsSafe();
    // This setting decides whether uncached order tracks may be queued for online play, and it is
    // passed on to both the order fetch and the conversion.
    boolean itsTimeToPlayOrders = configSetting.isUseOnlinePlayingForOrders();
    int maxNcIterations = -1;
    List<AudioOrder> audioOrders = getDbApiRead().getNextOrderTrackToPlay(getAppLogger(), getObjectMapper(), itsTimeToPlayOrders, maxNcIterations);
    List<OrderFtTracksInfo> orderFtTrackList = makeOrderFtTracksInfos(audioOrders, itsTimeToPlayOrders);
    boolean needToAdd = !CollectionUtilsFm.isEmpty(orderFtTrackList);
    if (needToAdd) {
      // The index starts at -1 and is incremented before use, so three kept orders get indices 0,
      // 1 and 2, each logged with count 3.
      long i = -1L;
      long count = orderFtTrackList.size();
      for (OrderFtTracksInfo order : orderFtTrackList) {
        i++;
        // The log update runs before each add and swallows its own failures, so a track is still
        // queued when its log write fails.
        updateOrderLogForAudioOrderAsSafe(order, i, count);
        synchronized (items) {
          items.add(order.getPlayerTrack());
        }
      }
    }
  }

  /**
   * Rereads the order by id from the database instead of using the in-memory copy, appends one
   * queue-log row and writes the order back. Any Throwable is caught and logged.
   */
  protected void updateOrderLogForAudioOrderAsSafe(OrderFtTracksInfo order, long myIndex, long count) {
    Long audioOrderServerId = null;
    try {
      Long audioOrderId = order.getAudioOrder().getId();
      // Holds the write API object's monitor across the reread, update and write, so other code
      // locking the same object cannot interleave and lose a log row.
      synchronized (getDbApiWrite()) {
        AudioOrder audioOrder = getDbApiRead().getAudioOrderById(getAppLogger(), getObjectMapper(), audioOrderId);
        audioOrderServerId = audioOrder.getServerId();
        audioOrder = fillOrderLogMakeOrderQueue(order, audioOrder, myIndex, count);
        List<AudioOrder> audioOrderList = Arrays.asList(audioOrder);
        getDbApiWrite().audioOrderUpdate(getAppLogger(), getObjectMapper(), audioOrderList);
      }
    } catch (Throwable ex) {
      // audioOrderServerId is still null in the message when the failure came before the order was
      // reread.
      String msg = AudioOrder.makeErrorMessage("OrdersQueue: updateOrderLogForAudioOrderAsSafe", audioOrderServerId);
      getAppLogger().infoForAudioOrderLog(TAG, msg, ex);
    }
  }

  protected AudioOrder fillOrderLogMakeOrderQueue(OrderFtTracksInfo order, AudioOrder audioOrder,
                                                    long myIndex, long count) throws Throwable {
    // A null order log or nested queue log throws NullPointerException here, which
    // updateOrderLogForAudioOrderAsSafe catches and logs.
    OrderLog orderLog = audioOrder.getOrderLog();
    OrderLogMakeOrderQueue orderLogMakeOrderQueue = orderLog.getOrderLogMakeOrderQueue();
    OrderLogMakeTotalOrOrderQueueOneRow orderLogRow = null;
    // The state comes from the freshly read database copy, while the online flag comes from the
    // PlayerTrack built during the rebuild.
    AudioOrderCommandStateEnum localState = audioOrder.getCommandState();
    boolean flagNeedToPlayOnline = order.getPlayerTrack().isNeedToPlayOnline();
    orderLogRow = createOrderLogMakeOrderQueueOneRow(getICustomPlayer(), flagNeedToPlayOnline, myIndex, count, localState);
    // The row is appended to the existing history and the same objects are set back, so the
    // caller's write stores the extended log.
    orderLogMakeOrderQueue.addOrderLogMakeTotalOrOrderQueueOneRow(orderLogRow);
    orderLog.setOrderLogMakeOrderQueue(orderLogMakeOrderQueue);
    audioOrder.setOrderLog(orderLog);
    return audioOrder;
  }

  /**
   * Builds one log row from the current time, the online flag, the queue count, this order's index
   * and its state.
   */
  public static OrderLogMakeTotalOrOrderQueueOneRow createOrderLogMakeOrderQueueOneRow(ICustomPlayerQh iCustomPlayerQh,
                                                                                       boolean flagNeedToPlayOnline,
                                                                                       long myIndex, long count,
                                                                                       AudioOrderCommandStateEnum localState) {
    OrderLogMakeTotalOrOrderQueueOneRow result = new OrderLogMakeTotalOrOrderQueueOneRow();
    result.setTime(new OrderLogDblTime(new Date().getTime()));
    result.setNeedToPlayOnline(flagNeedToPlayOnline);
    result.setQueueCount(count);
    result.setMyIndexInQueue(myIndex);
    result.setLocalState(localState);
    // With a null player the row carries no current-track or player-state information.
    if (iCustomPlayerQh != null) {
      OrderLogCurrPlayingTrack orderLogCurrPlayingTrack = iCustomPlayerQh.getOrderLogCurrPlayingTrackAsSafe();
      result.setCurrPlayingTrack(orderLogCurrPlayingTrack);
      OrderLogPlayerStates orderLogPlayerStates = iCustomPlayerQh.getOrderLogPlayerStates();
      result.setPlayerStates(orderLogPlayerStates);
    }
    return result;
  }

  /**
   * Orders whose track lookup or conversion yields null are dropped, so the result can be shorter
   * than the input and reBuildMe indexes only the kept rows.
   */
  protected List<OrderFtTracksInfo> makeOrderFtTracksInfos(List<AudioOrder> orderList,
                                                      boolean itsTimeToPlayOrders) throws Throwable {
    List<OrderFtTracksInfo> result = new ArrayList<>();
    if (!CollectionUtilsFm.isEmpty(orderList)) {
      for (AudioOrder audioOrder : orderList) {
        OrderFtTracksInfo newRow = new OrderFtTracksInfo();
        newRow.setAudioOrder(audioOrder);
        // Starts false and is overwritten by convertToPlayerTrack only after the track passes the
        // availability check.
        Model<Boolean> cached = new Model<>(false);
        PlaylistBaseTrack playlistBaseTrack = getDbApiRead().getTrackByIdent(audioOrder.getTrackIdent());
        PlayerTrack playerTrack = convertToPlayerTrack(playlistBaseTrack, audioOrder, itsTimeToPlayOrders, cached);
        if (playerTrack != null) {
          newRow.setPlayerTrack(playerTrack);
          newRow.setCached(cached.getObject());
          result.add(newRow);
        }
      }
    }
    return result;
  }

  /**
   * Returns the order's debug text followed by the track name. It returns null if the track, its
   * audio order or the debug text is null, or if anything else throws. Failures go to both the
   * error log and the order log.
   */
  protected StringBuilder addInfoToOrdersLogAsSafe(PlayerTrack playerTrack) {
    StringBuilder result = null;
    try {
      Objects.requireNonNull(playerTrack);
      Objects.requireNonNull(playerTrack.audioOrder);
      AudioOrder audioOrder = playerTrack.audioOrder;
      StringBuilder sb = AudioOrder.createDebugInfo(audioOrder);
      Objects.requireNonNull(sb);
      result = new StringBuilder("");
      result.append(sb);
      result.append("\n").append(" trackName = ").append(playerTrack.getTrack().name);
    } catch (Throwable ex) {
      getAppLogger().logError(TAG, "", ex);
      getAppLogger().infoForAudioOrderLog(TAG, "", ex);
    }
    return result;
  }

  protected IAppLogger getAppLogger() {
    return QhModuleInitializer.getInstance().getAppLogger();
  }

  protected PlayerTrack convertToPlayerTrack(PlaylistBaseTrack playlistBaseTrack, AudioOrder audioOrder,
                                                               boolean itsTimeToPlayOrders,
                                                               Model<Boolean> cached) throws Throwable {
    PlayerTrack result = null;
    if (playlistBaseTrack != null) {
      // An unavailable track yields null even when its stream is cached.
      boolean trackIsAvail = TrackUtils.isAvailable(playlistBaseTrack, getRuntimeCache());
      if (trackIsAvail) {
        boolean allowToCreate = false;
        boolean needToPlayOnline = false;
        boolean flagCached = getFileCache().isStreamCached(playlistBaseTrack);
        cached.setObject(flagCached);
        // A cached stream is always allowed and keeps needToPlayOnline false.
        if (flagCached) {
          allowToCreate = true;
        } else {
          // not cached: play online only if allowed and the device is online
          if (itsTimeToPlayOrders) {
            boolean itsTimeToPlayOnline = getIAppManager().isOnline();
            if (itsTimeToPlayOnline) {
              allowToCreate = true;
              needToPlayOnline = true;
            }
          }
        }
        // Example: an uncached track with online order play enabled becomes a track with
        // needToPlayOnline true when the device is online, but yields null offline, so that order
        // is dropped.
        if (allowToCreate) {
          AnyPlaylist anyPlaylist = AnyPlaylist.createOrderPlaylist();
          // Each track gets a new order playlist and carries its AudioOrder and the AUDIO_ORDER
          // source. fillOrderLogMakeOrderQueue later reads isNeedToPlayOnline from this track.
          result = new PlayerTrack(playlistBaseTrack, anyPlaylist, PlayerTrackSource.AUDIO_ORDER,
                  0, 0L, 0L,
                  null, audioOrder, null,
                  needToPlayOnline);
        }
      }
    }
    return result;
  }

  protected IAppManager getIAppManager() {
    return QhModuleInitializer.getInstance().getAppManager();
  }

  protected IAppWrapper getIAppWrapper() {
    return QhModuleInitializer.getInstance().getiAppWrapper();
  }

  protected ObjectMapper getObjectMapper() {
    return getIAppWrapper().getJacksonMapper();
  }

  protected IRuntimeCache getRuntimeCache() {
    return QhModuleInitializer.getInstance().getRuntimeCache();
  }

  /**
   * Clear
   */
  public void clear() {
    synchronized (items) {
      items.clear();
    }
  }

  /**
   * Is empty
   */
  public boolean isEmpty() {
    // Locks items so the check does not overlap a locked change.
    boolean result = true;
    synchronized (items) {
      result = CollectionUtilsFm.isEmpty(items);
    }
    return result;
  }

  // custom -------------------------------------------------------------------------------------

  public List<TotalMainQTrack> getAllTracks() {
    List<TotalMainQTrack> result = new ArrayList<>();
    boolean isEmpty = isEmpty();
    if (!isEmpty) {
      // Items are copied under the lock, but the earlier emptiness check ran in a separate locked
      // block.
      synchronized (items) {
        for (PlayerTrack playerTrack : items) {
          TotalMainQTrack totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);
          result.add(totalMainQTrack);
        }
      }
    }
    return result;
  }

  @Override
  public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
    // isEmpty locks items again inside this block, and Java monitors are reentrant, so the same
    // thread does not block on it.
    synchronized (items) {
      if ((!isEmpty()) && (playerTrack != null)) {
        PlayerTrack playerTrackToRemove = items.get(0);
        if (playerTrackToRemove != null) {
          // Only the head is examined, and it is removed when its track ident matches the
          // argument's; otherwise the list is unchanged.
          if (ObjectUtils.nullSafeEquals(playerTrackToRemove.getTrack().ident, playerTrack.getTrack().ident)) {
            items.remove(0);
          }
        }
      }
    }
  }

  @Override
  public void removeAllPlayerTrack(PlayerTrack playerTrack) {
    // Emptiness is checked before locking. The scan and removals run under the lock, skipping null
    // items and null tracks, and each match stamps the change time.
    if ((!isEmpty()) && (playerTrack != null)) {
      synchronized (items) {
        Iterator<PlayerTrack> iterator = items.iterator();
        while (iterator.hasNext()) {
          PlayerTrack playerTrackToRemove = iterator.next();
          if (playerTrackToRemove != null) {
            if (playerTrackToRemove.track != null) {
              if (ObjectUtils.nullSafeEquals(playerTrackToRemove.track.ident, playerTrack.getTrack().ident)) {
                iterator.remove();
                items.setChangeTime(System.currentTimeMillis());
              }
            }
          }
        }
      }
    }
  }

  // =============================================================================================
  // DEFAULT OVERRIDDEN METHODS
  // =============================================================================================

  @Override
  public PrivacyQueueEnum getQueueId() {
    return QUEUE_ID;
  }

}
