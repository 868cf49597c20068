/*
 * Uptime and online state that the library reads from its caller.
 */
package com.fm.core.interfaces;

/**
 * The program's state, handed in by the library's caller.
 */
public interface IAppManager {

    /**
     * @return ms since the program started
     */
    long getUpTime();

    boolean isOnline();
}
