/*
 * Null-tolerant conversions behind one shared instance; the constructor is protected, so a
 * subclass can extend the class.
 */
package com.fm.libcore4all.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConvertUtils {

    private static final ConvertUtils INSTANCE = new ConvertUtils();

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static ConvertUtils getInstance() {
        return INSTANCE;
    }

    protected ConvertUtils() {
    }

    /**
     * The list itself, or a new empty list for null.
     */
    public <T> List<T> convertNullToEmptyCollection(List<T> list) {
        // A list that is not null comes back as the same object, so changes to the result also
        // change the caller's list.
        List<T> result = list;
        if (result == null) {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss; null gives an empty string.
     */
    public String convertDateToStr(Date date) {
        String result = "";
        if (date != null) {
            // A new formatter is built on each call, so the shared instance keeps none of
            // SimpleDateFormat's mutable state between threads.
            result = new SimpleDateFormat(DATE_FORMAT).format(date);
        }
        return result;
    }
}
