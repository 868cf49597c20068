package com.fm.libcore4all.core.interfaces;

/**
 * The program's localization, handed in by the library's caller and passed on to the playlist
 * factories and the schedule directors.
 */
public interface ILocalization {
}
