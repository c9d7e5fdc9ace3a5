package com.mitaren.app.memories.model;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mitaren.app.memories.R;

import java.util.Date;

/**
 * The natural order is by name only, while equals compares every field. Two different cards with
 * the same cognome and nome compare as 0, so a TreeSet or TreeMap would keep just one of them.
 */
public class DeceasedCard implements Comparable<DeceasedCard> {
    private String id;
    private String agenziaId;
    private String nome;
    private String cognome;
    private Date dataDiNascita;
    private Date dataDecesso;
    private String dedica;
    private String biografia;
    private String comuneNascita;
    private String provinciaNascita;
    private String comuneDecesso;
    private String provinciaDecesso;
    private boolean preferito;
    /**
     * Deprecated but still part of equals and hashCode. Cards that differ only in fotoHash are
     * unequal.
     */
    @Deprecated private String fotoHash;
    private int version;

    public DeceasedCard() {
    }

    /**
     * Construct a DeceasedCard.
     */
    public DeceasedCard(String id, String agenziaId, String nome, String cognome, Date dataDiNascita,
                        Date dataDecesso, String dedica, String biografia, String comuneNascita,
                        String provNascita, String comuneDecesso, String provDecesso,
                        boolean preferito, String fotoHash, int version) {
        this.id = id;
        this.agenziaId = agenziaId;
        this.nome = nome;
        this.cognome = cognome;
        this.dataDiNascita = dataDiNascita;
        this.dataDecesso = dataDecesso;
        this.dedica = dedica;
        this.biografia = biografia;
        this.comuneNascita = comuneNascita;
        this.provinciaNascita = provNascita;
        this.comuneDecesso = comuneDecesso;
        this.provinciaDecesso = provDecesso;
        this.preferito = preferito;
        this.fotoHash = fotoHash;
        this.version = version;
    }

