/*
 * Checks client arguments and configuration properties, either as boolean tests of one value or as
 * int results holding a MethodReject code. In each int-returning method the first failing check
 * decides the code, and MethodReject.NOT_SET (-1) means the input was accepted. validateForOpen
 * reads each property from the BaxiCtrl given to the constructor and passes it through the
 * single-value checks in a fixed order. Some failures are also written out through
 * BaxiDebug.Print.
 */
package eu.quamera.baxi.client;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;
import eu.quamera.baxi.util.TerminalIOTypes;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Locale;

public class InputValidator {

	/**
	 * Holds the source of every property value that validateForOpen reads; no other method here
	 * uses it.
	 */
	private BaxiCtrl _baxiCtrl;

	/**
	 * The constructor is package-private, so only code in eu.quamera.baxi.client can create a
	 * validator.
	 */
	InputValidator(BaxiCtrl baxiCtrl)
	{
		_baxiCtrl=baxiCtrl;
	}

	/**
	 * Accepts only the ASCII letters a-z and A-Z and the digits 0-9, checked by code range, so
	 * accented letters and spaces fail. An empty string has no character to fail and returns true,
	 * so validateForTransferAmount calls this only after checking that the value is non-empty.
	 */
	public boolean isAlphaNumeric(String str)
	{
		if(str==null)
			return false;
		char chars[]=str.toCharArray();
		for(char c:chars)
		{
			if (!(((c >= 97) && (c <= 122)) ||
					((c >=65) && (c <= 90)) ||
					((c >=48) && (c <= 57))))
				return false;
		}
		return true;
	}

	public boolean validateBaudRate(int baudRate)
    {
        // Only these six exact rates pass; for example, 4800 or 14400 returns false.
        return (baudRate==1200 || baudRate==9600 || baudRate==19200 || baudRate==38400 || baudRate==57600 || baudRate==115200 );
    }

	/**
	 * Flags are stored as int, so only 0 and 1 pass; a value such as 2 or -1 is logged and then
	 * rejected.
	 */
	public boolean validateBoolean(int x)
    {
		if(x==0 || x==1)
            return true;

		BaxiDebug.Print("Boolean out of range:"+Integer.toString(x));
		return false;
    }

	public boolean validateCommunicationDriver(String s)
    {
		// A null value is rejected before toLowerCase, which would otherwise throw.
		if(s==null)
			return false;
        // Comparison ignores case, so "IP" and "Usb" are accepted as well, in any locale.
        s = s.toLowerCase(Locale.ROOT);
        return (s.equals(TerminalIOTypes.BLUETOOTH) || s.equals(TerminalIOTypes.TCPIP) || s.equals(TerminalIOTypes.USB));
    }

	public boolean validateComPort(int x)
    {
        return (x >= 0 && x <= 99);
    }

	public boolean validateDisplayWidth(int x)
    {
        return (x >= 10 && x <= 99);
    }

	/**
	 * Returns ARG_INVALID_ADMIN_CODE for a code outside 12336..12800 inclusive. For a code in
	 * range it returns ARG_INVALID_OPERID if operId fails checkOperID, and NOT_SET otherwise.
	 */
	public int validateForAdmin(int adminCode, String operId)
    {
        int result = MethodReject.NOT_SET;
        if (adminCode >= 12336 && adminCode <= 12800)
            result = MethodReject.NOT_SET;
        else
            result = MethodReject.ARG_INVALID_ADMIN_CODE;

        if (result == MethodReject.NOT_SET)
        {
            if (!checkOperID(operId))
                result = MethodReject.ARG_INVALID_OPERID;
        }
        return result;

    }

	public int validateForBibAdmin(int adminCode, String data)
    {
        int result = MethodReject.NOT_SET;
        // The lower bound is the char '0', which is 48, and the upper bound is 9*16^3 = 36864. So
        // 47 and 36865 are rejected, while 48 and 36864 pass.
        if (adminCode >= '0' && adminCode <= 9*(int)Math.pow(16, 3))
            result = MethodReject.NOT_SET;
        else
            result = MethodReject.ARG_INVALID_ADMIN_CODE;

        if(result == MethodReject.NOT_SET)
        {
            // data must be 6 characters, each a digit or a space
        	if(data.length()==6)
        	{
        		// Spaces may stand anywhere, so "12 34 " and six spaces both pass, while "12a456"
        		// sets ARG_INVALID_OPERID. Later characters are still scanned, but they can only
        		// set the same code again.
        		for(int i=0;i<6;i++)
        		{
        			if(data.charAt(i)!=' ')
        				if(data.charAt(i)<'0' || data.charAt(i)>'9') 
        					result= MethodReject.ARG_INVALID_OPERID;
        		}
        	}
        	else
        		result = MethodReject.ARG_INVALID_OPERID;
        		
        }
        return result;

    }

