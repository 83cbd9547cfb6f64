/*
 * Base class for the messages passed through the queues. It holds a routing Type and a UsrMsgType
 * and declares accessors for many payload fields. In this base class the payload getters throw
 * either UnsupportedOperationException or NotImplementedException. A subclass therefore overrides
 * only the getters for what it carries, and a caller must check the type before asking. getName
 * gives the label that NetsMessageQueueHandler prints when tracing, and isFormatOK defaults to
 * true.
 */
package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.threadIO.NotImplementedException;

public class Message
{

	public enum UsrMsgType
	{
		UNKNOWN, 
		PRINT_TEXT, 
		DISPLAY_TEXT, 
		LOCAL_MODE, 
		SEND_DATA, 
		SRR_TLD, 
		SRR,
		STANDARD_RESPONSE,
		TERMINAL_READY,
		ERROR, 
		LAST_FINANCIAL_RESULT,
		SOCKET_CLIENT_CONNECTED,
		SOCKET_CLIENT_DISCONNECTED,
		BARCODE_READER_TEXT,
		CLOSE
	};
	
	/**
	 * TIMEOUT is also used by NetsMessageQueueHandler.receive to build a plain Message when a wait
	 * ends with nothing queued.
	 */
	public enum Type
	{
		TIMEOUT, DATA, DFS_13_FRAME, 
		
		GUI_COMMAND, GUI_COMMAND_RESP,
		
		CONTROL_COMMAND,

		LOG_COMMAND,

		LINK_LAYER_CONTROL, LINK_LAYER_ERROR, 
		CLOSE
	};

	private Type _msgType;
	/**
	 * Every message starts as UNKNOWN unless a subclass or caller sets it, as CloseMessage does
	 * with CLOSE.
	 */
	protected UsrMsgType _usrMsgType = UsrMsgType.UNKNOWN;
	
	public String getName() {
		return "virtual Message";
	}

	/**
	 * The payload getters from here down to getLMSequenceNumber throw
	 * UnsupportedOperationException unless a subclass overrides them.
	 */
	public String getReceivedData()
	{
		throw new UnsupportedOperationException();
	}
	public String getPrintText()
	{
		throw new UnsupportedOperationException();
	}
	public String getDisplayText()
	{
		throw new UnsupportedOperationException();
	}
	public int getDisplayTextSourceID()
	{
		throw new UnsupportedOperationException();
	}
	public int getDisplayTextID()
	{
		throw new UnsupportedOperationException();
	}
	public int getLMResult()
	{
		throw new UnsupportedOperationException();
	}
	public int getLMAckUpdate()
	{
		throw new UnsupportedOperationException();
	}
	public int getLMIssuer()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMResultData()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMTruncatedPan()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMTimeStamp()
	{
		throw new UnsupportedOperationException();
	}
	public int getLMVerificationMethod()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMSessionNumber()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMStanAuth()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMSequenceNumber()
	{
		throw new UnsupportedOperationException();
	}
	

	/**
	 * From here most getters throw NotImplementedException instead; getLMRejectionReason still
	 * throws UnsupportedOperationException. Both are unchecked, so nothing forces a caller to
	 * handle them.
	 */
	public int getLMTotalAmount()
	{
		throw new NotImplementedException();
	}
	public int getLMRejectionSource()
	{
		throw new NotImplementedException();
	}
	public String getLMRejectionReason()
	{
		throw new UnsupportedOperationException();
	}
	public int getLMTipAmount()
	{
		throw new NotImplementedException();
	}

	public int getLMSurchargeAmount()
	{
		throw new NotImplementedException();
	}

	public String getLM_TerminalID()
	{
		throw new NotImplementedException();
	}
	public String getLM_AcquirerMerchantID()
	{
		throw new NotImplementedException();
	}
	public String getLM_CardIssuerName()
	{
		throw new NotImplementedException();
	}
	public String getLM_ResponseCode()
	{
		throw new NotImplementedException();
	}
	public String getLM_TCC()
	{
		throw new NotImplementedException();
	}
	public String getLM_AID()
	{
		throw new NotImplementedException();
	}
	public String getLM_TVR()
	{
		throw new NotImplementedException();
	}
	public String getLM_TSI()
	{
		throw new NotImplementedException();
	}
	public String getLM_ATC()
	{
		throw new NotImplementedException();
	}
	public String getLM_AED()
	{
		throw new NotImplementedException();
	}
	public String getLM_IAC()
	{
		throw new NotImplementedException();
	}
	public String getLM_OrganisationNumber()
	{
		throw new NotImplementedException();
	}
	public String getLM_BankAgent()
	{
		throw new NotImplementedException();
	}
	public String getLM_EncryptedPAN()
	{
		throw new NotImplementedException();
	}
	public String getLM_AccountType()
	{
		throw new NotImplementedException();
	}
	public String getLM_OptionalData()
	{
		throw new NotImplementedException();
	}
	public String getLM_XZCounter()
	{
		throw new NotImplementedException();
	}
	public String getLM_TransactionType()
	{
		throw new NotImplementedException();
	}
	public byte[] getTerminalDeviceData()
	{
		throw new NotImplementedException();
	}	
	public String getTLDEntryAsString(byte[] tldTag)
	{
		throw new NotImplementedException();
	}
	public String getSRROptionalData()
	{
		throw new NotImplementedException();
	}
	public String getStdRspCodeString()
	{
		throw new NotImplementedException();
	}
	public String getLogText()
	{
		throw new NotImplementedException();
	}
	public String getBarcodeReaderText()
	{
		throw new NotImplementedException();
	}
    /**
     * A subclass without its own check counts as well formed.
     */
    public boolean isFormatOK()
    {
        return true;
    }
    
	/**
	 * constructor 
	 * 
	 * @param type
	 */
	public Message(Type type)
	{
		// Only the routing Type is set here; the user message type keeps UNKNOWN until
		// setUserMessageType is called.
		_msgType = type;
	}

    public UsrMsgType getUserMessageType()
    {
        return _usrMsgType;
    }
    
	public void setUserMessageType(UsrMsgType value)
    {
        _usrMsgType = value;
    }
    
	public Type getMsgType()
	{
		return _msgType;
	}
    public void setMsgType(Type aValue)
    {
        _msgType = aValue;
    }
}
