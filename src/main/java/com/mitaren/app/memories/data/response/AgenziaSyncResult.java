/*
 * Carries the agency list of a sync answer along with the error flag and message it inherits from
 * ErrorInfo. The no-argument constructor leaves the list null.
 */
package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.Agency;

import java.util.List;

/**
 * The partner agencies, as synced into the local database.
 */
public class AgenziaSyncResult extends ErrorInfo {
    private List<Agency> agenziaList;

    public AgenziaSyncResult() {
    }

    /**
     * Takes the message before the flag, which is the reverse of ErrorInfo's own constructor
     * order.
     */
    public AgenziaSyncResult(String errorMessage, boolean error, List<Agency> agenziaList) {
        super(error, errorMessage);
        this.agenziaList = agenziaList;
    }

    public List<Agency> getAgenziaList() {
        return agenziaList;
    }
}