	public int validateForBibTransaction(BiBTransactionArgs args)
    {
        int result = MethodReject.NOT_SET;

        // The data starts with its type character and the operator id; without them it is
        // rejected as the operator id, as validateForBibAdmin rejects bad data.
        if (args.getTransactionData() == null || args.getTransactionData().isEmpty())
            result = MethodReject.ARG_INVALID_OPERID;

        // Any non-empty transaction data returns NOT_SET.
        return result;
    }

	public boolean validateHostIpAddress(String s)
    {
		if(s==null)
			return false;

		boolean validIp = false;
		// InetAddress.getByName accepts both literal addresses and host names. A name is resolved
		// through the system resolver, so this check can block. An unresolvable host throws, and
		// the exception is logged and turns into false.
		try {
		   InetAddress.getByName(s);
		   validIp = true;
		} catch (Exception e) {
		   BaxiDebug.Print("Caught Exception: " + e.getMessage());
		}
                
                return validIp;
                
    }

	public boolean validateHostIpPort(int x) 
    {
        // Accepts 1024 to 65535, so ports 0 to 1023 fail here, unlike validateSocketListenerPort,
        // which accepts ports from 1 upward.
        return (x > 1023 && x <=  65535);
    }

	public boolean validateIngenicoTerminalIds(String s)
    {  // any non-null value is accepted, no length check
        if(s==null)
        	return false;
        return true;
    }

	public boolean validateLinkControlTimeout(int x)
    {
        // Zero passes on its own; any other value must lie in 7..55, so 1 to 6 and 56 upward fail.
        return (x == 0 || (x >= 7 && x <=  55));
    }

	public boolean validateLogAutoDeleteDays(int x)
    { // 0 or higher considered valid
        return (x > -1);
    }

	public boolean validateLogFilePrefix(String s)
    {
		if(s==null)
		{
            BaxiDebug.Print("LogFilePrefix is null");
			return false;
		}
		// A 20-character prefix passes; a 21-character prefix fails and its length is logged.
		if(s.length()>20)
		{
            BaxiDebug.Print("LogFilePrefix too long:"+Integer.toString(s.length()));
			return false;
		}
        return true;
    }

    //must be printable, contain 4 ';' and start with a 3-letter vendor name
	public boolean validateVendorInfoExtended(String vie)
    {
		if(vie==null)
			return false;
		
		boolean valid=true;
		int length=vie.length();
		byte[] vendorInfo=null;


		// The string is encoded with the platform default charset, and those bytes are decoded as
		// ISO-8859-1, which maps each byte to one char. Conversions.charArr2ByteArr then produces
		// the bytes checked below, using vie.length() as the count.
		vendorInfo = Conversions.charArr2ByteArr(new String(vie.getBytes(),Charset.forName("ISO-8859-1")).toCharArray(), vie.length());
		for (byte b:vendorInfo)
		{
			// Masking with 0xff reads the signed byte as 0..255, so bytes above 127 are not taken
			// as negative values below 32; only 32 through 126 pass.
			int i = b & 0xff;
			valid = (i >= 32 && i < 127);
			if(!valid)
			{
				BaxiDebug.Print("VendorInfoExtended : non printable character");
				break;
			}
		}

 		if (valid) {
 			// Counts semicolons as the drop in length after removing them all. For example,
 			// "ABC;1;2;3;4" has length 11, and 7 without its semicolons, a difference of 4.
 			valid = (vie.length() - vie.replaceAll(";", "").length() == 4);
			if(!valid)
				BaxiDebug.Print("VendorInfoExtended : not 4 delimiters.");
		}
		if (valid) {
			// The length must be 7 to 32 inclusive, and 7 is just enough for three letters plus
			// four delimiters. This check runs after the delimiter count, so a 40-character string
			// with three semicolons is reported as a delimiter error.
			valid = !(length < 7 || length > 32);
			if(!valid)
				BaxiDebug.Print("VendorInfoExtended : invalid length");
		}
		
		if(valid)
		{
			// The length check just above guarantees vie has at least 7 chars before positions 0
			// to 3 are read. For example, "AB1;x;y;z;w" fails here because its third character is
			// a digit.
			if(isAlpha(vendorInfo[0]) && isAlpha(vendorInfo[1]) && isAlpha(vendorInfo[2]) && vendorInfo[3]==';')
				valid=true;
			else
			{ 
				valid=false;
				BaxiDebug.Print("VendorInfoExtended : invalid Vendor Name");
			}
		}
		
		return valid;
    }

