/*
 * Declares one write operation that updates a batch of audio orders, with a logger and Jackson
 * mapper passed in.
 */
package com.fm.lib.core.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

public interface IDbApiWriteQh {
    void audioOrderUpdate(IAppLogger appLogger, ObjectMapper objectMapper, List<AudioOrder> audioOrders)
        throws Throwable;
}
