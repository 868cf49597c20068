/*
 * Lets the library ask the main view to refresh its total queue.
 */
package com.fm.core.interfaces;

/**
 * The program's main view, reached through IAppWrapper.
 */
public interface IMainViewPresenter {

    void updateTotalMainQueueInFormsInBackThread();
}
