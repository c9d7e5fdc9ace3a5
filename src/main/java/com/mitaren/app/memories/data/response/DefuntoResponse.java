/*
 * Wraps a single deceased card with the inherited error flag and message. The constructor hands
 * error and message to ErrorInfo and keeps the card.
 */
package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.DeceasedCard;

/**
 * One defunto card.
 */
public class DefuntoResponse extends ErrorInfo {
    private DeceasedCard defuntoCard;

    public DefuntoResponse() {
    }

    public DefuntoResponse(DeceasedCard defuntoCard, boolean error, String errorMessage) {
        super(error, errorMessage);
        this.defuntoCard = defuntoCard;
    }

    public DeceasedCard getDefuntoCard() {
        return defuntoCard;
    }
}
