/*
 * Holds the server's version number of a deceased card as a long, with the inherited error flag
 * and message; the version defaults to 0.
 */
package com.mitaren.app.memories.data.response;

/**
 * The server-side version of a defunto card.
 */
public class VersionResponse extends ErrorInfo {
    private long value;

    public VersionResponse() {
    }

    public VersionResponse(long value, boolean error, String errorMessage) {
        super(error, errorMessage);
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
