/*
 * Holds one page of dedications with the inherited error flag and message. The list stays null
 * after the no-argument constructor.
 */
package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.Dedication;

import java.util.List;

/**
 * A page of dedications of one defunto.
 */
public class DedicheResponse extends ErrorInfo {
    private List<Dedication> dediche;

    public DedicheResponse() {
    }

    /**
     * The message comes before the flag here, the reverse of ErrorInfo's order.
     */
    public DedicheResponse(String errorMessage, boolean error, List<Dedication> dediche) {
        super(error, errorMessage);
        this.dediche = dediche;
    }

    public List<Dedication> getDediche() {
        return dediche;
    }
}
