/*
 * Pairs a TLD type string with a byte-array field value. Both stay null after the no-argument
 * constructor until a setter is called, and the array reference is stored and returned as given,
 * without copying.
 */
package eu.quamera.baxi.client;

/**
 * <p>Title: SendTldArgs class.</p>
 * <p>Description: Tld Data to be sent </p>
 */

public class SendTldArgs {

	private String tldType;
	private byte[] tldField;

	public SendTldArgs(){
	}

	public SendTldArgs(String tldType, byte[] tldField) {
		this.tldType = tldType;
		this.tldField = tldField;
	}

	public String getTldType() {
    	return tldType;
    }

	public void setTldType(String tldType) {
    	this.tldType = tldType;
    }

	public byte[] getTldField() {
    	return tldField;
    }

	public void setTldField(byte[] tldField) {
    	this.tldField = tldField;
    }
}
