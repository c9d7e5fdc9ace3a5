/*
 * Packs an image's bytes as Base64 text together with a caption, a defunto id and an in-lapide
 * flag, so the whole photo can be serialized to JSON with Gson. All fields are final and set once
 * in the constructor.
 */
package com.mitaren.app.memories.model;

import android.util.Base64;

import com.google.gson.Gson;

import java.util.Objects;

public class TombstonePhoto {
    private final String didascalia;
    private final String defuntoId;
    private final String bitmap;
    private final boolean inLapide;

    public TombstonePhoto(String didascalia, String defuntoId, byte[] bitmap, boolean inLapide) {
        this.didascalia = didascalia;
        this.defuntoId = defuntoId;
        // Base64.DEFAULT adds line breaks to the output, so the stored string holds newlines and
        // is longer than a plain four characters per three bytes.
        this.bitmap = Base64.encodeToString(bitmap, Base64.DEFAULT);
        this.inLapide = inLapide;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TombstonePhoto that = (TombstonePhoto) o;

        if (inLapide != that.inLapide) return false;
        if (!Objects.equals(didascalia, that.didascalia)) return false;
        if (!Objects.equals(defuntoId, that.defuntoId)) return false;
        return Objects.equals(bitmap, that.bitmap);

    }

    public String getBitmap() {
        return bitmap;
    }

    public String getDefuntoId() {
        return defuntoId;
    }

    public String getDidascalia() {
        return didascalia;
    }

    @Override
    public int hashCode() {
        int result = didascalia != null ? didascalia.hashCode() : 0;
        result = 31 * result + (defuntoId != null ? defuntoId.hashCode() : 0);
        result = 31 * result + (bitmap != null ? bitmap.hashCode() : 0);
        result = 31 * result + (inLapide ? 1 : 0);
        return result;
    }

    public boolean isInLapide() {
        return inLapide;
    }

    /**
     * Restituisce il JSON in una stringa.
     *
     * @return questo oggetto in formato JSON
     */
    public String toJSON() {
        // Gson writes the four fields under their field names, so bitmap appears in the JSON as
        // the Base64 string, not as raw bytes.
        return new Gson().toJson(this);
    }

    @Override
    public String toString() {
        // Reports the Base64 string's length instead of its content, which keeps log lines short
        // for large images.
        return "BitmapDefunto{" +
                "didascalia='" + didascalia + '\'' +
                ", defuntoId='" + defuntoId + '\'' +
                ", bitmap b64 size='" + bitmap.length() + '\'' +
                ", inLapide=" + inLapide +
                '}';
    }
}
