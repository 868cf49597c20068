package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.AnyScheduleQueueTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TrackList;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import lombok.val;

public class FirstIndexDefiner {
    /**
     * Keyed by playlist id; a later setLastIndex for the same id overwrites the earlier value.
     */
    private HashMap<String, Integer> lastIndexes = new HashMap<>();

    /**
     * Взять последний индекс по плейлисту
     *
     * @param playlistId - идентификатор плейлиста
     * @return - последний индекс или null, если его нет
     */
    public Integer getLastIndex(String playlistId) {
        Integer result = lastIndexes.get(playlistId);
        return result;
    }

    /**
     * Задать последний индекс для плейлиста
     *
     * @param playlistId       - идентификатор плейлиста
     * @param lastIndexInTrack - последний индекс
     */

    public void setLastIndex(String playlistId, int lastIndexInTrack) {
        lastIndexes.put(playlistId, lastIndexInTrack);
    }
    /**
     * Корректировка стартового индекса
     *
     * @param startIndex - стартовый индекс
     * @param trackList - текущий список треков плейлиста
     * @return - индекс в пределах списка, иначе 0
     */
    protected Integer correctStartIndex( Integer startIndex, TrackList trackList) throws Throwable
    {
        AnyValueCheckers.throwIfCollectionIsEmpty(trackList);
        // Out-of-range indexes reset to 0 rather than clamping: with 5 tracks, both -1 and 7
        // become 0. No index (the time-based search past the tracks' total) becomes 0 too.
        if (startIndex == null || startIndex < 0) {
            startIndex = 0;
        }
        if (startIndex >= trackList.size()) {
            startIndex = 0;
        }
        return startIndex;
    }
    /**
     * вычислить первый трек в плейлисте при помощи расчетной функции
     * Используется в случае если мы не используем старые queue плейлисты
     *
     * @param playList  - плейлист
     * @param trackList - список треков
     * @param forTime - время для которого должны вычислять
     * @return - первый трек, который должен играть
     */
    public Integer calcFirstIndexUsingSpecFunc(AnyPlaylist playList, TrackList trackList, Date forTime)
            throws Throwable
    {
        // Must run off the visual thread; the check comes before any work.
        ThreadType.checkNoVisualThread();
        long  startTimeOffsetSec = getStartTimeOffset( playList.durationAudio, forTime.getTime());
        Integer startIndex = findTrackByOffset(trackList, startTimeOffsetSec);
        return startIndex;
    }

    /**
     * Старт взять из старой очереди
     * @param oldItemsCopy - список старых элементов
     * @param playList - плейлист
     * @param trackList - список треков
     * @return - номер трека в плейлисте
     */
    protected Integer getFirstIndexByOldItemsCopy(List<AnyScheduleQueueTrack> oldItemsCopy, AnyPlaylist playList, TrackList trackList)
         throws Throwable
    {
        Integer startIndex = null;
        // Only the head of the old queue counts, and only when it belongs to this same playlist.
        if (!CollectionUtilsFm.isEmpty(oldItemsCopy) &&  !CollectionUtilsFm.isEmpty(trackList) && playList != null) {
            val startItem = oldItemsCopy.get(0);
            boolean playlistsIdEquals = ObjectUtils.nullSafeEquals(startItem.getPlaylistId(), playList.getId());
            if (playlistsIdEquals) {
                startIndex = startItem.getIndexInPlaylist();
            }
        }
        return startIndex;
    }


    /**
     * Найти индекс в новом списке, с которого начинается самая длинная общая часть
     *
     * @param oldItemsCopy - список старых элементов
     * @param trackList    - список треков
     * @param startIndexOld -  индекс с которого начинать сравнение
     * @param fromNewTrackIndexes -  список треков, у которых проверяем старт
     * @return номер трека, с которого начинается самая длинная часть, равная старту oldItemsCopy
     */
    protected Integer findFirstIndexOfLongestCommonPart(List<AnyScheduleQueueTrack> oldItemsCopy, TrackList trackList, int startIndexOld, List<Integer> fromNewTrackIndexes) throws Throwable {
        Objects.requireNonNull(fromNewTrackIndexes);
        Integer firstIndexOfLongestCommonPart = null;
        int temMaxCommonPartLen = 0;
        int partLen = 0;
        for (Integer curIndex : fromNewTrackIndexes) {
            partLen = 0;
            var indexToOld = startIndexOld;
            var indexToNew = curIndex;
            var thisId = oldItemsCopy.get(indexToOld).getPlayerTrack().track.ident;
            var thatId = trackList.get(indexToNew).ident;
            // An empty ident at a candidate's start skips that candidate.
            if (StringUtils.isEmpty(thisId) || StringUtils.isEmpty(thatId)) {
                continue;
            }

            for (; (indexToOld < oldItemsCopy.size()) && (indexToNew < trackList.size()); indexToOld++, indexToNew++) {
                thisId = oldItemsCopy.get(indexToOld).getPlayerTrack().track.ident;
                thatId = trackList.get(indexToNew).ident;
                if (StringUtils.isEmpty(thisId) || !thisId.equals(thatId)) {
                    break;
                }
                ++partLen;
            }
            // The strict comparison keeps the earliest candidate on ties. The result is null when
            // no candidate matches even one track.
            if (partLen > temMaxCommonPartLen) {

                temMaxCommonPartLen = partLen;
                firstIndexOfLongestCommonPart = curIndex;
            }

        }
        return firstIndexOfLongestCommonPart;
    }

