/*
 * Holds a key string paired with the defunto UUID it belongs to, as a mutable bean with setters.
 * Equality and hashing cover both fields, so two instances match only when each field is equal or
 * null on both sides.
 */
package com.mitaren.app.memories.model;

public class AdminKey {

    public final static int KEY_LENGTH = 32;
    /**
     * 36 is the length of a canonical hyphenated UUID string: 32 hex digits plus four hyphens.
     */
    public final static int UUID_LENGTH = 36;

    private String key;
    private String defuntoUuid;

    public AdminKey() {
    }

    public AdminKey(String key, String defuntoUuid) {
        this.key = key;
        this.defuntoUuid = defuntoUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdminKey adminKey = (AdminKey) o;

        return !(key != null ? !key.equals(adminKey.key) : adminKey.key != null) && !(defuntoUuid != null ? !defuntoUuid.equals(adminKey.defuntoUuid) : adminKey.defuntoUuid != null);

    }

    public String getDefuntoUuid() {
        return defuntoUuid;
    }

    public String getKey() {
        return key;
    }

    @Override
    public int hashCode() {
        // For example, key "a" (hash 97) with a null UUID gives 97 * 31 + 0 = 3007.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (defuntoUuid != null ? defuntoUuid.hashCode() : 0);
        return result;
    }

    public void setDefuntoUuid(String defuntoUuid) {
        this.defuntoUuid = defuntoUuid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "AdminKey{" +
                "key='" + key + '\'' +
                ", defuntoUuid='" + defuntoUuid + '\'' +
                '}';
    }
}
