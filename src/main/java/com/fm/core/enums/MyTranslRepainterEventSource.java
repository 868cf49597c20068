/*
 * Where a repaint event came from, named as class_method.
 */
package com.fm.core.enums;

public enum MyTranslRepainterEventSource {
    CustomPlayerOperationsThread_addLastTrackToTotalPrevQueue,
    QueuesContainer_reBuildTotalMainQueue
}
