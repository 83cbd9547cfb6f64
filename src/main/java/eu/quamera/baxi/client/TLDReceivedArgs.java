package eu.quamera.baxi.client;

/**
 * <p>Title: TLDReceivedArgs class.</p>
 * <p>Description: Tld Data received </p>
 */

public class TLDReceivedArgs {

	public String TldType;
	public byte[] TldData;

	public TLDReceivedArgs(){
		// Defaults to an empty type and an empty array instead of nulls.
		this("", new byte[0]);
	}

	public TLDReceivedArgs(String tldType, byte[] tldData) {
		TldType = tldType;
		TldData = tldData;
	}

}
