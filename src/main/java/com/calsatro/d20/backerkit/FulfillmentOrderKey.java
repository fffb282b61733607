/*
 * Identifies an order by guid, email and id, and serves as the key in the ledger and the parser's
 * output maps. equals compares all three fields case-sensitively. hashCode uses only the guid, so
 * keys that differ only in email or id share a hash but remain distinct. Constructors store values
 * as given, while the setters replace null with "?".
 */
package com.calsatro.d20.backerkit;

public final class FulfillmentOrderKey {
    private String guid;
    private String id;
    private String email;

    @Deprecated
    public FulfillmentOrderKey() {
        this(null, null, null);
    }

    /**
     * Copies all three fields, so the new key is independent of later setter calls on the
     * prototype.
     */
    public FulfillmentOrderKey(FulfillmentOrderKey prototype) {
        this(prototype.guid, prototype.email, prototype.id);
    }

    public FulfillmentOrderKey(String guid, String email, String id) {
        this.guid = guid;
        this.email = email;
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    /**
     * A null value becomes "?"; any other value is returned unchanged.
     */
    private static String orUnknown(String ofString) {
        return null == ofString ? "?" : ofString;
    }

    public void setGuid(String guid) {
        this.guid = orUnknown(guid);
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = orUnknown(email);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = orUnknown(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FulfillmentOrderKey) {
            FulfillmentOrderKey fo = (FulfillmentOrderKey) obj;

            return guid.equals(fo.guid) && id.equals(fo.id) && email.equals(fo.email);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }

    @Override
    public String toString() {
        return new StringBuilder("guid=").append(guid).append("; email=").append(email).append("; id=").append(id).toString();
    }
}
