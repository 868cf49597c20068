/*
 * Every method takes a tag and a message, and the three methods besides info also take a Throwable
 * for the entry.
 */
package com.fm.libcore4all.core.interfaces;

/**
 * The program's logger, handed in by the library's caller.
 */
public interface IAppLogger {

    void info(String tag, String message);

    void infoForSpamLog(String tag, String message, Throwable throwable);

    void logError(String tag, String message, Throwable throwable);

    void infoForAudioOrderLog(String tag, String message, Throwable throwable);
}
