/*
 * Keeps the app's terminal configuration as a process-wide singleton, layering values from a
 * configuration file in the app's external files directory over a built-in table of defaults.
 * readProperties tries baxi.ini, then baxi.properties, then baxi.xml, and stops at the first that
 * loads. Each file is first copied from the app's assets if it is not already on external storage.
 * Loading parses the bundled asset with ini4j to replace defaults section by section, and reads
 * the external copy as java.util.Properties to get the values actually served. writeProperties
 * walks the same file order and rewrites, in place, the values of keys held in memory.
 */
package eu.quamera.baxi.properties;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import eu.quamera.baxi.log.BaxiDebug;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import org.ini4j.Ini;
import org.ini4j.Profile;

public class BaxiPropertyHandler {
    /**
     * Values read from the external file or set through setProperty; any key present here wins
     * over defaultValues in the getters.
     */
    private Properties baxiProperties = new Properties();
    /**
     * Parsed from the bundled asset, not from the external copy, and reassigned on each
     * copyFileFromAsset and loadFile call.
     */
    private Ini baxiIniFile;
    /**
     * Cursor reused while loadFile walks the ini sections one at a time.
     */
    private Profile.Section iniSection;
    private final String iniFile       = "baxi.ini";
    private final String propertiesFile = "baxi.properties";
    private final String xmlFile       = "baxi.xml";
    public static final String FIELD_NOT_SET="-1";
    /**
     * Key names shared by the properties file, the ini sections and defaultValues, so one string
     * addresses the same setting in all three.
     */
    public static final String logFilePrefix = "LogFilePrefix", hostIpAddress ="HostIpAddress", baudRate="BaudRate", hostPort = "HostPort",
    traceLevel ="TraceLevel", comPort="ComPort", deviceString="DeviceString", indicateEotTransaction="IndicateEotTransaction",
    cutterSupport="CutterSupport", printerWidth="PrinterWidth", displayWidth="DisplayWidth", tidSupervision="TidSupervision",
           autoGetCustomerInfo="AutoGetCustomerInfo",terminalReady="TerminalReady", useDisplayTextID="UseDisplayTextID", powerCycleCheck="PowerCycleCheck",
            useSplitDisplayText="UseSplitDisplayText",preventLoyaltyFromPurchase="PreventLoyaltyFromPurchase", pinByPass="PinByPass",
           cardInfoAll="CardInfoAll", socketListenerPort="SocketListenerPort", linkControlTimeout="LinkControlTimeout",logAutoDeleteDays="LogAutoDeleteDays",
           mPosReceipt="MPosReceipt", useExtendedLocalMode="UseExtendedLocalMode", alwaysUseTotalAmountInExtendedLM="AlwaysUseTotalAmountInExtendedLM",
            vendorInfoExtended="VendorInfoExtended", serialDriver="SerialDriver", terminalVendor="TerminalVendor";

    /**
     * Fallbacks used by the getters, filled by the initializer of an anonymous HashMap subclass
     * and partly overwritten by loadFile from the ini asset.
     */
    private final Map<String,String> defaultValues = new HashMap<String, String>(){{
        put(logFilePrefix,"baxilog");
        put(hostIpAddress,"203.0.113.10");
        put(vendorInfoExtended,"BBS;Retail;02.13.01;57807343803;");
        put(baudRate,"9600");
        put(hostPort,"9670");
        put(traceLevel,"4");
        put(comPort,"1");
        put(deviceString, "SAGEM MONETEL USB Telium");
        put(indicateEotTransaction,"1");
        put(cutterSupport,"0");
        put(printerWidth,"24");
        put(displayWidth,"20");
        put(powerCycleCheck,"0");
        put(tidSupervision,"0");
        put(autoGetCustomerInfo,"0");
        put(terminalReady,"0");
        put(useDisplayTextID,"1");
        put(useExtendedLocalMode,"1");
        put(serialDriver,"ingenico");
        put(useSplitDisplayText,"0");
        put(preventLoyaltyFromPurchase,"0");
        put(pinByPass,"0");
        put(cardInfoAll,"0");
        put(socketListenerPort,"6001");
        put(linkControlTimeout,"0");
        put(logAutoDeleteDays,"14");
        put(mPosReceipt,"0");
        put(alwaysUseTotalAmountInExtendedLM,"0");
        put(terminalVendor,"ingenico");
    }};

    private BaxiPropertyHandler(){
    }

    /**
     * Only way to reach the handler, since the constructor is private; every caller shares the
     * same properties and defaults.
     */
    public static BaxiPropertyHandler getInstance(){
        return PropertyHolder.INSTANCE;
    }