 	/**
 	 * Uses the same ASCII letter ranges as isAlphaNumeric, with the byte read unsigned; digits
 	 * fail.
 	 */
 	public boolean isAlpha(byte b)
    {
        int i = b & 0xff;
        return ((i >= 65 && i <= 90) || (i >= 97 && i <= 122));
    }

  
  
	//validation of the properties before open
	public int  validateForOpen()
    {
    	// The else-if chain stops at the first failure. With both a bad log prefix and a bad baud
    	// rate, only PROPERTY_LOG_FILE_PREFIX is returned.
    	int result= MethodReject.NOT_SET;
    	

        // The com port check comes before the device string check, so the device string is
        // required only when the port is valid and equal to 0. If it is then null or empty, the
        // result is PROPERTY_DEVICE_STRING.
        if (!validateLogFilePrefix(_baxiCtrl.getLogFilePrefix()))
        	result=MethodReject.PROPERTY_LOG_FILE_PREFIX;
        else if(!validateHostIpAddress(_baxiCtrl.getHostIpAddress()))
        	result=MethodReject.PROPERTY_HOST_IP_ADDRESS;
        else if(!validateVendorInfoExtended(_baxiCtrl.getVendorInfoExtended()))
        	result=MethodReject.PROPERTY_VENDOR_INFO_EXTENDED;
        else if(!validateTraceLevel(_baxiCtrl.getTraceLevel()))
        	result=MethodReject.PROPERTY_TRACE_LEVEL;
        else if(!validateBaudRate(_baxiCtrl.getBaudRate()))
        	result=MethodReject.PROPERTY_BAUD_RATE;
        else if(!validateComPort(_baxiCtrl.getComPort()))
        	result=MethodReject.PROPERTY_COM_PORT;
        else if(_baxiCtrl.getComPort() == 0 && (_baxiCtrl.getDeviceString() == null || _baxiCtrl.getDeviceString().length() == 0))
        	result=MethodReject.PROPERTY_DEVICE_STRING;
        else if(!validateHostIpPort(_baxiCtrl.getHostPort()))
        	result=MethodReject.PROPERTY_HOST_PORT;
        else if(!validateBoolean(_baxiCtrl.getIndicateEotTransaction()))
        	result=MethodReject.PROPERTY_INDICATE_EOT_TRANSACTION;
        else if(!validateBoolean(_baxiCtrl.getCutterSupport()))
        	result=MethodReject.PROPERTY_CUTTER_SUPPORT;
        else if(!validatePrinterWidth(_baxiCtrl.getPrinterWidth()))
        	result=MethodReject.PROPERTY_PRINTER_WIDTH;
        else if(!validateDisplayWidth(_baxiCtrl.getDisplayWidth()))
        	result=MethodReject.PROPERTY_DISPLAY_WIDTH;
        else if(!validateBoolean(_baxiCtrl.getPowerCycleCheck()))
        	result=MethodReject.PROPERTY_POWER_CYCLE_CHECK;
        else if(!validateBoolean(_baxiCtrl.getTidSupervision()))
        	result=MethodReject.PROPERTY_TID_SUPERVISION;
        else if(!validateBoolean(_baxiCtrl.getAutoGetCustomerInfo()))
        	result=MethodReject.PROPERTY_AUTO_GET_CUSTOMER_INFO;
        
        else if(!validateBoolean(_baxiCtrl.getTerminalReady()))
        	result=MethodReject.PROPERTY_TERMINAL_READY;
        else if(!validateBoolean(_baxiCtrl.getUseDisplayTextID()))
        	result=MethodReject.PROPERTY_DISPLAY_ID;
        else if(!validateBoolean(_baxiCtrl.getUseExtendedLocalMode()))
        	result=MethodReject.PROPERTY_EXTENDED_LOCALMODE;
        
        else if(!validateBoolean(_baxiCtrl.getUseSplitDisplayText()))
        	result=MethodReject.PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT;
        else if(!validateBoolean(_baxiCtrl.getAlwaysUseTotalAmountInExtendedLM()))
        	result=MethodReject.PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM;
        else if(!validateLogAutoDeleteDays(_baxiCtrl.getLogAutoDeleteDays()))
        	result=MethodReject.PROPERTY_LOG_AUTO_DELETE_DAYS;
        else if(!validateSocketListenerPort(_baxiCtrl.getSocketListenerPort()))
        	result=MethodReject.PROPERTY_SOCKET_LISTENER_PORT;
        else if(!validateCommunicationDriver(_baxiCtrl.getSerialDriver()))
        	result=MethodReject.PROPERTY_COMMUNICATION_DRIVER;
        else if(!validateBoolean(_baxiCtrl.getPreventLoyaltyFromPurchase()))
        	result=MethodReject.PROPERTY_PREVENT_LOYALTY_FROM_PURCHASE;
        else if(!validateBoolean(_baxiCtrl.getPinByPass()))
        	result=MethodReject.PROPERTY_PIN_BY_PASS;
        else if(!validateLinkControlTimeout(_baxiCtrl.getLinkControlTimeout()))
        	result=MethodReject.PROPERTY_LINK_CONTROL_TIMEOUT;

        return result;
    }
  
