/*
 * Carries an agency's identity, contact and address details plus a version counter as a mutable
 * bean, and derives a logo image tag from its id. Every field takes part in equals and hashCode,
 * including version, so two records with identical text but different versions are different
 * objects. toString prints all fields for logging.
 */
package com.mitaren.app.memories.model;

public class Agency {
    private String id;
    private String nome;
    private String motto;
    private String piva;
    private String cf;
    private String indirizzo;
    private String comune;
    private String provincia;
    private String cap;
    private String recapito1;
    private String recapito2;
    private String email;
    private String homePage;
    private String descrizione;
    /**
     * Defaults to 0 when the no-argument constructor is used and setVersion has not run. It is
     * compared like any other field, so a version bump alone breaks equality with the previous
     * copy.
     */
    private int version;


    /**
     * Leaves every String null and version 0, to be filled through the setters.
     */
    public Agency() {
    }

    /**
     * Stores the arguments as given, with no validation. All parameters but the last are Strings,
     * so a swapped pair in a call still compiles and fills the wrong fields.
     */
    public Agency(String id, String nome, String motto, String piva, String cf, String indirizzo,
                  String comune, String provincia, String cap, String recapito1, String recapito2,
                  String email, String homePage, String descrizione, int version) {
        this.id = id;
        this.nome = nome;
        this.motto = motto;
        this.piva = piva;
        this.cf = cf;
        this.indirizzo = indirizzo;
        this.comune = comune;
        this.provincia = provincia;
        this.cap = cap;
        this.recapito1 = recapito1;
        this.recapito2 = recapito2;
        this.email = email;
        this.homePage = homePage;
        this.descrizione = descrizione;
        this.version = version;
    }

    /**
     * Crea il tag dell'immagine logo dell'agenzia.
     *
     * @return tag
     */
    public String craeteLogoImageTag() {
        // The tag is a fixed prefix plus the id: id "42" gives "A_LOGO_42". A null id yields
        // "A_LOGO_null" through string concatenation, so the id must be set first for a meaningful
        // tag.
        return "A_LOGO_" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Agency agenzia = (Agency) o;

        // The int version is checked first as the cheapest comparison. Each String field that
        // follows counts as equal when both sides are null or equals() holds.
        if (version != agenzia.version) return false;
        if (cap != null ? !cap.equals(agenzia.cap) : agenzia.cap != null) return false;
        if (cf != null ? !cf.equals(agenzia.cf) : agenzia.cf != null) return false;
        if (comune != null ? !comune.equals(agenzia.comune) : agenzia.comune != null) return false;
        if (descrizione != null ? !descrizione.equals(agenzia.descrizione) : agenzia.descrizione != null)
            return false;
        if (email != null ? !email.equals(agenzia.email) : agenzia.email != null) return false;
        if (homePage != null ? !homePage.equals(agenzia.homePage) : agenzia.homePage != null)
            return false;
        if (id != null ? !id.equals(agenzia.id) : agenzia.id != null) return false;
        if (indirizzo != null ? !indirizzo.equals(agenzia.indirizzo) : agenzia.indirizzo != null)
            return false;
        if (motto != null ? !motto.equals(agenzia.motto) : agenzia.motto != null) return false;
        if (nome != null ? !nome.equals(agenzia.nome) : agenzia.nome != null) return false;
        if (piva != null ? !piva.equals(agenzia.piva) : agenzia.piva != null) return false;
        if (provincia != null ? !provincia.equals(agenzia.provincia) : agenzia.provincia != null)
            return false;
        if (recapito1 != null ? !recapito1.equals(agenzia.recapito1) : agenzia.recapito1 != null)
            return false;
        if (recapito2 != null ? !recapito2.equals(agenzia.recapito2) : agenzia.recapito2 != null)
            return false;

        // Reached only when every field has matched. These are the same fields hashCode mixes in,
        // which keeps equal objects with equal hashes.
        return true;
    }

    public String getCap() {
        return cap;
    }

    public String getCf() {
        return cf;
    }

    public String getComune() {
        return comune;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public String getEmail() {
        return email;
    }

    public String getHomePage() {
        return homePage;
    }

    public String getId() {
        return id;
    }

    public String getIndirizzo() {
        return indirizzo;
    }

    public String getMotto() {
        return motto;
    }

    public String getNome() {
        return nome;
    }

    public String getPiva() {
        return piva;
    }

    public String getProvincia() {
        return provincia;
    }

    public String getRecapito1() {
        return recapito1;
    }

    public String getRecapito2() {
        return recapito2;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        // Folds each field into the hash by multiplying the running value by 31 and adding the
        // field's hash, using 0 for null. The order of the folds fixes the result, so reordering
        // these lines changes every hash.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (nome != null ? nome.hashCode() : 0);
        result = 31 * result + (motto != null ? motto.hashCode() : 0);
        result = 31 * result + (piva != null ? piva.hashCode() : 0);
        result = 31 * result + (cf != null ? cf.hashCode() : 0);
        result = 31 * result + (indirizzo != null ? indirizzo.hashCode() : 0);
        result = 31 * result + (comune != null ? comune.hashCode() : 0);
        result = 31 * result + (provincia != null ? provincia.hashCode() : 0);
        result = 31 * result + (cap != null ? cap.hashCode() : 0);
        result = 31 * result + (recapito1 != null ? recapito1.hashCode() : 0);
        result = 31 * result + (recapito2 != null ? recapito2.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (homePage != null ? homePage.hashCode() : 0);
        result = 31 * result + (descrizione != null ? descrizione.hashCode() : 0);
        // Version is added last and unscaled, so two agencies that differ only in version, 1
        // versus 2, get hashes that differ by exactly 1.
        result = 31 * result + version;
        return result;
    }

    /**
     * The setters change fields that equals and hashCode read. An Agency must not be changed while
     * it sits in a hash-based set or serves as a map key, or lookups will miss it.
     */
    public void setCap(String cap) {
        this.cap = cap;
    }

    public void setCf(String cf) {
        this.cf = cf;
    }

    public void setComune(String comune) {
        this.comune = comune;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndirizzo(String indirizzo) {
        this.indirizzo = indirizzo;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setPiva(String piva) {
        this.piva = piva;
    }

    public void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public void setRecapito1(String recapito1) {
        this.recapito1 = recapito1;
    }

    public void setRecapito2(String recapito2) {
        this.recapito2 = recapito2;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Writes every field, with null values shown as the word null, and descrizione last.
        return "Agenzia{" +
                "id='" + id + '\'' +
                ", nome='" + nome + '\'' +
                ", motto='" + motto + '\'' +
                ", piva='" + piva + '\'' +
                ", cf='" + cf + '\'' +
                ", indirizzo='" + indirizzo + '\'' +
                ", comune='" + comune + '\'' +
                ", provincia='" + provincia + '\'' +
                ", cap='" + cap + '\'' +
                ", recapito1='" + recapito1 + '\'' +
                ", recapito2='" + recapito2 + '\'' +
                ", email='" + email + '\'' +
                ", homePage='" + homePage + '\'' +
                ", version=" + version + '\'' +
                ", descrizione=" + descrizione + '}';
    }
}
