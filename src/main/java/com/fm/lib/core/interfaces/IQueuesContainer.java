/*
 * Declares a provider that hands out a QueuesContainer.
 */
package com.fm.lib.core.interfaces;

import com.fm.lib.core.QueuesContainer;

public interface IQueuesContainer {
    QueuesContainer getQueuesContainer();
}
