package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.DeceasedCard;

import java.util.List;

/**
 * A list of defunto cards: search results, or the cards of one agency.
 */
public class BiografiaResponse extends ErrorInfo {
    private List<DeceasedCard> defuntoCards;

    public BiografiaResponse() {
    }

    public BiografiaResponse(List<DeceasedCard> defuntoCards, boolean error, String errorMessage) {
        super(error, errorMessage);
        this.defuntoCards = defuntoCards;
    }

    public List<DeceasedCard> getDefuntoCards() {
        return defuntoCards;
    }
}