    /**
     * Получить первый индекс
     * @param oldItemsCopy - список старых элементов
     * @param playList - плейлист
     * @param trackList - список треков
     * @param forTime - время для которого должны вычислять
     * @return - скорректированный стартовый индекс
     */
    public Integer getStartIndexByPlaylist(List<AnyScheduleQueueTrack> oldItemsCopy, AnyPlaylist playList, TrackList trackList, Date forTime) throws Throwable
  {
        Objects.requireNonNull(playList);
        AnyValueCheckers.throwIfCollectionIsEmpty(trackList);
        Objects.requireNonNull(forTime);
        // Priority order: old queue head, then the stored last index, then the time-based
        // calculation.
        Integer firstIndex =  getFirstIndexByOldItemsCopy(oldItemsCopy, playList, trackList);
        if (firstIndex == null) {
            firstIndex = getLastIndex(playList.getId());
            if (firstIndex == null) {
                firstIndex = calcFirstIndexUsingSpecFunc(playList, trackList, forTime);
            }
        }
        // The time-based search can return null, and correctStartIndex makes that 0.
        firstIndex = correctStartIndex(firstIndex,  trackList);
        return firstIndex;
    }

    /**
     * Находит номер трека в списке треков по времени от старта начала плейлиста
     *
     * @param trackList     - список треков
     * @param startOffsetSec - смещение от начала плейлиста в секундах
     * @return номер трека - в котором нужно стартовать
     * @throws Throwable - если список пуст
     */

    public Integer findTrackByOffset(TrackList trackList, long startOffsetSec) throws Throwable 
    {
        AnyValueCheckers.throwIfCollectionIsEmpty(trackList);
        Integer resultIndex = null;
        // Returns the first track whose cumulative end reaches the offset. With durations 100,
        // 200, 300 and offset 250, it returns 1. An offset of exactly 100 still gives 0, and an
        // offset past the total gives null.
        for (int i = 0; i < trackList.size(); i++) {
            PlaylistBaseTrack playlistBaseTrack = trackList.get(i);
            startOffsetSec -= playlistBaseTrack.durationSeconds;
            if (startOffsetSec <= 0) {
                resultIndex = i;
                break;
            }
        }
        return resultIndex;
    }

    /**
     * Возвращает стартовое смещение для плейлиста в секундах
     *
     * @param playlistDurationAudio - длина плейлиста и секундах
     * @param targetTimeMillis                     - время в милисекундах
     * @return - смещение в секундах
     */
    public  long getStartTimeOffset(long playlistDurationAudio, long targetTimeMillis) {
        // A zero duration gives offset 0 and avoids dividing by zero below.
        if (playlistDurationAudio == 0) {
            return 0;
        }
        long  rotationStartAudioMillis = AnyPlaylist.getRotationStartAudio(targetTimeMillis);
        // The value is whole seconds since the rotation start, despite the name; the long division
        // truncates before the widening to double.
        double timeFromMonthStartMillis = (targetTimeMillis - rotationStartAudioMillis) / 1000L;
        // Drops full passes through the playlist. With a duration of 3600 s and 9000 s elapsed,
        // countFullPlay is 2 and the offset is 1800 s.
        long countFullPlay = (long) (timeFromMonthStartMillis / playlistDurationAudio);
        long timeFromMonthStartSec = (long)timeFromMonthStartMillis - (countFullPlay * playlistDurationAudio);
        return timeFromMonthStartSec;
    }
}
