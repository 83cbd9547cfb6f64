/*
 * Holds a TLD type chosen from EnTldType, each constant carrying a fixed int code read through
 * getValue; the held type stays null until setTldType is called.
 */
package eu.quamera.baxi.protocols.dfs13;

/**
 * The TldType class holds the type of a TLD
 * 
 */

public class TldType {

	public enum EnTldType
	{
		NOT_SET(0),
		REQUEST(1),
		RESPONSE(2),
		COMMAND(3),
		STATUS(4),
		INFO(5);
		
		private int code;
		EnTldType(int code) { this.code = code; }
	    public int getValue() { return code; }
	}
	
	
	
	private EnTldType _tldType;
	
	public EnTldType getTldType()
	{
		return _tldType;
	}
	
	public void setTldType(EnTldType tldType)
	{
		_tldType = tldType;
	}
}