    /**
     * Returns true only after the file is present on external storage, its asset parses as ini and
     * the external copy is loaded; a false result lets readProperties try the next file name.
     */
    private boolean loadFile(Context context, String filesPath, String filename) {
        if(!copyFileFromAsset(context, filesPath, filename)) {
            BaxiDebug.Print("Could not find the file "+filename+".");
            return false;
        }

        // Reparses the asset as copyFileFromAsset may already have done; if parsing fails,
        // baxiIniFile keeps any value from an earlier call, so the null check below only catches a
        // failure when nothing was ever parsed.
        try (InputStream inputStream = context.getAssets().open(filename)) {
            baxiIniFile = new Ini(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (baxiIniFile != null) {
            Scanner s = null;
            try {
                s = new Scanner(new File(filesPath+filename));
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // file as one token; an empty file throws NoSuchElementException, caught below.
                String content =  s.useDelimiter("\\A").next();
                // Properties.load treats a backslash as an escape, so each one is doubled to keep
                // it literal; without this, a file value C:\logs would load as C:logs.
                content = content.replace("\\","\\\\");

                baxiProperties.load(new StringReader(content));
                BaxiDebug.Print(filename+" file is loaded");

                // Each section value read below replaces the built-in default for that name;
                // served values still come from baxiProperties first, so these matter only for
                // keys absent from the external file.
                iniSection = baxiIniFile.get("BAXI");
                //BAXI
                defaultValues.put(logFilePrefix, iniSection.get(logFilePrefix));
                defaultValues.put(traceLevel, iniSection.get(traceLevel));
                defaultValues.put(serialDriver, iniSection.get(serialDriver));

                //TERMINAL
                iniSection = baxiIniFile.get("TERMINAL");
                defaultValues.put(powerCycleCheck, iniSection.get(powerCycleCheck));
                defaultValues.put(tidSupervision, iniSection.get(tidSupervision));

                //HOST
                iniSection = baxiIniFile.get("HOST");
                defaultValues.put(hostIpAddress, iniSection.get(hostIpAddress));
                defaultValues.put(hostPort, iniSection.get(hostPort));

                //DEVICE ATTRIBUTES
                iniSection = baxiIniFile.get("DEVICEATTRIBUTES");
                defaultValues.put(vendorInfoExtended, iniSection.get(vendorInfoExtended));
                defaultValues.put(cutterSupport, iniSection.get(cutterSupport));
                defaultValues.put(printerWidth, iniSection.get(printerWidth));
                defaultValues.put(displayWidth, iniSection.get(displayWidth));
                defaultValues.put(useSplitDisplayText, iniSection.get(useSplitDisplayText));
                defaultValues.put(indicateEotTransaction, iniSection.get(indicateEotTransaction));
                defaultValues.put(autoGetCustomerInfo, iniSection.get(autoGetCustomerInfo));
                defaultValues.put(terminalReady, iniSection.get(terminalReady));
                defaultValues.put(useDisplayTextID, iniSection.get(useDisplayTextID));
                defaultValues.put(useExtendedLocalMode, iniSection.get(useExtendedLocalMode));
                defaultValues.put(cardInfoAll, iniSection.get(cardInfoAll));
                defaultValues.put(preventLoyaltyFromPurchase, iniSection.get(preventLoyaltyFromPurchase));

                //TCPIPSERVER
                iniSection = baxiIniFile.get("TCPIPSERVER");
                defaultValues.put(socketListenerPort, iniSection.get(socketListenerPort));
                defaultValues.put(linkControlTimeout, iniSection.get(linkControlTimeout));
                defaultValues.put(logAutoDeleteDays, iniSection.get(logAutoDeleteDays));
                defaultValues.put(mPosReceipt, iniSection.get(mPosReceipt));
                defaultValues.put(alwaysUseTotalAmountInExtendedLM,
                        iniSection.get(alwaysUseTotalAmountInExtendedLM));
                defaultValues.put(pinByPass,iniSection.get(pinByPass));

                return true;
            } catch (FileNotFoundException e) {
                BaxiDebug.Print("Could not load "+filename+": " + e.getMessage());
            } catch (IOException e) {
                BaxiDebug.Print("Could not load "+filename+": " + e.getMessage());
            }
            catch(NoSuchElementException e) {
                BaxiDebug.Print("Could not load "+filename+": " + e.getMessage());
            }
            finally{
                try{
                    if (s != null){
                        s.close();
                    }
                } catch(Exception e) {
                    BaxiDebug.Print("Could close the file "+filename+": " + e.getMessage());
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Finds the first line holding propName= where neither the matched text with the rest of its
     * line nor the one character before the match contains '#'. It then swaps the text after '='
     * up to the line end for the current value. Example with '\n' lines: in
     * TraceLevel=4\nHostPort=9670, HostPort= starts at 13, so the span 22 to 26 holding 9670 is
     * replaced. Returns false, leaving content untouched, when no usable match exists.
     */
    private boolean prepareSaveProperty(String propName, StringBuilder content){
        int idxPropStart = content.indexOf(propName+"=");
        // indexOf treats a negative start as zero, so this call runs harmlessly before the start
        // is checked below.
        int idxPropEnd = content.indexOf(System.getProperty("line.separator"), idxPropStart);
        if (idxPropEnd < 0)
            idxPropEnd = content.length();
        if (idxPropStart < 0 || idxPropEnd < 0 )
            return false;
        String tempContent = content.substring(Math.max(0, idxPropStart-1), idxPropEnd);
        //do not update the property if it is commented in file
        while (tempContent.indexOf("#") >= 0){
            idxPropStart = content.indexOf(propName+"=", idxPropEnd);
            if (idxPropStart < 0 )
                return false;
            idxPropEnd = content.indexOf(System.getProperty("line.separator"), idxPropStart);
            if (idxPropEnd < 0)
                idxPropEnd = content.length();
            tempContent = content.substring(Math.max(0, idxPropStart-1), idxPropEnd);
        }
        // Only the value part is replaced; the key and '=' stay, and the new text comes from
        // getPropertyAsString passed through getPropertyFilterOnSave.
        content.replace(idxPropStart+(propName+"=").length(), idxPropEnd, getPropertyFilterOnSave(propName, getPropertyAsString(propName)));
        return true;
    }

    /**
     * Wraps VendorInfoExtended in double quotes unless the value already holds one, so
     * BBS;Retail;... is written as "BBS;Retail;..."; other keys pass through unchanged. The name
     * match ignores case.
     */
    private String getPropertyFilterOnSave(String property, String value){
        if (property.equalsIgnoreCase(vendorInfoExtended)){
            if (!value.contains("\""))
                value = "\""+value+"\"";
        }
        return value;
    }

    /**
     * Reads the external file whole, rewrites values in place for each key in baxiProperties, then
     * overwrites the file. Keys without a matching line are skipped, so no lines are added and
     * comments and layout elsewhere are kept.
     */
    private boolean saveFile(Context context, String filesPath, String filename){
        if(!copyFileFromAsset(context, filesPath, filename)) {
            BaxiDebug.Print("Could not find the file "+ filename + ". The changes will not be updated in that file.");
            return false;
        }
        FileWriter fileWriter = null;
        BufferedWriter bw = null;
        Scanner s = null;
        try {
            File file = new File(filesPath+filename);
            s = new Scanner(file);
            String content =  s.useDelimiter("\\A").next();
            StringBuilder sBuilder = new StringBuilder(content);

            for(Object propName : baxiProperties.keySet()){
                prepareSaveProperty(propName.toString(), sBuilder);
            }
            // FileWriter truncates the file before the rebuilt text is written; closing bw in
            // finally flushes it and closes the underlying writer.
            fileWriter = new FileWriter(file);
            bw = new BufferedWriter(fileWriter);
            bw.write(sBuilder.toString());
            BaxiDebug.Print(filename+" file is updated");
            return true;
        }
        catch (FileNotFoundException e) {
            BaxiDebug.Print("Could not find the file "+ filename + ": " + e.getMessage());
        }
        catch (IOException e) {
            BaxiDebug.Print("Could not update "+filename+": " + e.getMessage());
        }
        catch (Exception e) {
            BaxiDebug.Print("Could not update "+filename+": " + e.getMessage());
        }
        finally{
            try{
                if (bw!= null){
                    bw.close();
                }
                if (s != null){
                    s.close();
                }
            } catch(Exception e) {
                BaxiDebug.Print("Could close the file "+filename+": " + e.getMessage());
            }
        }
        return false;
    }


    /**
     * Tries the three files in order and stops at the first that loads. If there is no context or
     * external storage, or none loads, the getters keep serving defaultValues plus anything loaded
     * earlier.
     */
    public synchronized void readProperties(Context context) {
        if (context == null || context.getExternalFilesDir(null) == null){
            BaxiDebug.Print("Default values are loaded to properties, not from file");
            return;
        }
        String filesPath = context.getExternalFilesDir(null).getAbsolutePath()+ File.separator;
        if (!loadFile(context, filesPath, iniFile)){
            if (!loadFile(context, filesPath, propertiesFile)){
                if (!loadFile(context, filesPath, xmlFile)) {
                    BaxiDebug.Print("Default values are loaded to properties, not from file");
                }
            }
        }
    }

    /**
     * Saves to the first of the same three files that can be updated. Because copyFileFromAsset
     * creates a missing file from assets, a later name is tried only when that copy or the rewrite
     * fails.
     */
    public synchronized void writeProperties(Context context) {
        if (context == null || context.getExternalFilesDir(null) == null){
            BaxiDebug.Print("Default values are loaded to properties, not from file");
            return;
        }

        String filesPath = context.getExternalFilesDir(null).getAbsolutePath()+ File.separator;
        if (!saveFile(context, filesPath, iniFile)){
            if (!saveFile(context, filesPath, propertiesFile)){
                if (!saveFile(context, filesPath, xmlFile)) {
                    BaxiDebug.Print("No file could be found to save the Settings to");
                }
            }
        }
    }

    /**
     * Copies only baxi.ini from the asset root into the external files directory, overwriting any
     * copy there; other asset names are skipped, and failures are logged and swallowed.
     */
    private void copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        String[]files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            if(!filename.equals(iniFile))
                continue;
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(filename);
                File outFile = new File(context.getExternalFilesDir(null), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
            } catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Streams in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * close them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[]buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Returns true when fileName already exists under filesPath or was copied there from the
     * assets; returns false if the asset cannot be opened or written, or on a SecurityException.
     */
    protected synchronized boolean copyFileFromAsset(Context context, String filesPath, String fileName){
        File file;
        // An existing external file is left as is, but the ini object is still built from the
        // asset, not from that file.
        if ((file = new File(filesPath+fileName)).exists()){
            BaxiDebug.Print("No need to copy file " + fileName + " from Assets.");
            // init ini object
            try (InputStream inputStream = context.getAssets().open(fileName)) {
                baxiIniFile = new Ini(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        // Runs before the requested name is copied, so a missing file of any name also refreshes
        // the external baxi.ini from assets.
        copyAssets(context);
        try {
            File directory = new File(filesPath);
            // Creates filesPath when absent; callers build filesPath from getExternalFilesDir, the
            // same directory the copy below writes into.
            if (!directory.exists())
                directory.mkdirs();

            // Copy the asset into the external files directory
            InputStream myInput = null;
            OutputStream myOutput = null;
            try {
                myInput = context.getAssets().open(fileName);

                myOutput = new FileOutputStream(new File(context.getExternalFilesDir(null), fileName));
                copyFile(myInput, myOutput);
            }
            catch(IOException e) {
                Log.e("tag", "Failed to copy asset file: " + fileName, e);
                return false;
            }
            finally {
                if (myInput != null) {
                    try {
                        myInput.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (myOutput != null) {
                    try {
                        myOutput.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
            BaxiDebug.Print("File "+filesPath+fileName+" copied successfully from Assets.");
        } catch (SecurityException e) {
            BaxiDebug.Print("Could not copy file " + fileName + " from Assets.");
            return false;
        }

        return true;
    }


    /**
     * Loaded or set value first, then the default; null if the name is in neither map.
     */
    public String getPropertyAsString(String property){
        return baxiProperties.getProperty(property, defaultValues.get(property));
    }

    /**
     * Parses the loaded value or the default. On a non-number it falls back to parsing the
     * default, which throws NumberFormatException to the caller if that default is absent or not a
     * number, as for LogFilePrefix. Example: TraceLevel=abc in the file yields the default, 4
     * unless the ini asset replaced it.
     */
    public int getPropertyAsInt(String property){
        int propertyValue;
        try{
            propertyValue = Integer.parseInt(baxiProperties.getProperty(property,
                    defaultValues.get(property)));
        } catch (NumberFormatException e){
            BaxiDebug.Print("Property: "+ property + " Could not be read from the ini-file since it's not a number " +
                    "(Setting default value)");
            propertyValue = Integer.parseInt(defaultValues.get(property));
        }
        return propertyValue;
    }

    /**
     * Changes memory only; writeProperties must run to persist it, and only keys that already have
     * a line in the file are written.
     */
    public void setProperty(String property, String propertyValue){
        baxiProperties.setProperty(property, propertyValue);
    }

    public void setProperty(String property, int propertyValue){
        baxiProperties.setProperty(property, String.valueOf(propertyValue));
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class PropertyHolder {
        private static final BaxiPropertyHandler INSTANCE = new BaxiPropertyHandler();
    }
}
