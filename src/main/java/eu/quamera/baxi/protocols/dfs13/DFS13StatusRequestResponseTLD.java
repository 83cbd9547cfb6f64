/*
 * Holds a status-request-response payload in TLD form and answers lookups on it. The constructor
 * copies the bytes and keeps a text copy, which getSRROptionalData searches. The tag lookups skip
 * the first payload byte and pass the rest to TLDParser.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

class DFS13StatusRequestResponseTLD extends DFS13Message
{
	private String[] _tokens;
	private String _dataString;
	
    public DFS13StatusRequestResponseTLD(byte[] b, int len)
    {
    	super(Message.Type.DFS_13_FRAME);
    	_dataLength = len;
    	_data = new byte[_dataLength];
    	_usrMsgType = Message.UsrMsgType.SRR_TLD;
    	_cmd = DFS13Message.Cmd.STATUS_REQUEST_RESPONSE_TLD;
    	System.arraycopy(b, 0, _data, 0, _dataLength); 
	
    	_dataString = new String(Conversions.byteArr2CharArr(this._data, _dataLength));
    	// _tokens stays null when the text has no semicolon; the limit of 50 caps the split at 50
    	// parts, with the last part holding the remainder.
    	if (_dataString.indexOf(';') != -1)
    	{
    		_tokens = _dataString.split(";", 50);
    	}
	}


    @Override
    public synchronized String getTLDEntryAsString(byte[] tagToBeFound)
    {
    	//Copy the tags to a new array
    	byte[] tmp = new byte[_dataLength - 1];
    	System.arraycopy(_data, 1, tmp, 0, _dataLength - 1);       	

    	// Returns null when TLDParser finds no entry for the tag; otherwise the entry bytes are
    	// decoded to text.
    	byte[] tag = TLDParser.getTLDTag(tagToBeFound, tmp);
    		
    	if (tag == null)
    	{
    		return null;
    	}
    	
    	return new String(Conversions.byteArr2CharArr(tag, tag.length));

    }
    
    @Override
    public byte[] getTerminalDeviceData()
    {
    	//Copy the tags to a new array
    	byte[] dataWithoutLength = new byte[_dataLength - 1];
    	System.arraycopy(_data, 1, dataWithoutLength, 0, _dataLength - 1);   	
    	
    	return dataWithoutLength;
    }

    /**
     * Returns everything from the first '{' onward, but only when the text also contains "od" in
     * double quotes; otherwise it returns an empty string.
     */
    @Override
    public String getSRROptionalData()
    {
    	if (!_dataString.contains("\"od\""))
    	{
    		return "";
    	}
    	else if (!_dataString.contains("{"))
    	{
    		return "";
    	}
    	else
    	{
    		return _dataString.substring(_dataString.indexOf("{"));
    	}
    }
    
}
