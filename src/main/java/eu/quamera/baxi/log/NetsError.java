/*
 * Holds the numeric error codes with their display names and writes fatal messages to a separate
 * daily "Fatal" log. A single lazily created instance is configured in two steps: initializePart1
 * sets the directory, initializePart2 the trace level and file prefix; until then the defaults
 * "logfiles", "baxilog" and LOG_ALWAYS apply. fatal goes through writeToLog, which reuses
 * FileAccess's static helpers for the directory, file name and timestamped line, and both steps
 * read the calling class from the stack trace.
 */
package eu.quamera.baxi.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class NetsError {
	
	// Surrogate error codes
	public static final int ERR_NOT_SET = -1;		// Error not initialized
	public static final int ERR_SEND_LOW_LEVEL_FAIL = 2011;

	public static final int ERR_UNKNOWN 			= 7001; // Not specified
	public static final int ERR_BUSY 				= 6003; // Terminal is busy
	public static final int ERR_BAXI_LOCKED 		= 6006; // Method rejected by another BAXI instance.
	public static final int ERR_OPEN_REJECTED 		= 7005; // Terminal responded with NAK to open command
	public static final int ERR_OBSOLETE_TERMINAL_VERSION 		= 7007; // Terminal does not match SW/FF used
	public static final int ERR_HOST_CONTACT 		= 7008; // Host connection was reported back from the terminal
	public static final int ERR_NO_RESPONSE_FROM_TERMINAL 		= 7009; // Terminal is hanging
	public static final int ERR_LOG_DIR_CREATE 		= 7010; // Could not create directory for logging
	public static final int ERR_OPEN_TERMINAL_IO_FAIL = 7011;
	public static final int ERR_UNEXPECTED_TERMINAL_FRAME = 7012;
	public static final int ERR_CLOSE_REJECTED 		= 7013;
	public static final int ERR_NO_RESPONSE_FROM_CONTROLLER = 7014;
	public static final int ERR_UNKNOWN_TERMINAL_FRAME 		= 7015;
	public static final int ERR_TERMINAL_REBOOT_DETECTED	= 7016; // Terminal rebooted during linkcontrol
	
	public static final int USB_GENERAL_ERROR = 8001;
	public static final int USB_DEVICE_NOT_FOUND = 8002;
	public static final int USB_SCAN_FAILED = 8003;
	public static final int USB_READ_FAILED = 8004;
	public static final int USB_WRITE_FAILED = 8005;
	public static final int USB_CONNECTION_FAILED = 8006;
	
	public static final int SOCKET_GENERAL_ERROR = 2111;
	public static final int SOCKET_TIMEOUT = 2112;
	public static final int SOCKET_SOCKET_ERROR = 2113;
	public static final int SOCKET_MESSAGE_LENGTH_ERROR = 2114;
	public static final int SOCKET_SENDING_OF_MESSAGE_FAILED = 2115;
	public static final int SOCKET_CONNECTION_ERROR = 2116;
	
	public static final int MSGROUTER_GENERAL_ERROR = 2101;
	public static final int MSGROUTER_TIMEOUT = 2102;
	public static final int MSGROUTER_SOCKET_ERROR = 2103;
	public static final int MSGROUTER_MESSAGE_LENGTH_ERROR = 2104;
	public static final int MSGROUTER_SENDING_OF_MESSAGE_FAILED = 2105;
	public static final int MSGROUTER_CONNECTION_ERROR = 2106;
	
	private enTraceLevel _tracelevel = enTraceLevel.LOG_ALWAYS;
	private String _logpath = "logfiles";
	private String _logprefix = "baxilog";
	private String _logname = "Fatal";
	
	/**
	 * Holder class: INSTANCE is built on the first getInstance call, with class initialization
	 * making that safe across threads.
	 */
	private static class NetsErrorHolder {
		public static final NetsError INSTANCE = new NetsError();
	}
	
	public static NetsError getInstance(){
		return NetsErrorHolder.INSTANCE;
	}
	
	private NetsError(){
		// empty so far
	}

	
	public void initializePart1(String alogpath){
		_logpath = alogpath;
	}
	
	public void initializePart2(int atracelevel, String alogprefix){
		_tracelevel = enTraceLevel.setFromIntValue(atracelevel);
		// The prefix is joined with "Fatal", so prefix "baxilog" gives files named
		// "baxilogFatal_YYYY_MM_DD.log".
		_logprefix = alogprefix;
	}
	
	/**
	 * Returns the constant's name for known codes, except that ERR_BUSY gives "TERMINAL_BUSY" and
	 * SOCKET_CONNECTION_ERROR gives "SOCKET_CONNECT_FAILED".
	 */
	public static String getErrorString(int aErrorCode){
		String errStr = "";
		
		switch (aErrorCode) {
			case ERR_SEND_LOW_LEVEL_FAIL: errStr = "ERR_SEND_LOW_LEVEL_FAIL"; break;

			case ERR_BUSY: errStr = "TERMINAL_BUSY"; break;
			case ERR_BAXI_LOCKED: errStr = "ERR_BAXI_LOCKED"; break;
			case ERR_OPEN_REJECTED: errStr = "ERR_OPEN_REJECTED"; break;
			case ERR_HOST_CONTACT: errStr = "ERR_HOST_CONTACT"; break;
			case ERR_NO_RESPONSE_FROM_TERMINAL: errStr = "ERR_NO_RESPONSE_FROM_TERMINAL"; break;
			case ERR_LOG_DIR_CREATE: errStr = "ERR_LOG_DIR_CREATE"; break;
			case ERR_OPEN_TERMINAL_IO_FAIL: errStr = "ERR_OPEN_TERMINAL_IO_FAIL"; break;
			case ERR_UNEXPECTED_TERMINAL_FRAME: errStr = "ERR_UNEXPECTED_TERMINAL_FRAME"; break;
			case ERR_CLOSE_REJECTED: errStr = "ERR_CLOSE_REJECTED"; break;
			case ERR_NO_RESPONSE_FROM_CONTROLLER: errStr = "ERR_NO_RESPONSE_FROM_CONTROLLER"; break;
			case ERR_UNKNOWN_TERMINAL_FRAME: errStr = "ERR_UNKNOWN_TERMINAL_FRAME"; break;
			case ERR_TERMINAL_REBOOT_DETECTED: errStr = "ERR_TERMINAL_REBOOT_DETECTED"; break;
			case ERR_OBSOLETE_TERMINAL_VERSION: errStr = "ERR_OBSOLETE_TERMINAL_VERSION"; break;

			case USB_GENERAL_ERROR: errStr = "USB_GENERAL_ERROR"; break;
			case USB_DEVICE_NOT_FOUND: errStr = "USB_DEVICE_NOT_FOUND"; break;
			case USB_SCAN_FAILED: errStr = "USB_SCAN_FAILED"; break;
			case USB_READ_FAILED: errStr = "USB_READ_FAILED"; break;
			case USB_WRITE_FAILED: errStr = "USB_WRITE_FAILED"; break;
			case USB_CONNECTION_FAILED: errStr = "USB_CONNECTION_FAILED"; break;

			case SOCKET_GENERAL_ERROR: errStr = "SOCKET_GENERAL_ERROR"; break;
			case SOCKET_TIMEOUT: errStr = "SOCKET_TIMEOUT"; break;
			case SOCKET_SOCKET_ERROR: errStr = "SOCKET_SOCKET_ERROR"; break;
			case SOCKET_MESSAGE_LENGTH_ERROR: errStr = "SOCKET_MESSAGE_LENGTH_ERROR"; break;
			case SOCKET_SENDING_OF_MESSAGE_FAILED: errStr = "SOCKET_SENDING_OF_MESSAGE_FAILED"; break;
			case SOCKET_CONNECTION_ERROR: errStr = "SOCKET_CONNECT_FAILED"; break;
				
			// Reached by ERR_UNKNOWN, ERR_NOT_SET, every MSGROUTER code and any unlisted value;
			// e.g. 2101 gives "ERR Unknown err code:2101".
			default: { //ERR_UNKNOWN etc
				errStr = "ERR Unknown err code:" + Integer.toString(aErrorCode); 
			}
		}
		return errStr;
	}

	public void fatal(String alogline, Exception aEx)
	{
		// The exception message goes only to debug output, not to the file; aEx must not be null.
		BaxiDebug.Print("Exception:" + aEx.getMessage());
		fatal(alogline);
	}

	public void fatal(String alogline)
	{
		// Frame 1 is the caller of this method, so a call through fatal(String, Exception) names
		// NetsError itself.
		StackTraceElement[] stackTrace = new Throwable().getStackTrace();		
		writeToLog(stackTrace[1].getClassName() + " : ERROR: " + alogline);
	}

	private void writeToLog(String aLogLine) {
		BaxiDebug.Print(aLogLine);
		// Any level above LOG_NEVER writes; there is no per-message level, so every fatal line is
		// kept at any enabled level.
		if (_tracelevel.getValue() > enTraceLevel.LOG_NEVER.getValue())
		{
			// When the directory cannot be created the line is dropped after the debug echo.
			if (FileAccess.createLogDir(_logpath)) {
				String log = _logpath + File.separator + FileAccess.getBaxiLogFileName(_logprefix + _logname);
				// Frame 2 is the caller of fatal(String), the same frame fatal read as 1, so a
				// direct call from class X yields "X : X : ERROR: text".
				String className = new Throwable().getStackTrace()[2].getClassName();

				try (BufferedWriter out = new BufferedWriter(new FileWriter(log, true))) //true: append
				{
					out.write(FileAccess.getLogFileLine(className + " : " + aLogLine));
				}
				catch (IOException ioe)
				{
					// A failed write is reported only through BaxiDebug with its stack trace.
					BaxiDebug.Print("Cannot write to Fatal log: " + NetsError.class.getName()  + System.getProperty("line.separator") + android.util.Log.getStackTraceString(ioe));
				}
			}
		}
	}
}