    /**
     * Order by "cognome" and secondary by "nome".
     *
     * @param a DeceasedCard to be compared
     * @return cards lacking cognome or nome sort first, equal among themselves; else the
     * comparison by cognome, then by nome
     */
    @Override
    public int compareTo(DeceasedCard a) {
        // 1 when only the argument lacks cognome or nome, -1 when only this card does, 0 when both.
        int compare = 1;
        boolean named = this.cognome != null && this.nome != null;
        if (a.getCognome() != null && a.getNome() != null) {
            // String order is case-sensitive by UTF-16 code unit: "Zanetti" sorts before "bianchi"
            // because 'Z' (90) is below 'b' (98).
            compare = named ? this.cognome.compareTo(a.getCognome()) : -1;
            if (compare == 0)
                compare = this.nome.compareTo(a.getNome());
        } else if (!named) {
            compare = 0;
        }
        return compare;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DeceasedCard that = (DeceasedCard) o;

        // preferito and version are compared like the other fields. Toggling the favourite flag or
        // bumping the version makes a card unequal to a copy loaded earlier.
        if (preferito != that.preferito) return false;
        if (version != that.version) return false;
        if (agenziaId != null ? !agenziaId.equals(that.agenziaId) : that.agenziaId != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (nome != null ? !nome.equals(that.nome) : that.nome != null) return false;
        if (cognome != null ? !cognome.equals(that.cognome) : that.cognome != null) return false;
        if (dataDiNascita != null ? !dataDiNascita.equals(that.dataDiNascita) : that.dataDiNascita != null)
            return false;
        if (dataDecesso != null ? !dataDecesso.equals(that.dataDecesso) : that.dataDecesso != null)
            return false;
        if (dedica != null ? !dedica.equals(that.dedica) : that.dedica != null) return false;
        if (biografia != null ? !biografia.equals(that.biografia) : that.biografia != null)
            return false;
        if (comuneNascita != null ? !comuneNascita.equals(that.comuneNascita) : that.comuneNascita != null)
            return false;
        if (provinciaNascita != null ? !provinciaNascita.equals(that.provinciaNascita) : that.provinciaNascita != null)
            return false;
        if (comuneDecesso != null ? !comuneDecesso.equals(that.comuneDecesso) : that.comuneDecesso != null)
            return false;
        if (provinciaDecesso != null ? !provinciaDecesso.equals(that.provinciaDecesso) : that.provinciaDecesso != null)
            return false;
        return !(fotoHash != null ? !fotoHash.equals(that.fotoHash) : that.fotoHash != null);
    }

    public String getAgenziaId() {
        return agenziaId;
    }

    public String getBiografia() {
        return biografia;
    }

    public String getCognome() {
        return cognome;
    }

    public String getComuneDecesso() {
        return comuneDecesso;
    }

    public String getComuneNascita() {
        return comuneNascita;
    }

    public Date getDataDecesso() {
        return dataDecesso;
    }

    public Date getDataDiNascita() {
        return dataDiNascita;
    }

    public String getDedica() {
        return dedica;
    }

    public String getFotoHash() {
        return fotoHash;
    }

    public String getId() {
        return id;
    }

    public String getNome() {
        return nome;
    }

    public String getProvinciaDecesso() {
        return provinciaDecesso;
    }

    public String getProvinciaNascita() {
        return provinciaNascita;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals, fotoHash included. The different order of fields does
        // not matter for consistency.
        int result = agenziaId != null ? agenziaId.hashCode() : 0;
        result = 31 * result + (id != null ? id.hashCode() : 0);
        result = 31 * result + (nome != null ? nome.hashCode() : 0);
        result = 31 * result + (cognome != null ? cognome.hashCode() : 0);
        result = 31 * result + (dataDiNascita != null ? dataDiNascita.hashCode() : 0);
        result = 31 * result + (dataDecesso != null ? dataDecesso.hashCode() : 0);
        result = 31 * result + (dedica != null ? dedica.hashCode() : 0);
        result = 31 * result + (biografia != null ? biografia.hashCode() : 0);
        result = 31 * result + (comuneNascita != null ? comuneNascita.hashCode() : 0);
        result = 31 * result + (provinciaNascita != null ? provinciaNascita.hashCode() : 0);
        result = 31 * result + (comuneDecesso != null ? comuneDecesso.hashCode() : 0);
        result = 31 * result + (provinciaDecesso != null ? provinciaDecesso.hashCode() : 0);
        result = 31 * result + (preferito ? 1 : 0);
        result = 31 * result + (fotoHash != null ? fotoHash.hashCode() : 0);
        result = 31 * result + version;
        return result;
    }

    /**
     * Verifica se la card è stata marcata come preferita.
     *
     * @return preferito boolean
     */
    public boolean isPreferito() {
        return preferito;
    }

    /**
     * Imposta il riferimento all'agenzia del defunto.
     *
     * @param agenziaId the uuid
     */
    public void setAgenziaId(String agenziaId) {
        this.agenziaId = agenziaId;
    }

    /**
     * Imposta la biografia del defunto.
     *
     * @param biografia long text
     */
    public void setBiografia(String biografia) {
        this.biografia = biografia;
    }

    /**
     * Salva il cognome del defunto.
     *
     * @param cognome string text
     */
    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    /**
     * Imposta il comune dove è avvenuto il decesso del defunto.
     *
     * @param comuneDecesso string text
     */
    public void setComuneDecesso(String comuneDecesso) {
        this.comuneDecesso = comuneDecesso;
    }

    /**
     * Imposta il comune di nascita del defunto.
     *
     * @param comuneNascita string text
     */
    public void setComuneNascita(String comuneNascita) {
        this.comuneNascita = comuneNascita;
    }

    /**
     * Imposta la data di decesso del defunto.
     *
     * @param dataDecesso date
     */
    public void setDataDecesso(Date dataDecesso) {
        this.dataDecesso = dataDecesso;
    }

    /**
     * Imposta la data di nascita del defunto.
     *
     * @param dataDiNascita date
     */
    public void setDataDiNascita(Date dataDiNascita) {
        this.dataDiNascita = dataDiNascita;
    }

    /**
     * Imposta la dedica del defunto.
     *
     * @param dedica string
     */
    public void setDedica(String dedica) {
        this.dedica = dedica;
    }

    /**
     * Imposta l'hash della foto.
     *
     * @param fotoHash string
     */
    public void setFotoHash(String fotoHash) {
        this.fotoHash = fotoHash;
    }

    /**
     * Imposta l'id del defunto.
     *
     * @param id UUID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Imposta il nome del defunto.
     *
     * @param nome string
     */
    public void setNome(String nome) {
        this.nome = nome;
    }

    /**
     * Imposta il preferito.
     *
     * @param preferito boolean
     */
    public void setPreferito(boolean preferito) {
        this.preferito = preferito;
    }

    /**
     * Imposta la provincia di decesso del defunto.
     *
     * @param provinciaDecesso string
     */
    public void setProvinciaDecesso(String provinciaDecesso) {
        this.provinciaDecesso = provinciaDecesso;
    }

    /**
     * Imposta la provincia di nascita del defunto.
     *
     * @param provinciaNascita string
     */
    public void setProvinciaNascita(String provinciaNascita) {
        this.provinciaNascita = provinciaNascita;
    }

    /**
     * Imposta la versione della card del defunto
     *
     * @param version integer
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Condivide nome, cognome e link del defunto come testo semplice.
     *
     * @param context contesto da cui avviare la condivisione
     */
    public void share(Context context) {
        String defuntoUuid = getId();
        // Worked example: nome "Mario" and cognome "Rossi" give "Mario, Rossi". A missing name is
        // printed as "null".
        String defuntoNomeCognome = getNome() + ", " + getCognome();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from API 21. Older releases use the flag it
        // replaced, which has the same constant value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            //noinspection deprecation
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        }
        // With the example above, the subject reads "Ricordi - Mario, Rossi".
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Ricordi - " + defuntoNomeCognome);
        // The uuid is appended with no separator. The string resource must therefore end exactly
        // where the uuid begins in the link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.URL_APP_DEFUNTO_UUID) + defuntoUuid);
        // Wrapping the intent in a chooser asks the user for the target app on every share, even
        // if a default app was chosen before.
        context.startActivity(Intent.createChooser(sendIntent, "Condividi"));
    }

    @Override
    public String toString() {
        return "DefuntoCard{" +
                "agenziaId='" + agenziaId + '\'' +
                ", id='" + id + '\'' +
                ", nome='" + nome + '\'' +
                ", cognome='" + cognome + '\'' +
                ", dataDiNascita=" + dataDiNascita +
                ", dataDecesso=" + dataDecesso +
                ", dedica='" + dedica + '\'' +
                ", biografia='" + biografia + '\'' +
                ", comuneNascita='" + comuneNascita + '\'' +
                ", provinciaNascita='" + provinciaNascita + '\'' +
                ", comuneDecesso='" + comuneDecesso + '\'' +
                ", provinciaDecesso='" + provinciaDecesso + '\'' +
                ", preferito=" + preferito +
                ", fotoHash='" + fotoHash + '\'' +
                ", version=" + version +
                '}';
    }
}
