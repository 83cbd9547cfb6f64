/*
 * Models a DFS13 send-data frame whose payload is kept in _data, with the first two payload bytes
 * selecting a SendDataCode that tells how the rest is read. A message is built from a GUI command,
 * from received bytes, or from an explicit code plus bytes. The first two constructors parse the
 * code from the payload, and the third takes it as given. getByteArray puts the command byte in
 * front of the payload for sending, while the static helpers build raw host-to-ITU and error
 * frames without a message object. createDataFromITUToHostSendBuffer re-packs an ITU-to-host
 * payload behind a two-byte length and, as a side effect, sets the HostSM timeout.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;
import java.util.Arrays;

public class DFS13SendDataMessage extends DFS13Message
{	
	/**
	 * Ten-byte prefix that both createFromHostToITUSendDataFrame overloads place ahead of the host
	 * data.
	 */
	static byte[] hostToITUFrameHeader = { 0x31, 0x31, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };
	/**
	 * Ten-byte prefix for error frames; createErrorCommandFromECRToITUFrame copies it and then
	 * overwrites its third byte with the error code.
	 */
	static byte[] errorCommandFromECRToITUFrameHeader = { 0x31, 0x35, 0x32, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30 };
    
    /**
     * Each constant carries the 16-bit value read from the first two payload bytes; values must
     * stay unique because getSendDataCodeEnumValue maps back by value.
     */
    public static enum SendDataCode
    {
    	/**
    	 * Also the result of getSendDataCodeEnumValue for any unrecognised value, including 0.
    	 */
    	UNDEFINED(0),
    	REPORTS_DATA_HEADER(0x00003031),
    	REC_DATA_AMOUNTS(0x00003032),
    	TURNOVER_DATA_AMOUNTS(0x00003033),
    	X_REPORT_DATA_AMOUNTS(0x00003034),
    	Z_REPORT_DATA_AMOUNTS(0x00003035),
    	NOT_USED(0x00003036),
    	INFO_FIELD(0x00003037),
    	REQ_ENCR_CARD_NUM(0x00003038),
    	ENCR_CARD_NUM(0x00003039),
    	REQ_ENCR_CARD_NUM_AND_ISSUER_ID(0x0000303A),
    	ENCR_CARD_NUM_AND_ISSUER_ID(0x0000303B),
    	DATA_FROM_ITU_TO_HOST(0x00003130),
    	DATA_FROM_HOST_TO_ITU(0x00003131),
    	DATA_PARAMS_FROM_ITU_TO_ECR(0x00003132),
    	DATA_PARAMS_FROM_ECR_TO_ITU(0x00003133),
    	HOST_DISCONNECT(0x00003134),
    	ERROR_CMD_FROM_ECR_TO_ITU(0x00003135),
    	B2B_FROM_ECR_TO_HOST_VIA_ITU(0x00003136),
    	B2B_FROM_HOST_TO_ECR(0x00003137),
    	TOPUP_DATA_FROM_ITU_TO_ECR(0x00003138),
    	TLD_REQUEST_FROM_ECR_TO_ITU(0x00003139),
    	TLD_RESPONSE_FROM_ITU_TO_ECR(0x0000313A),
    	TLD_TERM_STAT_FROM_ITU_TO_ECR(0x0000313B),
    	TERMINAL_READY(0x0000313D),
    	JSON_REQUEST_FROM_ECR_TO_ITU(0x0000313E),
    	JSON_RESPONSE_FROM_ITU_TO_ECR(0x0000313F),
    	JSON_REQUEST_PIN_BYPASS(0x00003231),
    	TLD_TAG_DEF_AUTH_HEADER(0x0000303C); //NBS TLD tag definitions send in authorisations
    	
    	private int code;
    	
    	private SendDataCode(int code)
    	{
    		this.code = code;
    	}

    	public int getValue(){
    	    return this.code;
    	    }

    	
    	/**
    	 * Returns the constant's name, except that JSON_REQUEST_PIN_BYPASS yields
    	 * JSON_REQUEST_PIN_BY_PASS, so text matching must use that spelling. The UNKNOWN branch is
    	 * reached only for a constant that has no case here, and a null argument throws
    	 * NullPointerException from the switch.
    	 */
    	public static String toString(SendDataCode code)
    	{
    		String codeStr;
    		
    		switch (code)
    		{
    		case UNDEFINED:
    			codeStr = "UNDEFINED";
    			break;
    			
    		case REPORTS_DATA_HEADER:
    			codeStr = "REPORTS_DATA_HEADER";
    			break;
    			
    		case REC_DATA_AMOUNTS:
    			codeStr = "REC_DATA_AMOUNTS";
    			break;
    		
    		case TURNOVER_DATA_AMOUNTS:
    			codeStr = "TURNOVER_DATA_AMOUNTS";
    			break;
    			
    		case X_REPORT_DATA_AMOUNTS:
    			codeStr = "X_REPORT_DATA_AMOUNTS";
    			break;

    		case Z_REPORT_DATA_AMOUNTS:
    			codeStr = "Z_REPORT_DATA_AMOUNTS";
    			break;
    			
    		case NOT_USED:
    			codeStr = "NOT_USED";
    			break;
    			
    		case INFO_FIELD:
    			codeStr = "INFO_FIELD";
    			break;
    		
    		case REQ_ENCR_CARD_NUM:
    			codeStr = "REQ_ENCR_CARD_NUM";
    			break;
    			
    		case ENCR_CARD_NUM:
    			codeStr = "ENCR_CARD_NUM";
    			break;

    		case REQ_ENCR_CARD_NUM_AND_ISSUER_ID:
    			codeStr = "REQ_ENCR_CARD_NUM_AND_ISSUER_ID";
    			break;
    		
    		case ENCR_CARD_NUM_AND_ISSUER_ID:
    			codeStr = "ENCR_CARD_NUM_AND_ISSUER_ID";
    			break;
    		
    		case DATA_FROM_ITU_TO_HOST:
    			codeStr = "DATA_FROM_ITU_TO_HOST";
    			break;
    		
    		case DATA_FROM_HOST_TO_ITU:
    			codeStr = "DATA_FROM_HOST_TO_ITU";
    			break;
    		
    		case DATA_PARAMS_FROM_ITU_TO_ECR:
    			codeStr = "DATA_PARAMS_FROM_ITU_TO_ECR";
    			break;
    			
    		case DATA_PARAMS_FROM_ECR_TO_ITU:
    			codeStr = "DATA_PARAMS_FROM_ECR_TO_ITU";
    			break;

    		case HOST_DISCONNECT:
    			codeStr = "HOST_DISCONNECT";
    			break;
    		
    		case ERROR_CMD_FROM_ECR_TO_ITU:
    			codeStr = "ERROR_CMD_FROM_ECR_TO_ITU";
    			break;
    		
    		case B2B_FROM_ECR_TO_HOST_VIA_ITU:
    			codeStr = "B2B_FROM_ECR_TO_HOST_VIA_ITU";
    			break;
    			
    		case B2B_FROM_HOST_TO_ECR:
    			codeStr = "B2B_FROM_HOST_TO_ECR";
    			break;

    		case TOPUP_DATA_FROM_ITU_TO_ECR:
    			codeStr = "TOPUP_DATA_FROM_ITU_TO_ECR";
    			break;
    		
    		case TLD_REQUEST_FROM_ECR_TO_ITU:
    			codeStr = "TLD_REQUEST_FROM_ECR_TO_ITU";
    			break;
    		
    		case TLD_RESPONSE_FROM_ITU_TO_ECR:
    			codeStr = "TLD_RESPONSE_FROM_ITU_TO_ECR";
    			break;
    			
    		case TLD_TERM_STAT_FROM_ITU_TO_ECR:
    			codeStr = "TLD_TERM_STAT_FROM_ITU_TO_ECR";
    			break;
    			
    		case TERMINAL_READY:
    		    codeStr = "TERMINAL_READY";
    		    break;
    		    
    		case JSON_REQUEST_FROM_ECR_TO_ITU:
    			codeStr = "JSON_REQUEST_FROM_ECR_TO_ITU";
    			break;
    			
    		case JSON_RESPONSE_FROM_ITU_TO_ECR:
    			codeStr = "JSON_RESPONSE_FROM_ITU_TO_ECR";
    			break;
    		
            case JSON_REQUEST_PIN_BYPASS:
                codeStr = "JSON_REQUEST_PIN_BY_PASS";
                break;    			

    		case TLD_TAG_DEF_AUTH_HEADER:
    			codeStr = "TLD_TAG_DEF_AUTH_HEADER";
    			break;
    			
    		default:
    			codeStr = "UNKNOWN";
    			break;
    		}
    		
    		return codeStr;
    	}


    	/**
    	 * Reverse lookup from the numeric code; a new constant needs a case here too, or messages
    	 * carrying it decode as UNDEFINED. For example, 0x3130 gives DATA_FROM_ITU_TO_HOST and
    	 * 0x3100 gives UNDEFINED.
    	 */
    	public static SendDataCode getSendDataCodeEnumValue(int code)
    	{
    		SendDataCode enumCode;
    		
    		switch (code)
    		{
    			case 0x00003031:
    				enumCode = SendDataCode.REPORTS_DATA_HEADER;
    				break;
    				
    			case 0x00003032:
    				enumCode = SendDataCode.REC_DATA_AMOUNTS;
    				break;
    				
    			case 0x00003033:
    				enumCode = SendDataCode.TURNOVER_DATA_AMOUNTS;
    				break;
    				
    			case 0x00003034:
    				enumCode = SendDataCode.X_REPORT_DATA_AMOUNTS;
    				break;
    				
    			case 0x00003035:
    				enumCode = SendDataCode.Z_REPORT_DATA_AMOUNTS;
    				break;
    				
    			case 0x00003036:
    				enumCode = SendDataCode.NOT_USED;
    				break;
    				
    			case 0x00003037:
    				enumCode = SendDataCode.INFO_FIELD;
    				break;
    				
    			case 0x00003038:
    				enumCode = SendDataCode.REQ_ENCR_CARD_NUM;
    				break;
    				
    			case 0x00003039:
    				enumCode = SendDataCode.ENCR_CARD_NUM;
    				break;
    				
    			case 0x0000303A:
    				enumCode = SendDataCode.REQ_ENCR_CARD_NUM_AND_ISSUER_ID;
    				break;
    				
    			case 0x0000303B:
    				enumCode = SendDataCode.ENCR_CARD_NUM_AND_ISSUER_ID;
    				break;
    				
    			case 0x00003130:
    				enumCode = SendDataCode.DATA_FROM_ITU_TO_HOST;
    				break;
    				
    			case 0x00003131:
    				enumCode = SendDataCode.DATA_FROM_HOST_TO_ITU;
    				break;
    				
    			case 0x00003132:
    				enumCode = SendDataCode.DATA_PARAMS_FROM_ITU_TO_ECR;
    				break;
    				
    			case 0x00003133:
    				enumCode = SendDataCode.DATA_PARAMS_FROM_ECR_TO_ITU;
    				break;
    				
    			case 0x00003134:
    				enumCode = SendDataCode.HOST_DISCONNECT;
    				break;
    				
    			case 0x00003135:
    				enumCode = SendDataCode.ERROR_CMD_FROM_ECR_TO_ITU;
    				break;
    				
    			case 0x00003136:
    				enumCode = SendDataCode.B2B_FROM_ECR_TO_HOST_VIA_ITU;
    				break;
    				
    			case 0x00003137:
    				enumCode = SendDataCode.B2B_FROM_HOST_TO_ECR;
    				break;
    				
    			case 0x00003138:
    				enumCode = SendDataCode.TOPUP_DATA_FROM_ITU_TO_ECR;
    				break;
    				
    			case 0x00003139:
    				enumCode = SendDataCode.TLD_REQUEST_FROM_ECR_TO_ITU;
    				break;
    				
    			case 0x0000313A:
    				enumCode = SendDataCode.TLD_RESPONSE_FROM_ITU_TO_ECR;
    				break;
    				
    			case 0x0000313B:
    				enumCode = SendDataCode.TLD_TERM_STAT_FROM_ITU_TO_ECR;
    				break;

    			case 0x0000313D:
    			    enumCode = SendDataCode.TERMINAL_READY;
    			    break;

    			case 0x0000313E:
    				enumCode = SendDataCode.JSON_REQUEST_FROM_ECR_TO_ITU;
    				break;

    			case 0x0000313F:
    				enumCode = SendDataCode.JSON_RESPONSE_FROM_ITU_TO_ECR;
    				break;

    			case 0x00003231:
    				enumCode = SendDataCode.JSON_REQUEST_PIN_BYPASS;
    				break;
    				
    			case 0x0000303C:
    				enumCode = SendDataCode.TLD_TAG_DEF_AUTH_HEADER;
    				break;
    				
    			default:
    				enumCode = SendDataCode.UNDEFINED;
    				break;
    		}
    		
    		return enumCode;
    	}
    }
    
    /**
     * One byte for the command that getByteArray places before the payload.
     */
    private final static int HEADER_SIZE = 1;
    /**
     * Number of leading payload bytes that getDataFieldInSendDataBuffer skips.
     */
    private final static int SEND_DATA_FIXED_FIELD_SIZE = 10;
    
    /**
     * Set once by a constructor, either parsed from the payload or passed in.
     */
    private SendDataCode _code;
    
    /**
     * Converts the command's data text to bytes through Conversions and parses the code from them,
     * so the text needs at least two characters or setSendDataCode indexes past the array.
     */
    public DFS13SendDataMessage(GuiCommand cmd)
	{
    	super(Message.Type.DFS_13_FRAME);
		_GuiCmd = cmd;
		_data = Conversions.charArr2ByteArr(_GuiCmd.getData().toCharArray(), _GuiCmd.getData().length());
		_dataLength = _data.length;
		_usrMsgType = Message.UsrMsgType.SEND_DATA;
		this.setSendDataCode();
		_cmd = DFS13Message.Cmd.SEND_DATA;
	}

    /**
     * Copies the first len bytes of b, so b must hold at least len bytes, and len must be at least
     * 2 for the code parse.
     */
    public DFS13SendDataMessage (byte[] b, int len)
    {
    	super(Message.Type.DFS_13_FRAME);
    	_dataLength = len ;
    	_data = new byte[_dataLength];
    	_cmd = DFS13Message.Cmd.SEND_DATA;
    	System.arraycopy(b, 0, _data, 0, _dataLength);
		setSendDataCode();
		_usrMsgType = Message.UsrMsgType.SEND_DATA;
		_GuiCmd = null; 
    }
    
    
    /**
     * Package-private variant that takes the given code as is and never reads it from the payload,
     * so the first two bytes need not match it.
     */
    DFS13SendDataMessage (SendDataCode sendDataCode, byte[] b, int len)
    {
    	super(Message.Type.DFS_13_FRAME);
    	_code = sendDataCode;
    	_dataLength = len;
    	_data = new byte[_dataLength];
    	_cmd = DFS13Message.Cmd.SEND_DATA;
    	_usrMsgType = Message.UsrMsgType.SEND_DATA;
    	System.arraycopy(b, 0, _data, 0, _dataLength);
		_GuiCmd = null; 
    }
    
	/**
	 * First bytes 0x31 and 0x30 combine to 0x3130, which maps to DATA_FROM_ITU_TO_HOST; the & 0xFF
	 * stops bytes above 0x7F from sign-extending into the result.
	 */
	private void setSendDataCode()
    {
    	// The code is held big-endian in the first two data bytes
    	int sendDataCode = ((_data[0] & 0xFF) << 8);
    	sendDataCode += (_data[1] & 0xFF);
    	
    	_code = SendDataCode.getSendDataCodeEnumValue(sendDataCode);
    }
    
    /**
     * Returns the payload after its first 10 bytes, or null when the payload is 10 bytes or
     * shorter; a 25-byte payload yields 15 bytes starting at index 10.
     */
    public byte[] getDataFieldInSendDataBuffer()
    {
    	byte[] tmp;
    	tmp = null;
    	if (_dataLength > SEND_DATA_FIXED_FIELD_SIZE)
    	{
    		tmp = new byte[_dataLength - SEND_DATA_FIXED_FIELD_SIZE];
	    	System.arraycopy(_data, SEND_DATA_FIXED_FIELD_SIZE, tmp, 0, (_dataLength - SEND_DATA_FIXED_FIELD_SIZE));    		
    	}

    	return tmp;
	}

    @Override
	public String getReceivedData()
	{
    	// Decodes every stored payload byte, the two code bytes included.
    	return new String(Conversions.byteArr2CharArr(_data, _dataLength));
	}

    @Override
	public byte[] getByteArray()
	{
    	// The result is one byte longer than the payload: index 0 holds the send-data command and
    	// the payload follows from index 1.
    	byte[] b = new byte[_dataLength + HEADER_SIZE];
    	b[0] = DFS13Message.Cmd.SEND_DATA;
    	System.arraycopy(_data, 0, b, HEADER_SIZE, _dataLength);
		
		return b;
	}

    public SendDataCode getSendDataCode()
    {
    	return _code;
    }
    
    /**
     * Builds an error frame from the 10-byte header with its third byte replaced by the error
     * code, then one byte, then the error text. For HOST_CONNECT_FAILED the text has 17
     * characters, so the frame is 28 bytes with the text at indexes 11 to 27. Any command other
     * than the three handled ones reuses code 0x32 with its own text.
     */
    public static byte[] createErrorCommandFromECRToITUFrame(ControlCommand.EnCommand error)
	{
		int errorCode;
		// Every switch branch replaces this value.
		String errorText = "Sending feilet";
		
		switch (error)
		{
		case HOST_CONNECT_FAILED:
			errorCode = 0x30;
			errorText = "Oppkobling feilet";
			break;
		case HOST_NO_RESPONSE : 
			errorCode = 0x31;
			errorText = "Mottak tidsavbrudd";
			break;
		case HOST_SEND_FAIL:
			errorCode = 0x32;
			errorText = "Sending feilet";
			break;
		default :
			errorCode = 0x32;
			errorText = "Sending feilet 2";
		}
		
		// The text is copied to offset 11, so index 10 is never written and stays zero.
		byte[] frame = new byte[1 + errorText.length() + DFS13SendDataMessage.errorCommandFromECRToITUFrameHeader.length];
		System.arraycopy(DFS13SendDataMessage.errorCommandFromECRToITUFrameHeader, 0, frame, 0, DFS13SendDataMessage.errorCommandFromECRToITUFrameHeader.length);
		// The third header byte carries the error code
		frame[2] = (byte)errorCode;
		// Text length is taken from errorText.length(), so each character must map to exactly one byte.
		char[] textChars = new String(errorText.getBytes(), Charset.forName("ISO-8859-1")).toCharArray();
		System.arraycopy(Conversions.charArr2ByteArr(textChars, errorText.length()), 0, frame, (1 + DFS13SendDataMessage.errorCommandFromECRToITUFrameHeader.length), errorText.length());
		
		return frame;
	}
	
    /**
     * Skips the first two bytes of hostData and prepends the 10-byte header. len must be at least 2.
     * For example, len 50 gives 48 data bytes and a 58-byte result.
     */
    public static byte[] createFromHostToITUSendDataFrame(byte[] hostData, int len)
    {
		// A len below 2 makes hdLen negative, and System.arraycopy then throws.
		int hdLen = len - 2;
		byte[] frame = new byte[hdLen + DFS13SendDataMessage.hostToITUFrameHeader.length];
		System.arraycopy(DFS13SendDataMessage.hostToITUFrameHeader, 0, frame, 0, DFS13SendDataMessage.hostToITUFrameHeader.length);
		System.arraycopy(hostData, 2, frame, DFS13SendDataMessage.hostToITUFrameHeader.length, hdLen);
    	return frame;
    }

    /**
     * Same layout written into the caller's frame, which must hold at least len + 8 bytes.
     */
    public static void createFromHostToITUSendDataFrame(byte[] hostData, int len, byte[] frame, int eLen)
    {
		// Only the first len + 8 bytes of frame are written; anything after them keeps its
		// previous contents.
		int hdLen = len - 2;
		System.arraycopy(DFS13SendDataMessage.hostToITUFrameHeader, 0, frame, 0, DFS13SendDataMessage.hostToITUFrameHeader.length);
		System.arraycopy(hostData, 2, frame, DFS13SendDataMessage.hostToITUFrameHeader.length, hdLen);
    }
    
    /**
     * Returns null for any code other than DATA_FROM_ITU_TO_HOST. Otherwise it sets the host
     * timeout, then returns the data from index 15 onward behind a two-byte big-endian length.
     */
    public byte[] createDataFromITUToHostSendBuffer()
    {
    	byte[] hostFrame = null;
    	if (this.getSendDataCode() != SendDataCode.DATA_FROM_ITU_TO_HOST)
    	{
    		return null;
    	}
    	
    	try
    	{
    	    byte[] timeoutDigits = Arrays.copyOfRange(this.getData(), 9, 12); // bytes 9-11 hold the host timeout in seconds
    		// The three bytes are parsed as decimal text and multiplied by 1000, so "045" sets
    		// 45000 ms.
    		HostSM.setTimeoutInMilliSeconds(Integer.valueOf(new String(timeoutDigits, Charset.forName("UTF-8"))) * 1000);
    	}
    	catch (Exception e)
    	{
    		// Any failure, such as non-digit bytes or data too short for the range, falls back to
    		// 60 seconds.
    		HostSM.setTimeoutInMilliSeconds(60 * 1000);
    	}
    	
    	
    	
		// Data of 113 bytes gives hLen 100 and bLen 98, so the prefix is 0x00 0x62 and bytes 15 to
		// 112 follow. Bytes before index 15 are not copied, and data shorter than 15 bytes makes
		// the allocation or the indexing fail.
		int hLen = getData().length - 13;
		int bLen = hLen - 2;
		hostFrame = new byte[hLen];
		// Only the low 16 bits of bLen fit in the prefix.
		hostFrame[0] = (byte)(bLen >> 8);
		hostFrame[1] = (byte)(bLen & 0xFF);
		System.arraycopy(this.getData(), 15, hostFrame, 2, bLen);
		
		return hostFrame;
    }
}
