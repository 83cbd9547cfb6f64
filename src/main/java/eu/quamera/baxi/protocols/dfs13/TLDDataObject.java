/*
 * Pairs a raw TLD byte field with its type name as a string. Both can be replaced through setters.
 */
package eu.quamera.baxi.protocols.dfs13;

public class TLDDataObject {

    private String tldTypeAsString;
    private byte[] tldField;

    /**
     * The array reference is stored as given, so later changes to the caller's array show through
     * getTldField.
     */
    public TLDDataObject(byte[] tldField, String tldTypeAsString) {
        this.tldField = tldField;
        this.tldTypeAsString = tldTypeAsString;
    }

    public byte[] getTldField() {
        return tldField;
    }

    public void setTldField(byte[] tldField) {
        this.tldField = tldField;
    }

    public String getTldTypeAsString() {
        return tldTypeAsString;
    }

    public void setTldTypeAsString(String tldTypeAsString) {
        this.tldTypeAsString = tldTypeAsString;
    }
}
