/*
 * Carries a photo list with the inherited error state. Neither constructor sets fotoList, so an
 * instance they build returns null from getFotoList.
 */
package com.mitaren.app.memories.data.response;

import com.mitaren.app.memories.model.Foto;

import java.util.List;

/**
 * The photos of one defunto.
 */
public class FotoListResponse extends ErrorInfo {
    private List<Foto> fotoList;

    public FotoListResponse() {
    }

    public FotoListResponse(boolean error, String errorMessage) {
        super(error, errorMessage);
    }

    public List<Foto> getFotoList() {
        return fotoList;
    }
}
