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

/*
На основе SilenceQueue, но для фона.
*/
public class SilenceQueueBackVideo implements IPrivacyQueue {

    public static final String TAG = SilenceQueueBackVideo.class.getName();


    // TOTHINK: сделать доступным для переопределения
    private static PrivacyQueueEnum QUEUE_ID = PrivacyQueueEnum.SILENCE_QUEUE;


    public final static int REPEAT_COUNT = 15000;

    public final static int ONE_SILENCE_BACK_VIDEO_DURATION_MS = 7034;

    private final static int OVER_MANY_TIME_IN_SEC = REPEAT_COUNT * ONE_SILENCE_BACK_VIDEO_DURATION_MS * 1000;


    // Список треков очереди, там содержатся треки возвращаемые getFirst и другие. Также здесь контролируется
    //  увеличение времени
    private QItemsFtTime<PlayerTrack> items = new QItemsFtTime<PlayerTrack>();



    public SilenceQueueBackVideo() {
        //// заполняем items - PlayerTrack
        // Создаем тихий playlist
        AnyPlaylist silencePlaylist = AnyPlaylist.createSilencePlaylist(QhModuleInitializer.getInstance().getiLocalization(), OVER_MANY_TIME_IN_SEC);
        // Получаем 1 PlaylistBaseTrack из SILENCE плейлиста
        TrackList trackList = silencePlaylist.getTracks().getTrackList();
        // Assumes the silence playlist has at least one track; otherwise get(0) throws and the
        // container constructor that builds this queue fails.
        PlaylistBaseTrack playlistBaseTrack = trackList.get(0);
        PlayerTrack silencePlayerTrack = new PlayerTrack(playlistBaseTrack, silencePlaylist,
                PlayerTrackSource.SILENCE,  0, 0, 0, null, null, null, false);
        // This is the only track ever added, and both remove methods are empty, so isEmpty() stays
        // false and getFirst() always returns this track.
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
            // Each call wraps the same PlayerTrack in a new TotalMainQTrack, so silence can be
            // returned any number of times.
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
     * This reports the same SILENCE_QUEUE id as SilenceQueue, so the id alone does not tell the
     * two apart.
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
