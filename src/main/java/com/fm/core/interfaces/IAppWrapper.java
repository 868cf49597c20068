/*
 * Gives the library its JSON mapper and, when the program shows one, the main view to refresh.
 */
package com.fm.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The program's shared objects, handed in by the library's caller.
 */
public interface IAppWrapper {

    ObjectMapper getJacksonMapper();

    /**
     * @return the main view, or null when the program shows none
     */
    IMainViewPresenter getIMainViewPresenter();
}
