package com.mitaren.app.memories.data.response;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Base of every web service answer: the JSON keys error and errorMessage, plus cached, set when
 * the answer was read from the local cache instead of the server.
 */
public class ErrorInfo implements Serializable {
    private boolean error;
    private String errorMessage;
    private boolean cached;

    public ErrorInfo() {
    }

    public ErrorInfo(boolean error, String errorMessage) {
        this.error = error;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isError() {
        return error;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                ", cached=" + cached +
                '}';
    }
}
