/*
 * Copies object graphs by writing them to an in-memory byte stream and reading them back, so the
 * copy shares no references with the source. clone handles one object and lets the caller choose
 * between a thrown failure and a null result, while cloneCollectionAsSafe calls clone for each
 * element and logs whatever still escapes.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Deep copies through Java serialization, so the copied objects must be Serializable.
 */
public class SerializationUtils {

    private static final String TAG = SerializationUtils.class.getSimpleName();

    private static final SerializationUtils INSTANCE = new SerializationUtils();

    public static SerializationUtils getInstance() {
        return INSTANCE;
    }

    protected SerializationUtils() {
    }

    /**
     * A deep copy of source; null gives null. With nullOnError a failed copy gives null,
     * otherwise the failure is thrown.
     */
    public Object clone(Object source, boolean nullOnError) throws Exception {
        Object result = null;
        if (source != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The output stream is closed before toByteArray is read, which flushes the
                // buffered object data so that the bytes read back are complete.
                try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                    out.writeObject(source);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                    result = in.readObject();
                }
            } catch (Exception ex) {
                // This catch also receives NotSerializableException, for a graph that holds a type
                // which is not Serializable, and ClassNotFoundException from the read.
                if (!nullOnError) {
                    throw ex;
                }
            }
        }
        return result;
    }

    /**
     * Deep copies of every element, in order. Errors are logged, never thrown: an element that
     * fails to copy is left out, or stands as null with nullOnError.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> cloneCollectionAsSafe(IAppLogger appLogger, List<T> source, boolean nullOnError) {
        // A null source gives an empty list, never null.
        List<T> result = new ArrayList<>();
        if (source != null) {
            for (T item : source) {
                try {
                    // The unchecked cast holds because the copy has the source element's class.
                    // With nullOnError false a failure is thrown, caught below and the element is
                    // skipped, so three elements whose middle one fails give a list of two.
                    result.add((T) clone(item, nullOnError));
                } catch (Throwable ex) {
                    appLogger.logError(TAG, "cloneCollectionAsSafe", ex);
                }
            }
        }
        return result;
    }
}
