/*
 * A checked exception that carries only a message, thrown by
 * BaseSwingWorkerProvider.throwHandledStopThreadExceptionIfNecessary.
 */
package com.fm.libcore4all.core.exceptions;

/**
 * Thrown inside a worker loop once its stop was asked for; the loop catches it and winds down.
 */
public class HandledStopThreadException extends Exception {

    public HandledStopThreadException(String message) {
        super(message);
    }
}
