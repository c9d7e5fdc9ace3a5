package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.Dedication;

/**
 * The answer to adding a dedication. Callers read only error and errorMessage.
 */
public class DedicaResponse extends ErrorInfo {

    public DedicaResponse() {
    }

    /**
     * The dedication argument is not kept: callers only ever pass null and never read it back.
     */
    public DedicaResponse(String errorMessage, boolean error, Dedication dedica) {
        super(error, errorMessage);
    }
}
