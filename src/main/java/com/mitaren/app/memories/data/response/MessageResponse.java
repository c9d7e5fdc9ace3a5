package com.mitaren.app.memories.data.response;

/**
 * The answer to a contact message. Callers read only error and errorMessage.
 */
public class MessageResponse extends ErrorInfo {

    public MessageResponse() {
    }

    /**
     * The message argument is not kept: callers only ever pass null and never read it back.
     */
    public MessageResponse(boolean error, String errorMessage, String message) {
        super(error, errorMessage);
    }
}