	public boolean validatePrinterWidth(int x)
    {
        // Accepts zero or 18 to 99; widths 1 to 17 fail.
        return (x == 0  || (x >= 18 && x <= 99));
    }

	public int validateForTransferAmount(GuiCommand command)
    {
        int result = MethodReject.NOT_SET;
        // Each of the three type values must lie in 0..255; for example, a type2 of 256 gives
        // ARG_TRANSFER_AMOUNT_INVALID_TYPE.
        if (!(command.getType1() >= 0 && command.getType1() <= 255 && command.getType2() >= 0 && command.getType2() <=  255 && command.getType3() >= 0 && command.getType3() <=  255))
            result = MethodReject.ARG_TRANSFER_AMOUNT_INVALID_TYPE;

        // From here on, each check runs only while no code is set. Null data or null article
        // details skip their length checks.
        if (result == MethodReject.NOT_SET && command.getData() != null && command.getData().length() > 40)
			result = MethodReject.ARG_TRANSFER_AMOUNT_DATA_TOO_LONG;

        if (result == MethodReject.NOT_SET && command.getArticleDetails() != null && command.getArticleDetails().length() > 512)
			result = MethodReject.ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG;

        // A null operator id fails, because checkOperID returns false for null.
        if (result == MethodReject.NOT_SET && !checkOperID(command.getOperID()))
			result = MethodReject.ARG_INVALID_OPERID;

        // A null or empty payment condition code is skipped. Otherwise up to 3 letters or digits
        // pass: "A1" passes, while "A-1" gives the not-alphanumeric code.
        if (result == MethodReject.NOT_SET && command.getPaymentConditionCode() != null && command.getPaymentConditionCode().length() != 0)
        {
            if (command.getPaymentConditionCode().length() > 3)
				result = MethodReject.ARG_TRANSFER_AMOUNT_PCC_TOO_LONG;
            else if (!isAlphaNumeric(command.getPaymentConditionCode()))
				result = MethodReject.ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC;
        }

        // When present, the auth code may hold up to 15 letters or digits. Length is tested before
        // content, so a 16-character code containing symbols reports TOO_LONG.
        if (result == MethodReject.NOT_SET && command.getAuthCode()!=null && command.getAuthCode().length() != 0)
        {
            if (command.getAuthCode().length() > 15)
				result = MethodReject.ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG;
            else if (!isAlphaNumeric(command.getAuthCode()))
				result = MethodReject.ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC;
        }
        
        // Optional data of up to 1024 characters passes; 1025 characters give the too-long code.
        if (result == MethodReject.NOT_SET && command.getOptionalData()!=null && command.getOptionalData().length() != 0
        		&& command.getOptionalData().length() > 1024)
            result = MethodReject.ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG;

        return result;
    }

	public int validateForTransferCardData(int trackType, String data)
    {
		int result=MethodReject.NOT_SET;

        // Track data must be 1 to 100 characters long, and both an empty and an over-long value
        // give ARG_INVALID_TRACK_LENGTH; trackType does not affect the result.
        if (data.length() > 100)
        	result= MethodReject.ARG_INVALID_TRACK_LENGTH;
        else if (data.length() == 0)
        	result= MethodReject.ARG_INVALID_TRACK_LENGTH;
        
        return result;
    }

	public boolean validateSocketListenerPort(int x)
    {
        // Accepts any port from 1 to 65535, including those below 1024.
        return (x > 0 && x <=  65535);
    }
    
    public boolean checkOperID(String opId)
    {
        // Requires exactly four characters, each '0' to '9': "0042" passes, while "42", "12a4" and
        // null fail.
        if (opId!=null && opId.length() == 4)
        {
            char chars[]=opId.toCharArray();
            for (char c:chars)
            {
                if (c > '9' || c < '0')
                    return false;
            }
            return true;
        }
        return false;
    }

	public boolean validateTraceLevel(int lvl)
    {
        return (lvl <=  5 && lvl >=  0);
    }
}
