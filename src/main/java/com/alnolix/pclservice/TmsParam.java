/*
 * Carries the settings for one connection (target, port, identifier, SSL profile, and an optional
 * network type) or just a list of SSL profiles. Values are set once through the constructors and
 * read back through the getters; any field a constructor does not take stays null.
 */
package com.alnolix.pclservice;

public class TmsParam {
    public static final int TMS_PARAM_READ_VERSION_010000  = 0x00010000;

    public TmsParam() {
    }

    /**
     * Used when only the list of SSL profiles is known; every connection field stays null.
     */
    public TmsParam (String[] sslProfiles) {
        this.sslProfiles = sslProfiles;
    }

    public TmsParam (String target, String port, String identifier, String currentSslProfile) {
        this.identifier = identifier;
        this.port = port;
        this.target = target;
        this.currentSslProfile = currentSslProfile;
    }

    /**
     * Same as the four-argument form, but also stores networkType; because it is a boxed Integer,
     * the other constructors can leave it null to mean not given.
     */
    public TmsParam (String target, String port, String identifier, String currentSslProfile, Integer networkType) {
        this.identifier = identifier;
        this.port = port;
        this.target = target;
        this.currentSslProfile = currentSslProfile;
        this.networkType = networkType;
    }

    public String getIdentifier() { return identifier; }
    public String getPort() {
        return port;
    }

    public String getTarget() {
        return target;
    }

    public String[] getSslProfiles() { return sslProfiles; }

    public String getCurrentSslProfile() { return currentSslProfile; }

    public Integer getNetworkType() { return networkType; }

    /**
     * No constructor sets version, so this returns 0 unless code in this package assigns the field
     * directly.
     */
    public int getVersion() { return version; }

    String identifier = null;
    String port = null;
    String target = null;
    String[] sslProfiles = null;
    String currentSslProfile = null;
    Integer networkType = null;
    int version = 0;
}
