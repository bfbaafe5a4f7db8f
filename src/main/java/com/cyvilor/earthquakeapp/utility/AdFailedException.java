/*
 * Checked throwable whose getMessage returns the message kept in its own field, set by the
 * constructor.
 */
package com.cyvilor.earthquakeapp.utility;

public class AdFailedException extends Throwable {
    String message;
    public AdFailedException(String message) {
        super(message);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
