/*
 * Immutable pair of what should be repainted and what raised the request; only the type can be
 * read back here.
 */
package com.fm.core;

import com.fm.core.enums.MyTranslRepainterEventSource;
import com.fm.core.enums.MyTranslRepainterEventType;

/**
 * A request to repaint part of the program's view.
 */
public class MyTranslRepainterEvent {

    private final MyTranslRepainterEventType type;
    private final MyTranslRepainterEventSource source;

    public MyTranslRepainterEvent(MyTranslRepainterEventType type, MyTranslRepainterEventSource source) {
        this.type = type;
        this.source = source;
    }

    public MyTranslRepainterEventType getType() {
        return type;
    }
}
