package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.IPrivacyQueue;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;

public class SilenceQueue implements IPrivacyQueue {

    public static final String TAG = SilenceQueue.class.getName();


    // TOTHINK: сделать доступным для переопределения
    private static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.SILENCE_QUEUE;

    /**
     * Length passed to the silence playlist, giving one minute of silence.
     */
    private final static int MINUTE_1_IN_SEC = 60; // 60 секунд


    // Список треков очереди, там содержатся треки возвращаемые getFirst и другие. Также здесь контролируется
    //  увеличение времени
    private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<PlayerTrack>();

    public SilenceQueue() {
        //// заполняем items - PlayerTrack
        // Создаем тихий playlist
        AnyPlaylist silencePlaylist = AnyPlaylist.createSilencePlaylist(QhModuleInitializer.getInstance().getiLocalization(), MINUTE_1_IN_SEC);
        // Получаем 1 PlaylistBaseTrack из SILENCE плейлиста
        TrackList trackList = silencePlaylist.getTracks().getTrackList();
        // Assumes the silence playlist always has at least one track; otherwise get(0) throws and
        // construction fails.
        PlaylistBaseTrack playlistBaseTrack = trackList.get(0);
        PlayerTrack silencePlayerTrack = new PlayerTrack(playlistBaseTrack, silencePlaylist,
                PlayerTrackSource.SILENCE,  0, 0, 0, null, null, null, false);
        // This is the only track ever added, and both remove methods are empty, so the queue never
        // becomes empty after construction.
        items.add(silencePlayerTrack);
    }


    public QhModuleInitializer getQhModuleInitializer(){
        return QhModuleInitializer.getInstance();
    }

    protected IAppLogger getAppLogger() {
        return getQhModuleInitializer().getAppLogger();
    }




    /**
     * Получить пустая или нет текущая очередь
     * @return true - это означает, что в очереди нет треков, нужна ее модификация перестроением
     */
    public boolean isEmpty() {
        boolean empty = CollectionUtilsFm.isEmpty(items);
        return empty;
    }


    /**
     * Получить первый трек из очереди
     * @return возвращается ссылка на playerTrack
     */
    public TotalMainQTrack getFirst() {
        TotalMainQTrack totalMainQTrack = null;
        if (!isEmpty()) {
            PlayerTrack playerTrack = items.get(0);
            // Each call wraps the same PlayerTrack in a new TotalMainQTrack, so the silence track
            // can be returned again and again.
            totalMainQTrack = new TotalMainQTrack(getQueueId(), playerTrack);
        }
        return totalMainQTrack;
    }


    @Override
    public long getChangeTime() {
        long result = items.getChangeTime();
        return result;
    }


    /**
     * The id is static, so every SilenceQueue instance reports the same SILENCE_QUEUE.
     */
    @Override
    public PrivacyQueueEnum getQueueId() {
        return QUEUE_ID;
    }


    // TODO: тут нет необходимости удаления треков, но нужно выбирать очередь

    @Override
    public void removeFirstPlayerTrack(PlayerTrack playerTrack) {
    }


    @Override
    public void removeAllPlayerTrack(PlayerTrack playerTrack) {
    }

}
