package com.mitaren.app.memories.model;

/**
 * A photo of a defunto as listed by the web service: its hash, its caption (nome) and its size in
 * pixels.
 */
public class Foto {
    private String hash;
    private String nome;
    private int width;
    private int height;

    public Foto() {
    }

    public String getHash() {
        return hash;
    }

    public int getHeight() {
        return height;
    }

    public String getNome() {
        return nome;
    }

    public int getWidth() {
        return width;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
