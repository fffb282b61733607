/*
 * A serializable logon record carrying license name, username, password hash text and client
 * version. The fixed serialVersionUID keeps serialized copies readable across builds as long as
 * the fields stay the same.
 */
package com.calsatro.d20.common.transport;

import java.io.Serializable;

public class LogonID implements Serializable {
    private static final long serialVersionUID = 5251531123250070707L;

    private String clientVersion;
    private String username;
    private String passwordHash;
    private String licenseName;

    /**
     * The arguments come in a different order from the fields, and the password is stored
     * unchanged as passwordHash.
     */
    public LogonID(String license, String username, String password, String version) {
        this.clientVersion = version;
        this.licenseName = license;
        this.username = username;
        this.passwordHash = password;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public String getLicenseName() {
        return this.licenseName;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPasswordHash() {
        return this.passwordHash;
    }

    @Override
    public String toString() {
        // Returns only the username, so printing a LogonID leaves out the other fields.
        return this.username;
    }
}
