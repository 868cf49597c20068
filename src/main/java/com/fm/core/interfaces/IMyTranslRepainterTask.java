/*
 * Takes repaint events from the library, each with a fast flag.
 */
package com.fm.core.interfaces;

import com.fm.core.MyTranslRepainterEvent;

/**
 * The program's repaint task, handed in by the library's caller.
 */
public interface IMyTranslRepainterTask {

    void addEvent(MyTranslRepainterEvent event, boolean fast);
}
