/*
 * Each call returns a new ObjectMapper with default settings, so one caller's configuration does
 * not affect another's.
 */
package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonMapper {

    private JacksonMapper() {
    }

    public static ObjectMapper createJacksonMapper() {
        return new ObjectMapper();
    }
}
