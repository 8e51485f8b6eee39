/*
 * Carries an error report as a ProfilingData item, not as a thrown exception: an optional message,
 * a cause, the affected file and a details string, marked neither compound nor streamable.
 */
package com.zendeno.core.data;

import java.io.File;

public class DataFileException extends ProfilingData {
    private final String details;
    private final String message;

    public DataFileException(Throwable error, File file) {
        this(null, error, file, "");
    }

    public DataFileException(String message) {
        this(message, null, null, "");
    }

    public DataFileException(String message, Throwable error, File file) {
        this(message, error, file, "");
    }

    public DataFileException(Throwable error, File file, String details) {
        this(null, error, file, details);
    }

    /**
     * Every other constructor delegates here. They pass an empty string rather than null for
     * details, and a null message when only a cause is given; error and file are inherited fields.
     */
    public DataFileException(String message, Throwable error, File file, String details) {
        this.message = message;
        this.error = error;
        this.file = file;
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean isCompound() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }
}
