/*
 * Holds one dedication text written by an author for a defunto, with an app key, an approval flag
 * and a date, as a mutable bean. Equality and hashing use all seven fields, so a dedication that
 * changes from unapproved to approved no longer equals its earlier copy.
 */
package com.mitaren.app.memories.model;

import java.util.Date;

public class Dedication {
    private String id;
    private String defuntoId;
    private String appKey;
    private String autore;
    private String testo;
    /**
     * Defaults to false from the no-argument constructor until setApprovato runs.
     */
    private boolean approvato;
    private Date data;

    public Dedication() {
    }

    public Dedication(String id, String defuntoId, String appKey, String autore,
                      String testo, boolean approvato, Date data) {
        this.id = id;
        this.defuntoId = defuntoId;
        this.appKey = appKey;
        this.autore = autore;
        this.testo = testo;
        this.approvato = approvato;
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Dedication dedica = (Dedication) o;

        // The boolean is compared first. Each reference field then counts as equal when both sides
        // are null or equals() holds; for the Date, that means the same millisecond instant.
        if (approvato != dedica.approvato) return false;
        if (appKey != null ? !appKey.equals(dedica.appKey) : dedica.appKey != null) return false;
        if (autore != null ? !autore.equals(dedica.autore) : dedica.autore != null) return false;
        if (data != null ? !data.equals(dedica.data) : dedica.data != null) return false;
        if (defuntoId != null ? !defuntoId.equals(dedica.defuntoId) : dedica.defuntoId != null)
            return false;
        if (id != null ? !id.equals(dedica.id) : dedica.id != null) return false;
        if (testo != null ? !testo.equals(dedica.testo) : dedica.testo != null) return false;

        return true;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAutore() {
        return autore;
    }

    /**
     * Returns the stored Date itself, not a copy, so changing it through the returned reference
     * alters this object's equality and hash.
     */
    public Date getData() {
        return data;
    }

    public String getDefuntoId() {
        return defuntoId;
    }

    public String getId() {
        return id;
    }

    public String getTesto() {
        return testo;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (defuntoId != null ? defuntoId.hashCode() : 0);
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (autore != null ? autore.hashCode() : 0);
        result = 31 * result + (testo != null ? testo.hashCode() : 0);
        // The flag adds 1 or 0 at this step, and the following step multiplies by 31. Two
        // dedications identical except for approval therefore end with hashes that differ by
        // exactly 31.
        result = 31 * result + (approvato ? 1 : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    public boolean isApprovato() {
        return approvato;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setApprovato(boolean approvato) {
        this.approvato = approvato;
    }

    public void setAutore(String autore) {
        this.autore = autore;
    }

    /**
     * Stores the given Date reference as is, so any later change the caller makes to that Date
     * shows up here.
     */
    public void setData(Date data) {
        this.data = data;
    }

    public void setDefuntoId(String defuntoId) {
        this.defuntoId = defuntoId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    @Override
    public String toString() {
        // Prints every field, with the date rendered through Date.toString, for logging.
        return "Dedica{" +
                "id='" + id + '\'' +
                ", defuntoId='" + defuntoId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", autore='" + autore + '\'' +
                ", testo='" + testo + '\'' +
                ", approvato=" + approvato +
                ", data=" + data +
                '}';
    }
}
