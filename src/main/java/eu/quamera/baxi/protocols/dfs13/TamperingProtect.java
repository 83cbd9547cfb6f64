/*
 * Guards against a terminal being swapped or reconfigured by remembering the first communication
 * number and terminal id seen and locking a file when later values differ. The two flags come from
 * integer settings, and only the TID flag is read by the code here. File work is delegated to
 * TidSupervision, which shares the path given by getTerminalSupervisionFileName and the LOCKED
 * marker from getbaxiLockedString.
 */
package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.FileAccess;

public class TamperingProtect {
    
    private static final String BAXI_LOCKED_STRING = ("LOCKED");
    private static final String REJECT_ON_POWERCYCLE = ("POWERCYCLE WARNING\nFOLLOW POSSIBLE FRAUD PROCEDURE");
    private static final String REJECT_ON_LOCKED_BAXI = ("TERMINAL SWAPPED WARNING\nFOLLOW POSSIBLE FRAUD PROCEDURE");
    
    private boolean bTidSupervision;
    private boolean bPowerCycleCheck;

    private FileAccess fileAccess;
    private Context context;

    /**
     * Only the value 1 turns a check on; 0, 2 or any other int leaves it off.
     */
    public TamperingProtect(int bTIDSupervision, int bCheckOnPowerCycle, FileAccess fileAccess, Context context){
        this.bTidSupervision = (bTIDSupervision == 1);
        this.bPowerCycleCheck = (bCheckOnPowerCycle == 1);
        this.fileAccess = fileAccess;
        this.context = context;
    }
    
    public void superviseTID(String comNo, String terminalId){
        if(bTidSupervision){
            if(!TidSupervision.isTIDSupervisionFileCreated(context)){
                TidSupervision.createTIDSupervisionFile(comNo, terminalId, fileAccess, context);
            }
            else{
                // parseTIDFile joins the file's first two lines with ";", so a locked file reads
                // as "LOCKED;null" and normally fails the comparison, which writes the lock again.
                String [] terminalInfo = (TidSupervision.parseTIDFile(fileAccess, context)).split(";");
                String comNoSaved = (terminalInfo[0]);
                String terminalIdSaved = (terminalInfo[1]);

                // A difference in either value overwrites the file with the lock marker, and no
                // code here ever removes it.
                if(!comNoSaved.equals(comNo) || !terminalIdSaved.equals(terminalId)){
                    TidSupervision.lockTIDSupervisionFile(fileAccess,context);
                }
            }
        }
    }

    public static String getbaxiLockedString(){
        return BAXI_LOCKED_STRING;
    }

    public static String getRejectOnPowercycle(){
        return REJECT_ON_POWERCYCLE;
    }

    public static String getRejectOnLockedBaxi() {
        return REJECT_ON_LOCKED_BAXI;
    }


    /**
     * Both TidSupervision and this class build the path here, so every read and write goes to the
     * same terminalid.txt file.
     */
    public static String getTerminalSupervisionFileName(Context context){
        return context.getExternalFilesDir(null).getAbsolutePath()+"/terminalid.txt";
    }

}
