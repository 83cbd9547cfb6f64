/*
 * Keeps a small text file that either records a communication number and terminal id on two lines
 * or holds only the lock marker. TamperingProtect.superviseTID drives the calls: it checks whether
 * the file exists, creates it on the first run, and otherwise reads it back through parseTIDFile
 * and may lock it. isTIDSupervisionFileLocked lets other code test for the marker. Each method
 * opens and closes its own reader or writer. I/O and runtime failures are written to the log and
 * never thrown, so callers see only a default result.
 */
package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class TidSupervision {
    /**
     * Only existence is tested, so a file that already holds the lock marker also counts as
     * created and is never recreated.
     */
    static boolean isTIDSupervisionFileCreated(Context context) {
        File file = new File(TamperingProtect.getTerminalSupervisionFileName(context));
        return file.exists();
    }

    /**
     * Replaces any existing content, writing comNo, then CRLF, then terminalId with no line end
     * after it. readLine splits this back into two lines for parseTIDFile. A write failure is only
     * logged, so the caller cannot tell whether the file exists afterwards.
     */
    public static void createTIDSupervisionFile(String comNo, String terminalId,FileAccess fileAccess, Context context){
        FileWriter fileWriter = null;
        try {
            File file  = new File(TamperingProtect.getTerminalSupervisionFileName(context));
            fileWriter = new FileWriter(file,false);
            fileWriter.write(comNo+"\r\n");
            fileWriter.write(terminalId);

        }catch (IOException iOException){
            fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                    "IOException occured in CreateTIDSupervisionFile with message: " +
                            iOException.getMessage() );

        }finally {
            if (fileWriter != null){
                try{
                    fileWriter.close();
                }catch (IOException iOException){
                    fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                            "IOException occured in finally inside CreateTIDSupervisionFile with message: " +
                                    iOException.getMessage() );
                }
            }
        }

    }


    /**
     * Returns true only when the file exists and its first line is exactly "LOCKED". A missing
     * file, an empty file or any read error gives false.
     */
    public static boolean isTIDSupervisionFileLocked(FileAccess fileAccess, Context context) {
        boolean bIsTIDLocked = false;
        BufferedReader br = null;

        if(isTIDSupervisionFileCreated(context)) {
            try {
                br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(TamperingProtect.getTerminalSupervisionFileName(context)), Charset.forName("ISO-8859-1")));
                String s1;
                // Only the first line is compared, because lockTIDSupervisionFile leaves the
                // marker as the file's sole content.
                s1 = br.readLine();
                if (TamperingProtect.getbaxiLockedString().equals(s1)) {
                    bIsTIDLocked = true;
                }
            }catch (IOException readerException){
                fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                        "IOException occured in isTIDSupervisionFileLocked with message: " +
                                readerException.getMessage() );
            } catch (RuntimeException ex){
                fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                        "isTIDSupervisionFileLocked failed with message: "+ ex.getMessage());
            }
            finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return bIsTIDLocked;
    }

    /**
     * Overwrites the whole file with the bare marker and no line end, so the stored comNo and
     * terminalId are lost. From then on the file's first line is "LOCKED".
     */
    public static void lockTIDSupervisionFile(FileAccess fileAccess, Context context) {

        FileWriter fileWriter = null;
        try {
            File file = new File(TamperingProtect.getTerminalSupervisionFileName(context));
            fileWriter = new FileWriter(file, false);
            fileWriter.write(TamperingProtect.getbaxiLockedString());

        } catch (IOException iOException) {
            fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                    "IOException occured in lockTIDSupervisionFile with message: " +
                            iOException.getMessage());

        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException iOException) {
                    fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                            "IOException occured in finally inside lockTIDSupervisionFile with message: " +
                                    iOException.getMessage());
                }
            }
        }

    }

    /**
     * Joins the first two lines with ";". For example, a file holding "1234\r\n5678" gives
     * "1234;5678". A missing second line becomes the text "null" through string concatenation. A
     * line that was never read stays "", so a file that cannot be opened gives ";".
     */
    public static String parseTIDFile(FileAccess fileAccess, Context context) {
        BufferedReader br = null;
        String s1 = "";
        String s2 = "";
        String comNoAndTidToLine = "";
        FileReader fileReader = null;
        File file = new File(TamperingProtect.getTerminalSupervisionFileName(context));

        try {
            fileReader = new FileReader(file);
            br = new BufferedReader(fileReader);
            s1 = br.readLine();
            s2 = br.readLine();
        } catch (IOException iOException) {
            fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                    "IOException occured in parseTIDFile with message: " +
                            iOException.getMessage());
        } catch (RuntimeException ex) {
            fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                    "ParseTIDFile, read of file failed with message:" + ex.getMessage());
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException iOException) {
                    fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS,
                            "IOException occured in finally inside parseTIDFile with message: " +
                                    iOException.getMessage());
                }
            }
        }
        comNoAndTidToLine = s1 + ";" + s2;
        return comNoAndTidToLine;
    }
}
