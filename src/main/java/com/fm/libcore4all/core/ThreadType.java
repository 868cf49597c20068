/*
 * Makes a background-only method fail at once when it is entered on the Swing event dispatch
 * thread, by throwing a plain checked Exception.
 */
package com.fm.libcore4all.core;

import javax.swing.SwingUtilities;

/**
 * Guards background-side methods against being run on the visual (Swing event dispatch) thread.
 */
public final class ThreadType {

    private ThreadType() {
    }

    public static void checkNoVisualThread() throws Exception {
        // On any other thread the call returns without effect.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new Exception("This method must not be called on the visual thread!!!");
        }
    }
}
