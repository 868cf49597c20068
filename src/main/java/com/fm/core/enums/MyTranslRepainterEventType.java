/*
 * What a repaint event asks to redraw: history or total queue.
 */
package com.fm.core.enums;

public enum MyTranslRepainterEventType {
    REPAINT_HISTORY_TRACKS,
    REPAINT_TOTAL_MAIN_QUEUE
}
