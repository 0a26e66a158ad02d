package com.privilia.footballschedule.tasks;

/**
 * An AppTask input that the task refuses.
 */
public class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }
}
