/*
 * Appends timestamped lines to a dated log file in the app's external files directory when their
 * trace level passes the configured one, and prunes old .log files there at most once per calendar
 * day. initialize must succeed before writeToLog touches the file, and reset turns file writing
 * off again. NetsError also uses the static helpers for line format, file name and directory
 * creation. getHeader only builds a settings dump from BaxiCtrl as text and writes nothing.
 */
package eu.quamera.baxi.log;

import android.content.Context;
import android.os.Environment;

import eu.quamera.baxi.client.BaxiCtrl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileAccess {

	/**
	 * Gate for writeToLog: set by initialize, cleared only by reset.
	 */
	private boolean _bInitialized;
	private enTraceLevel _traceLevel;
	private String _logFilePrefix;
	private final String _directoryDelimiter = "/";
	/**
	 * Serialises file appends and cleanup bookkeeping from threads sharing this instance.
	 */
	private final Object _lockThis = new Object();
	/**
	 * Age limit in days for cleanup; zero or less disables deleting old logs.
	 */
	private int logDaysBackAllowed;
	private Calendar lastCleanup = null;
	private Context applicationContext;
	private BaxiCtrl baxiCtrl;

	public FileAccess(Context applicationContext, int logDaysBackAllowed, BaxiCtrl baxiCtrl) {
		this.logDaysBackAllowed = logDaysBackAllowed;
		this.applicationContext = applicationContext;
		this.baxiCtrl = baxiCtrl;

		_bInitialized = false;
		_traceLevel = enTraceLevel.LOG_NEVER;
		_logFilePrefix = "";
        
    }

	/**
	 * Pads the Timestamp text to three fractional digits before adding the separator and newline;
	 * e.g. a stamp with fraction ".5" (21 characters) gets "00" and ends ".500", while one ending
	 * ".123" is left as is.
	 */
	public static String getLogFileLine(String aLogLine){
		String line = new Timestamp(new Date().getTime()).toString();

		if 		(line.length() == 19) line = line + ".000"; 
		else if (line.length() == 20) line = line + "000"; 
		else if (line.length() == 21) line = line + "00";
		else if (line.length() == 22) line = line + "0"; 
		line = line + "  :  " + aLogLine + "\n";	// add logLine

		return line;
	}

	/**
	 * Builds "_YYYY_MM_DD.log" from the local date, with the month made 1-based and both fields
	 * zero-padded in ASCII digits via Locale.UK; a MONTH value of 2 and day 7 give a name ending
	 * "_03_07.log", so each day gets its own file.
	 */
	private static String prepareBaxiLogFileName(){    	
		final Calendar c = Calendar.getInstance();
		String month = String.format(Locale.UK, "%02d", c.get(Calendar.MONTH)+1); // month+1 is because month is 0 based and 0 = January ...
		String day =  String.format(Locale.UK, "%02d", c.get(Calendar.DAY_OF_MONTH));

		return "_" +
				Integer.toString(c.get(Calendar.YEAR)) + "_" +
				month + "_" +
				day + ".log";
	}

	public static String getBaxiLogFileName(String aLogFilePrefix){
		return aLogFilePrefix + prepareBaxiLogFileName();
	}

	public String getBaxiLogFileName() {
		return getBaxiLogFileName(_logFilePrefix);
	}

	/**
	 * One timestamped line per setting under section banners; values come from BaxiCtrl getters
	 * except the log path, which needs a non-null external files directory.
	 */
	public String getHeader(){

		String line = getLogFileLine(baxiCtrl.getVersion());
		line = line + getLogFileLine("BAXI------------------------------------------------");
		line = line + getLogFileLine("LogFilePath            = " + getLogFilePath());
		line = line + getLogFileLine("LogFilePrefix          = " + baxiCtrl.getLogFilePrefix());
		line = line + getLogFileLine("LogAutoDeleteDays      = " + baxiCtrl.getLogAutoDeleteDays());
		line = line + getLogFileLine("TraceLevel             = " + baxiCtrl.getTraceLevel());
		line = line + getLogFileLine("DeviceString           = " + baxiCtrl.getDeviceString());

		line = line + getLogFileLine("TERMINAL--------------------------------------------");
		line = line + getLogFileLine("BaudRate               = " + baxiCtrl.getBaudRate());
		line = line + getLogFileLine("ComPort                = " + baxiCtrl.getComPort());
		line = line + getLogFileLine("PowerCycleCheck        = " + baxiCtrl.getPowerCycleCheck());
		line = line + getLogFileLine("TidSupervision         = " + baxiCtrl.getTidSupervision());

		line = line + getLogFileLine("HOST------------------------------------------------");
		line = line + getLogFileLine("HostPort               = " + baxiCtrl.getHostPort());
		line = line + getLogFileLine("HostIpAddress          = " + baxiCtrl.getHostIpAddress());

		line = line + getLogFileLine("DEVICEATTRIBUTES------------------------------------");
		line = line + getLogFileLine("VendorInfoExtended     = " + baxiCtrl.getVendorInfoExtended());
		line = line + getLogFileLine("CutterSupport          = " + baxiCtrl.getCutterSupport());
		line = line + getLogFileLine("PrinterWidth           = " + baxiCtrl.getPrinterWidth());
		line = line + getLogFileLine("DisplayWidth           = " + baxiCtrl.getDisplayWidth());
		line = line + getLogFileLine("IndicateEotTrans       = " + baxiCtrl.getIndicateEotTransaction());
		line = line + getLogFileLine("AutoGetCustomerInfo    = " + baxiCtrl.getAutoGetCustomerInfo());
		line = line + getLogFileLine("TerminalReady          = " + baxiCtrl.getTerminalReady());
		line = line + getLogFileLine("UseDisplayTextID       = " + baxiCtrl.getUseDisplayTextID());
		line = line + getLogFileLine("UseExtendedLocalMode   = " + baxiCtrl.getUseExtendedLocalMode());
		line = line + getLogFileLine("UseSplitDisplayText    = " + baxiCtrl.getUseSplitDisplayText());
		line = line + getLogFileLine("PreventLoyaltyFromPurchase\t\t= " + baxiCtrl.getPreventLoyaltyFromPurchase());
		line = line + getLogFileLine("PinByPass              = " + baxiCtrl.getPinByPass());
		line = line + getLogFileLine("CardInfoAll            = " + baxiCtrl.getCardInfoAllAsInt());
		line = line + getLogFileLine("AlwaysUseTotalAmountInExtendedLM = " + baxiCtrl.getAlwaysUseTotalAmountInExtendedLM());
		line = line + getLogFileLine("MPosReceipt            = " + baxiCtrl.getMPosReceipt());

		line = line + getLogFileLine("TCPIPSERVER-----------------------------------------");
		line = line + getLogFileLine("SocketListenerPort     = " + baxiCtrl.getSocketListenerPort());
		line = line + getLogFileLine("LinkControlTimeout     = " + baxiCtrl.getLinkControlTimeout());

		line = line + getLogFileLine("OTHER-----------------------------------------");
		line = line + getLogFileLine("CardInfoAll          = " + baxiCtrl.getCardInfoAll());
		line = line + getLogFileLine("MethodRejectCode     = " + baxiCtrl.getMethodRejectCode());
		line = line + getLogFileLine("MethodRejectInfo     = " + baxiCtrl.getMethodRejectInfo());
		line = line + getLogFileLine("TermType             = " + baxiCtrl.getTermType());

		return line;
	}

	/**
	 * Create the directory
	 */
	public static boolean createLogDir(String adirectory) {
		// True when the path already exists, even as a plain file, or when mkdirs creates it with
		// its parents; false only when creation fails.
		File file = new File(adirectory);
		boolean ok = true;
		if (!file.exists()) {
			ok = file.mkdirs();
		}
		return ok;
	}

	//================================================================

	public boolean initialize( int  aTraceLevel, String  aLogFilePrefix) {
		// LOG_NEVER counts as initialized without a storage check, so writeToLog is enabled but
		// its level test blocks every write. Other levels need writable storage; a failed check
		// leaves _bInitialized unchanged and returns it.
		_traceLevel = enTraceLevel.setFromIntValue(aTraceLevel);
		_logFilePrefix = aLogFilePrefix;

		// if trace level is never then do not logg
		if (_traceLevel.getValue() == enTraceLevel.LOG_NEVER.getValue())
			_bInitialized = true;
		else {
			// if log disired then check external storage
			if (checkExternalStorageState())
				_bInitialized = true;
		}
		return _bInitialized;
	}

	public void reset(){
		_bInitialized = false;
	}

	  	
    /**
     * True only for MEDIA_MOUNTED; other states print a reason through BaxiDebug. writeToLog calls
     * it after failures only for that message and ignores the result.
     */
    private boolean checkExternalStorageState() {
        boolean storageAvailable = false;
        boolean storageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            storageAvailable = storageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            storageAvailable = true;
            storageWriteable = false;
        	BaxiDebug.Print("External storage device is readonly! Cannot write logs!");            
        } else {
        	BaxiDebug.Print("External storage device is not mounted! Cannot write logs!");
        }
        return storageAvailable && storageWriteable;
    }

	/**
	 * deletes all obsolete log-files
	 */
	private void deleteObsoleteLogs(String aLogDir, int deleteLogBefore) {
		// Cutoff is the same clock time deleteLogBefore days ago; with 7, a .log file last changed
		// 7 days and a minute ago is deleted, one changed 6 days ago stays, and other names are
		// never touched. A null listing throws NullPointerException, caught in writeToLog.
		File logDir = new File(aLogDir);

		if (logDir.exists()) {
			File files[] = logDir.listFiles();

			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, deleteLogBefore * -1);
			long keepLogsAfterThisTime = cal.getTimeInMillis();

			// Delete log-files older than...
			for (File file : files) {
				if (file.lastModified() < keepLogsAfterThisTime) {
					if (file.getName().endsWith(".log")) {
						if (!file.delete()) {
							BaxiDebug.Print("Unable to delete log-file: " + file);
						}
					}
				}
			}
		}
		else {
			BaxiDebug.Print("Log-Files were not deleted, directory " + aLogDir + " doesn't exist!");
		}
	}

	/**
	 * The trailing slash lets a file name be appended directly; a null external files directory
	 * throws NullPointerException, caught in writeToLog.
	 */
	private String getLogFilePath() {
		return applicationContext.getExternalFilesDir(null).getAbsolutePath() + "/logFiles/";
	}
	
	/**
	 * Echoes every line to BaxiDebug, then appends it to today's file only if initialized, the
	 * configured level is above LOG_NEVER and the message level value is at most the configured
	 * one; with a configured value of 3, value 2 is written and 4 is not.
	 */
	public void writeToLog( enTraceLevel aSelectedTraceLevel, String aLogLine) {
		BaxiDebug.Print(aLogLine);
		if (_bInitialized) {

			synchronized(_lockThis) {
				try {
					String logFilePath = getLogFilePath();

					if ((_traceLevel.getValue() > enTraceLevel.LOG_NEVER.getValue()) && (aSelectedTraceLevel.getValue() <= _traceLevel.getValue())) {
						String log = logFilePath + getBaxiLogFileName();

						try {

							File logFile = new File(logFilePath);
						
							if (!logFile.exists())
								logFile.mkdirs();

							// Append mode; the writer closes after each line, so the line is
							// flushed to the file before the lock is released.
							try (BufferedWriter out = new BufferedWriter(new FileWriter(log, true))) {
								out.write(getLogFileLine(aLogLine));
							}
						} catch (IOException ioe) {
							// The line is dropped; this call only reports the storage state.
							checkExternalStorageState(); //will check the cause
						}

						// Runs after the write attempt, even a failed one: first for the first
						// line this instance logs, then whenever the day of year changes, e.g.
						// last cleanup on day 40 and a new line on day 41.
						if (logDaysBackAllowed > 0 )
						{
							if(lastCleanup == null){
								deleteObsoleteLogs(logFilePath, logDaysBackAllowed);
								lastCleanup = Calendar.getInstance();
							}
							else if(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != lastCleanup.get(Calendar.DAY_OF_YEAR)){
								deleteObsoleteLogs(logFilePath, logDaysBackAllowed);
								lastCleanup = Calendar.getInstance();
							}
						}
					}
				}
				catch (  java.lang.NullPointerException npe) {
                    checkExternalStorageState(); //will check the cause
				}
			}
			
		}
	}
}
