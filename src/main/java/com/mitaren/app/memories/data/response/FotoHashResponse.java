package com.mitaren.app.memories.data.response;

/**
 * A single text value: the cover photo's hash, or the biografia sent with a POST.
 */
public class FotoHashResponse extends ErrorInfo {
    private String value;

    public FotoHashResponse() {
    }

    public FotoHashResponse(boolean error, String errorMessage, boolean cached, String value) {
        super(error, errorMessage);
        setCached(cached);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
