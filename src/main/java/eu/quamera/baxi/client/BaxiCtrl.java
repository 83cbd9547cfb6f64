/*
 * Drives one terminal session for an Android app: BaxiCtrl holds the settings, starts the worker
 * threads and turns each public API call into a GuiCommand for the controller thread. Settings
 * start at a -1 or "-1" sentinel, are filled from the properties file in the constructor, can be
 * changed through setters and are saved by writePropertiesToFile. open() lazily creates the four
 * log files, the shared queue map and the validator, builds the terminal IO and link-layer thread
 * for the chosen driver, starts the controller, host and listener threads, then runs an
 * OPEN_REQUEST and an OPEN exchange with the controller. Command methods validate their input,
 * post a GuiCommand on the DFS_13_CONTROLLER queue and wait up to five seconds on the BAXI_CTRL
 * queue for the status, returning 1 unless a reject status comes back. close() and a JVM shutdown
 * hook tear everything down, and ctrlError logs an error, closes or keeps the terminal link and
 * fires display, print and error events.
 */
package eu.quamera.baxi.client;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import eu.quamera.baxi.io.PCLTcpServerWrapperIO;
import eu.quamera.baxi.io.TcpServerWrapperIO;
import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.io.USBWrapperIO;
import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.SystemInfo;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.properties.BaxiPropertyHandler;
import eu.quamera.baxi.protocols.dfs13.DFS13JsonParser;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerSM;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerTcpSM;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerUSBSM;
import eu.quamera.baxi.protocols.dfs13.DFS13_ControllerSM;
import eu.quamera.baxi.protocols.dfs13.DeviceAttributesData;
import eu.quamera.baxi.protocols.dfs13.HostSM;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.CloseMessage;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;
import eu.quamera.baxi.util.Conversions;
import eu.quamera.baxi.util.ECRPrintJsonParser;
import eu.quamera.baxi.util.EventListenerList;
import eu.quamera.baxi.util.TerminalIOTypes;

import java.util.LinkedList;

/**
 * BaxiCtrl class
 * This is the main class for Baxi interface.
 */
public class BaxiCtrl {

    /**
     * Chooses the terminal link in open(), where it is compared case-insensitively with
     * TerminalIOTypes.TCPIP, BLUETOOTH and USB; any other value goes to NetsError fatal. It starts
     * as the "-1" sentinel until the properties file supplies a value.
     */
    String _SerialDriver;
    int _TidSupervision;
    /**
     * Terminal identity fields are changed only through setters; resetAllProperties clears the
     * strings to "" and the TLD bytes to null, so getters return empty values before anything sets
     * them.
     */
    protected String _TerminalType;
    protected String _TerminalID;
    protected String _SiteID;
    protected String _TerminalSwcVersion;
    protected byte[] _TerminalDeviceData_TLD;
    /**
     * Tri-state int: -1 means not yet loaded, and getCardInfoAll reports true only for exactly 1,
     * so both 0 and -1 read as false.
     */
    private int _cardInfoAll;
    int _PowerCycleCheck;
    int _HostPort;
    int _ComPort;
    int _BaudRate;
    int _TraceLevel;
    int _IndicateEotTransaction;
    String _VendorInfoExtended;
    String _HostIpAddress;
    String _LogFilePrefix;
    /**
     * _MethodRejectInfo and _MethodRejectCode are written together only by ctrlRejectMethodCall,
     * so they always describe the most recent reject, which after a passing open() validation is
     * MethodReject.NOT_SET.
     */
    protected String _MethodRejectInfo;
    protected String _TerminalSerialNumber;
    private int _socketListenerPort;
    /**
     * Error codes for which ctrlError leaves the terminal connection open instead of closing it;
     * isConnectionKeptOnError scans this array linearly.
     */
    private int[] socketErrors = {NetsError.SOCKET_GENERAL_ERROR, NetsError.SOCKET_TIMEOUT, NetsError.SOCKET_SOCKET_ERROR, NetsError.SOCKET_MESSAGE_LENGTH_ERROR, NetsError.SOCKET_SENDING_OF_MESSAGE_FAILED, NetsError.SOCKET_CONNECTION_ERROR};
    protected int _logAutoDeleteDays;
    protected int _MethodRejectCode;

    /**
     * Baxi client version
     */
    String _Version = "1.4.5.1";

    /**
     * Object with all configurable attributes for a device
     */
    DeviceAttributesData _DeviceAttribute = new DeviceAttributesData();

    /**
     * Timing constants are in milliseconds, as used by receive(), join() and Thread.sleep below.
     */
    private static final int TWO_SECONDS = 2000;
    /**
     * Evaluates to 2000 * 2 + 2000 / 2 = 4000 + 1000 = 5000 ms, the wait for a controller reply
     * and the join timeout in close().
     */
    private static final int FIVE_SECONDS = TWO_SECONDS * 2 + TWO_SECONDS / 2;

    /**
     * Used for the properties file, the log files, the external-files directory passed to
     * NetsError and the Bluetooth and USB terminal IO classes.
     */
    private Context _applicationContext = null;

    /**
     * Cleared to false at the start of every open(); nothing in this class sets it to true.
     */
    public boolean _exitThread = false;
    /**
     * Unlike the other settings, its -1 sentinel comes from this initializer rather than from
     * resetAllProperties; it is loaded from and saved to the "LinkControlTimeout" property.
     */
    private int linkControlTimeout = -1;

    /**
     * The four worker threads; controllerThread being non-null is the test
     * isBasicInternalResourcesAllocated uses, so command methods work only between a successful
     * thread start in open() and close().
     */
    private HostSM hostThread;
    private DFS13_ControllerSM controllerThread;
    private DFS13LinkLayerSM linkLayerThread;
    private BaxiCtrlMsgListener baxiCtrlMsgThread;
    private TerminalIO terminalIO;
    /**
     * Obtained from the NetsMessageQueueMap singleton by allocateBasicInternalResources and set
     * back to null by close(), so the next open() fetches and initialises it again.
     */
    protected NetsMessageQueueMap _msgQueueMap;
    protected InputValidator _inputValidator;
    protected FileAccess fileAccessBaxiCtrl;
    protected FileAccess fileAccessApplCtrl;
    protected FileAccess fileAccessLinkCtrl;
    protected FileAccess fileAccessHostCtrl;
    /**
     * Holds the remaining chunked commands of an oversized JSON print message; sendJson queues
     * them and sendPendingPrintJsonMsg sends and removes them one at a time from the front.
     */
    private LinkedList<GuiCommand> _jsonMessagesToSendList;
    /**
     * Listeners registered through add/removeBaxiCtrlEventListener receive the display, print and
     * error events; open() hands it the BaxiCtrl log once logging is initialised.
     */
    protected BaxiCtrlEventDispatcher eventDispatcher = new BaxiCtrlEventDispatcher(new EventListenerList());


    /**
     * Creates no threads or logs: it only loads settings and registers the shutdown hook, leaving
     * resource allocation to open().
     */
    public BaxiCtrl(Context applicationContext) {
        _applicationContext = applicationContext;
        _msgQueueMap = null;
        hostThread = null;
        controllerThread = null;
        linkLayerThread = null;
        baxiCtrlMsgThread = null;
        terminalIO = null;
        _inputValidator = null;
        fileAccessBaxiCtrl = null;
        fileAccessApplCtrl = null;
        fileAccessLinkCtrl = null;
        fileAccessHostCtrl = null;
        // Must run before readPropertiesFromIniFile, because setStringSetting and setIntSetting
        // replace only values still equal to the "-1" or -1 sentinel; with every field reset, each
        // listed key is loaded from the file.
        resetAllProperties();
        // Each instance registers its own hook, which holds a reference to this object and runs
        // releaseAllInternalResources when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                BaxiCtrl.this.releaseAllInternalResources();
            }
        });
        // Values loaded here are the defaults; setters called afterwards override them, and
        // writePropertiesToFile persists the result.
        readPropertiesFromIniFile();
        // Created last, after readPropertiesFromIniFile; releaseAllInternalResources and the
        // helpers that use it check it for null.
        this._jsonMessagesToSendList = new LinkedList<GuiCommand>();
    }

    /**
     * Allocate basic internal resources.
     */
    protected void allocateBasicInternalResources() {
        // The logs are created unopened; open() later calls initialize on each with the trace
        // level and a prefix-based name. The null checks make this method safe to call repeatedly.
        if (this.fileAccessBaxiCtrl == null) this.fileAccessBaxiCtrl = new FileAccess(this._applicationContext, this._logAutoDeleteDays, this);
        if (this.fileAccessApplCtrl == null) this.fileAccessApplCtrl = new FileAccess(this._applicationContext, this._logAutoDeleteDays, this);
        if (this.fileAccessLinkCtrl == null) this.fileAccessLinkCtrl = new FileAccess(this._applicationContext, this._logAutoDeleteDays, this);
        if (this.fileAccessHostCtrl == null) this.fileAccessHostCtrl = new FileAccess(this._applicationContext, this._logAutoDeleteDays, this);
        // The queue map is initialised with the application log, and only when missing, so a map
        // that close() dropped is fetched again and re-initialised on the next open().
        if (this._msgQueueMap == null) {
            this._msgQueueMap = NetsMessageQueueMap.getInstance();
            this._msgQueueMap.init(this.fileAccessApplCtrl);
        }
        if (this._inputValidator == null) this._inputValidator = new InputValidator(this);
    }

    /**
     * Stops the threads and frees the logs and terminal IO, but leaves _msgQueueMap and
     * _inputValidator in place; close() relies on the queue map still existing to send its CLOSE
     * messages afterwards.
     */
    private void releaseAllInternalResources() {
        // The terminal IO is closed before the threads are stopped, and disposed only after the
        // logs are reset.
        if (this.terminalIO != null) this.terminalIO.close(true);
        if (this.controllerThread != null) this.controllerThread.stopThread();
        if (this.baxiCtrlMsgThread != null) this.baxiCtrlMsgThread.stopThread();
        if (this.linkLayerThread != null) this.linkLayerThread.stopThread();
        if (this.fileAccessBaxiCtrl != null) {
            this.fileAccessBaxiCtrl.reset();
            this.fileAccessBaxiCtrl = null;
        }
        if (this.fileAccessApplCtrl != null) {
            this.fileAccessApplCtrl.reset();
            this.fileAccessApplCtrl = null;
        }
        if (this.fileAccessLinkCtrl != null) {
            this.fileAccessLinkCtrl.reset();
            this.fileAccessLinkCtrl = null;
        }
        if (this.fileAccessHostCtrl != null) {
            this.fileAccessHostCtrl.reset();
            this.fileAccessHostCtrl = null;
        }
        if (this.terminalIO != null) {
            this.terminalIO.dispose();
            this.terminalIO = null;
        }
        // The host thread is the only one stopped after the logs are reset; all four thread
        // references are then cleared, which makes isBasicInternalResourcesAllocated return false.
        if (this.hostThread != null) this.hostThread.stopThread();
        this.controllerThread = null;
        this.linkLayerThread = null;
        this.hostThread = null;
        this.baxiCtrlMsgThread = null;
        // Drops any unsent print chunks so a later open() starts with an empty queue.
        cleanUpJsonMessagesToSendList();
    }

    /**
     * Records a reject without throwing: logs it at LOG_ERR when the BaxiCtrl log exists, then
     * stores the code and its text for getMethodRejectCode and getMethodRejectInfo.
     */
    protected void ctrlRejectMethodCall(int MethodRejectCode) {
        String dbg_msg = "Method Reject:" + Integer.toString(MethodRejectCode) + " " + MethodReject.getMethodRejectString(MethodRejectCode);
        if (this.fileAccessBaxiCtrl != null) this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, dbg_msg);
        this._MethodRejectCode = MethodRejectCode;
        this._MethodRejectInfo = MethodReject.getMethodRejectString(MethodRejectCode);
    }

    /**
     * Returns true for any code in socketErrors and for ERR_TERMINAL_REBOOT_DETECTED; every other
     * code returns false.
     */
    private boolean isConnectionKeptOnError(int errCode) {
        for (int err : this.socketErrors) {
            if (errCode == err) {
                return true;
            }
        }
        if (errCode == NetsError.ERR_TERMINAL_REBOOT_DETECTED) {
            return true;
        }
        return false;
    }

    /**
     * Loads a string only while the current value is the "-1" sentinel, trimming it and stripping
     * one leading and one trailing double quote; for example the raw value   "abc"   becomes abc.
     * A null current value or a null lookup result throws NullPointerException in equals or trim,
     * which is caught, logged, and the current value returned unchanged.
     */
    private String setStringSetting(BaxiPropertyHandler properties, String currentPropertyValue, String key) {
        try {
            if (currentPropertyValue.equals("-1")) {
                String temp = properties.getPropertyAsString(key).trim();
                if (temp.startsWith("\"")) temp = temp.substring(1);
                if (temp.endsWith("\"")) temp = temp.substring(0, temp.length() - 1);
                return temp;
            }
        }
        catch (NullPointerException nullPointerException) {
            BaxiDebug.Print("Property can't be null in ini file  " + properties.getPropertyAsString(key));
        }
        return currentPropertyValue;
    }

    /**
     * Loads the int only while the current value is the -1 sentinel; any other value, including 0,
     * is kept as it is.
     */
    private int setIntSetting(BaxiPropertyHandler properties, int currentPropertyValue, String key) {
        if (currentPropertyValue == -1) return properties.getPropertyAsInt(key);
        return currentPropertyValue;
    }

    /**
     * Writes the current values back to the singleton property handler and saves it through the
     * application context; the terminal identity fields and the reject info are not stored.
     */
    public void writePropertiesToFile() {
        BaxiPropertyHandler properties = BaxiPropertyHandler.getInstance();
        properties.setProperty("LogFilePrefix", this._LogFilePrefix);
        properties.setProperty("HostIpAddress", this._HostIpAddress);
        properties.setProperty("VendorInfoExtended", this._VendorInfoExtended);
        properties.setProperty("SerialDriver", this._SerialDriver);
        properties.setProperty("DeviceString", this._DeviceString);
        properties.setProperty("BaudRate", this._BaudRate);
        properties.setProperty("HostPort", this._HostPort);
        properties.setProperty("TraceLevel", this._TraceLevel);
        properties.setProperty("ComPort", this._ComPort);
        properties.setProperty("IndicateEotTransaction", this._IndicateEotTransaction);
        properties.setProperty("CutterSupport", this._DeviceAttribute.CutterSupport);
        properties.setProperty("PrinterWidth", this._DeviceAttribute.PrinterWidth);
        properties.setProperty("DisplayWidth", this._DeviceAttribute.DisplayWidth);
        properties.setProperty("PowerCycleCheck", this._PowerCycleCheck);
        properties.setProperty("TidSupervision", this._TidSupervision);
        properties.setProperty("AutoGetCustomerInfo", this._DeviceAttribute.AutoGetCustomerInfo);
        properties.setProperty("TerminalReady", this._DeviceAttribute.TerminalReady);
        properties.setProperty("UseDisplayTextID", this._DeviceAttribute.UseDisplayTextID);
        properties.setProperty("UseExtendedLocalMode", this._DeviceAttribute.UseExtendedLocalMode);
        properties.setProperty("UseSplitDisplayText", this._DeviceAttribute.UseSplitDisplayText);
        properties.setProperty("CardInfoAll", this._cardInfoAll);
        properties.setProperty("PreventLoyaltyFromPurchase", this._DeviceAttribute.PreventLoyaltyFromPurchase);
        properties.setProperty("PinByPass", this._DeviceAttribute.PinByPass);
        properties.setProperty("SocketListenerPort", this._socketListenerPort);
        properties.setProperty("LinkControlTimeout", this.linkControlTimeout);
        properties.setProperty("LogAutoDeleteDays", this._logAutoDeleteDays);
        properties.setProperty("MPosReceipt", this._DeviceAttribute.mPosReceipt);
        properties.setProperty("AlwaysUseTotalAmountInExtendedLM", this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM);
        properties.writeProperties(this._applicationContext);
    }

    /**
     * Reads the file once into the singleton handler, then applies setStringSetting or
     * setIntSetting to each key, so only fields still holding their sentinel take file values.
     */
    private void readPropertiesFromIniFile() {
        BaxiPropertyHandler properties = BaxiPropertyHandler.getInstance();
        properties.readProperties(this._applicationContext);
        this._LogFilePrefix = setStringSetting(properties, this._LogFilePrefix, "LogFilePrefix");
        this._HostIpAddress = setStringSetting(properties, this._HostIpAddress, "HostIpAddress");
        this._VendorInfoExtended = setStringSetting(properties, this._VendorInfoExtended, "VendorInfoExtended");
        this._SerialDriver = setStringSetting(properties, this._SerialDriver, "SerialDriver");
        this._DeviceString = setStringSetting(properties, this._DeviceString, "DeviceString");
        this._BaudRate = setIntSetting(properties, this._BaudRate, "BaudRate");
        this._HostPort = setIntSetting(properties, this._HostPort, "HostPort");
        // Goes through setTraceLevel rather than a plain assignment so BaxiDebug also switches to
        // the loaded level.
        setTraceLevel(setIntSetting(properties, this._TraceLevel, "TraceLevel"));
        this._ComPort = setIntSetting(properties, this._ComPort, "ComPort");
        this._IndicateEotTransaction = setIntSetting(properties, this._IndicateEotTransaction, "IndicateEotTransaction");
        this._DeviceAttribute.PreventLoyaltyFromPurchase = setIntSetting(properties, this._DeviceAttribute.PreventLoyaltyFromPurchase, "PreventLoyaltyFromPurchase");
        this._DeviceAttribute.PinByPass = setIntSetting(properties, this._DeviceAttribute.PinByPass, "PinByPass");
        this._DeviceAttribute.CutterSupport = setIntSetting(properties, this._DeviceAttribute.CutterSupport, "CutterSupport");
        this._DeviceAttribute.PrinterWidth = setIntSetting(properties, this._DeviceAttribute.PrinterWidth, "PrinterWidth");
        this._DeviceAttribute.DisplayWidth = setIntSetting(properties, this._DeviceAttribute.DisplayWidth, "DisplayWidth");
        this._PowerCycleCheck = setIntSetting(properties, this._PowerCycleCheck, "PowerCycleCheck");
        this._TidSupervision = setIntSetting(properties, this._TidSupervision, "TidSupervision");
        this._DeviceAttribute.AutoGetCustomerInfo = setIntSetting(properties, this._DeviceAttribute.AutoGetCustomerInfo, "AutoGetCustomerInfo");
        this._DeviceAttribute.TerminalReady = setIntSetting(properties, this._DeviceAttribute.TerminalReady, "TerminalReady");
        this._DeviceAttribute.UseDisplayTextID = setIntSetting(properties, this._DeviceAttribute.UseDisplayTextID, "UseDisplayTextID");
        this._DeviceAttribute.UseExtendedLocalMode= setIntSetting(properties, this._DeviceAttribute.UseExtendedLocalMode, "UseExtendedLocalMode");
        this._DeviceAttribute.UseSplitDisplayText= setIntSetting(properties, this._DeviceAttribute.UseSplitDisplayText, "UseSplitDisplayText");
        this._cardInfoAll = setIntSetting(properties, this._cardInfoAll, "CardInfoAll");
        this._socketListenerPort = setIntSetting(properties, this._socketListenerPort, "SocketListenerPort");
        this.linkControlTimeout = setIntSetting(properties, this.linkControlTimeout, "LinkControlTimeout");
        this._logAutoDeleteDays = setIntSetting(properties, this._logAutoDeleteDays, "LogAutoDeleteDays");
        this._DeviceAttribute.mPosReceipt = setIntSetting(properties, this._DeviceAttribute.mPosReceipt, "MPosReceipt");
        this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = setIntSetting(properties, this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM, "AlwaysUseTotalAmountInExtendedLM");
    }

    /**
     * Writes the same banner-framed command text to each of the four logs that exists, prefixed
     * Baxi, Appl, Link or Host, so one call can be lined up across all log files.
     */
    private void writeUserCommandToLog(String commandString) {
        if (this.fileAccessBaxiCtrl != null) {
            this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
            this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Baxi: " + commandString);
            this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
        }
        if (this.fileAccessApplCtrl != null) {
            this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
            this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Appl: " + commandString);
            this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
        }
        if (this.fileAccessLinkCtrl != null) {
            this.fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
            this.fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Link: " + commandString);
            this.fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
        }
        if (this.fileAccessHostCtrl != null) {
            this.fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
            this.fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Host: " + commandString);
            this.fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_TRACE, "********************************************************************************");
        }
    }

    /**
     * Returns 1 when the command is not rejected and 0 after recording a reject code. Callers must
     * have checked isBasicInternalResourcesAllocated, since controllerThread is dereferenced at
     * once.
     */
    private int tryCommand(GuiCommand guiCmd) {
        GuiCommandResp.Status res;
        // The controller state is checked before anything is queued, so a busy controller is
        // refused at once without the five-second wait for a reply.
        DFS13_ControllerSM.States state = this.controllerThread.stateDefine();
        if (state == DFS13_ControllerSM.States.WAIT_SR_BM || state == DFS13_ControllerSM.States.WAIT_SR_LM) {
            res = GuiCommandResp.Status.REJECT_BUSY_WITH_REQ;
        } else if (state == DFS13_ControllerSM.States.TM || state == DFS13_ControllerSM.States.WAIT_SR_TM) {
            res = GuiCommandResp.Status.REJECT_BUSY_WITH_ADM;
        } else {
            this._msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.TryCommand", guiCmd);
            res = statusFromController();
        }
        // Maps each reject status to its MethodReject code; for example a TIMEOUT in
        // statusFromController yields REJECT, which is recorded as UNABLE_TO_PROCESS.
        if (res == GuiCommandResp.Status.REJECT_BUSY_WITH_REQ) {
            ctrlRejectMethodCall(MethodReject.PROCESSING_PREVIOUS_COMMAND);
        } else if (res == GuiCommandResp.Status.REJECT_BUSY_WITH_ADM) {
            ctrlRejectMethodCall(MethodReject.TERMINAL_BUSY_ADM);
        } else if (res == GuiCommandResp.Status.REJECT) {
            ctrlRejectMethodCall(MethodReject.UNABLE_TO_PROCESS);
        } else if (res == GuiCommandResp.Status.REJECT_CLOSED) {
            ctrlRejectMethodCall(MethodReject.NOT_ACTIVE);
        } else {
            // ACCEPT and any status other than the four reject values count as success.
            return 1;
        }

        return 0;
    }

    /**
     * Sets every configurable field to its sentinel, "-1" for strings and -1 for ints, so
     * readPropertiesFromIniFile treats them all as unset.
     */
    private void resetAllProperties() {
        this._LogFilePrefix = "-1";
        this._HostIpAddress = "-1";
        this._VendorInfoExtended = "-1";
        this._TraceLevel = -1;
        this._BaudRate = -1;
        this._ComPort = -1;
        this._HostPort = -1;
        this._IndicateEotTransaction = -1;
        this._DeviceAttribute.CutterSupport = -1;
        this._DeviceAttribute.PrinterWidth = -1;
        this._DeviceAttribute.DisplayWidth = -1;
        this._PowerCycleCheck = -1;
        this._TidSupervision = -1;
        this._DeviceAttribute.AutoGetCustomerInfo = -1;
        this._DeviceAttribute.TerminalReady = -1;
        this._DeviceAttribute.UseDisplayTextID = -1;
        this._DeviceAttribute.UseExtendedLocalMode = -1;
        this._DeviceAttribute.PreventLoyaltyFromPurchase = -1;
        this._DeviceAttribute.PinByPass = -1;
        this._DeviceString = "-1";
        this._SerialDriver = "-1";
        this._DeviceAttribute.UseSplitDisplayText = -1;
        this._TerminalType = "";
        this._TerminalID = "";
        this._SiteID = "";
        this._TerminalSwcVersion = "";
        // Goes through the setter rather than the field, unlike the neighbouring identity fields.
        setTerminalSerialNumber("");
        this._TerminalDeviceData_TLD = null;
        this._cardInfoAll = -1;
        this._socketListenerPort = -1;
        this._logAutoDeleteDays = -1;
        this._DeviceAttribute.mPosReceipt = -1;
        this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = -1;
    }

    /**
     * Waits for one reply from the controller; the result starts as REJECT and stays so when no
     * message arrives, on a TIMEOUT message and on an unexpected message type.
     */
    private GuiCommandResp.Status statusFromController() {
        GuiCommandResp.Status status = GuiCommandResp.Status.REJECT;
        // More than one message already waiting on the BAXI_CTRL queue means replies are piling
        // up, which is reported through NetsError fatal before reading.
        if (this._msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL).numberOfMessagesInQueue() > 1) {
            NetsError.getInstance().fatal("BaxiCtrl queue build up");
        }

        // Blocks for at most FIVE_SECONDS (5000 ms); a null result falls through with status
        // REJECT.
        Message msg = this._msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL).receive("BaxiCtrl.StatusFromController", FIVE_SECONDS);
        if (msg != null) {
            switch (msg.getMsgType()) {
                case GUI_COMMAND_RESP:
                    status = ((GuiCommandResp) msg).getStatus();
                    break;

                case TIMEOUT:
                    // A timeout both reports ERR_NO_RESPONSE_FROM_CONTROLLER through ctrlError,
                    // which may close the terminal link and fires error events, and leaves status
                    // as REJECT.
                    ctrlError(NetsError.ERR_NO_RESPONSE_FROM_CONTROLLER);
                    break;

                default:
                    NetsError.getInstance().fatal("BaxiCtrl unexpected message");
                    break;
            }
        }
        return status;
    }

    private boolean isBasicInternalResourcesAllocated() {
        return this.controllerThread != null;
    }

    private void fillInDeviceAttributes(DeviceAttributesData DeviceAttr) {
        DeviceAttr.setBaxiVersion(this._Version);
        DeviceAttr.BBSData = "BA" + DeviceAttr.getBaxiVersion() + "00a;";
        DeviceAttr.ECRData = this._VendorInfoExtended;
        DeviceAttr.IndicateEotTransaction = this._IndicateEotTransaction;
    }

    TerminalIO getTerminalIO() {
        return this.terminalIO;
    }

    public String getLogFilePrefix() {
        return this._LogFilePrefix;
    }

    public void setLogFilePrefix(String LogFilePrefix) {
        this._LogFilePrefix = LogFilePrefix;
    }

    public String getHostIpAddress() {
        return this._HostIpAddress;
    }

    public void setHostIpAddress(String HostIpAddress) {
        this._HostIpAddress = HostIpAddress;
    }

    public String getVendorInfoExtended() {
        return this._VendorInfoExtended;
    }

    public void setVendorInfoExtended(String VendorInfoExtended) {
        if (VendorInfoExtended.contains(";*mPos*;")) {
            String result = VendorInfoExtended.replace(";*mPos*;", ";" + this._Version.substring(0, 7) + ";");
            if (result.length() <= 32)
                this._VendorInfoExtended = result;
            else {
                this._VendorInfoExtended = VendorInfoExtended.replace(";*mPos*;", ";;");
                BaxiDebug.Print("VendorInfoExtended is too long. Truncating '" + result + "' to '" + this._VendorInfoExtended
                        + "'");
            }
        } else {
            this._VendorInfoExtended = VendorInfoExtended;
        }
    }

    public int getTraceLevel() {
        return this._TraceLevel;
    }

    /**
     * Also pushes the level into BaxiDebug through enTraceLevel.setFromIntValue, so debug output
     * follows the setting at once.
     */
    public void setTraceLevel(int TraceLevel) {
        this._TraceLevel = TraceLevel;
        BaxiDebug.setTraceLevel(enTraceLevel.setFromIntValue(TraceLevel));
    }

    public int getBaudRate() {
        return this._BaudRate;
    }

    public void setBaudRate(int BaudRate) {
        this._BaudRate = BaudRate;
    }

    public int getComPort() {
        return this._ComPort;
    }

    public void setComPort(int ComPort) {
        this._ComPort = ComPort;
    }

    public String getDeviceString() {
        return this._DeviceString;
    }

    public void setDeviceString(String deviceString) {
        this._DeviceString = deviceString;
    }

    /**
     * True only when the stored value is exactly 1.
     */
    public boolean getCardInfoAll() {
        return this._cardInfoAll == 1;
    }

    /**
     * Stores 1 or 0, replacing the -1 sentinel, so once this is called a later
     * readPropertiesFromIniFile no longer overrides the value.
     */
    public void setCardInfoAll(boolean cardInfoAll) {
        this._cardInfoAll = cardInfoAll ? 1 : 0;
    }

    public int getCardInfoAllAsInt() {
        return this._cardInfoAll;
    }

    public void setCardInfoAll(int cardInfoAll) {
        this._cardInfoAll = cardInfoAll;
    }

    public int getSocketListenerPort() {
        return this._socketListenerPort;
    }

    public void setSocketListenerPort(int socketListenerPort) {
        this._socketListenerPort = socketListenerPort;
    }

    public int getLogAutoDeleteDays() {
        return this._logAutoDeleteDays;
    }

    public void setLogAutoDeleteDays(int logAutoDeleteDays) {
        this._logAutoDeleteDays = logAutoDeleteDays;
    }

    public int getAlwaysUseTotalAmountInExtendedLM() {
        return this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM;
    }

    public void setAlwaysUseTotalAmountInExtendedLM(int AlwaysUseTotalAmountInExtendedLM) {
        this._DeviceAttribute.AlwaysUseTotalAmountInExtendedLM = AlwaysUseTotalAmountInExtendedLM;
    }

    public int getMPosReceipt() { return this._DeviceAttribute.mPosReceipt; }

    public void setMPosReceipts(int mPosReceipt) {this._DeviceAttribute.mPosReceipt = mPosReceipt;}

    public int getHostPort() {
        return this._HostPort;
    }

    public void setHostPort(int HostPort) {
        this._HostPort = HostPort;
    }

    public int getIndicateEotTransaction() {
        return this._IndicateEotTransaction;
    }

    public void setIndicateEotTransaction(int IndicateEotTransaction) {
        this._IndicateEotTransaction = IndicateEotTransaction;
    }

    public int getCutterSupport() {
        return this._DeviceAttribute.CutterSupport;
    }

    public void setCutterSupport(int CutterSupport) {
        this._DeviceAttribute.CutterSupport = CutterSupport;
    }

    public int getPrinterWidth() {
        return this._DeviceAttribute.PrinterWidth;
    }

    public void setPrinterWidth(int PrinterWidth) {
        this._DeviceAttribute.PrinterWidth = PrinterWidth;
    }

    public int getDisplayWidth() {
        return this._DeviceAttribute.DisplayWidth;
    }

    public void setDisplayWidth(int DisplayWidth) {
        this._DeviceAttribute.DisplayWidth = DisplayWidth;
    }

    public int getPowerCycleCheck() {
        return this._PowerCycleCheck;
    }

    public void setPowerCycleCheck(int PowerCycleCheck) {
        this._PowerCycleCheck = PowerCycleCheck;
    }

    public int getTidSupervision() {
        return this._TidSupervision;
    }

    public void setTidSupervision(int TidSupervision) {
        this._TidSupervision = TidSupervision;
    }

    public int getAutoGetCustomerInfo() {
        return this._DeviceAttribute.AutoGetCustomerInfo;
    }

    public void setAutoGetCustomerInfo(int AutoGetCustomerInfo) {
        this._DeviceAttribute.AutoGetCustomerInfo = AutoGetCustomerInfo;
    }

    public int getTerminalReady() {
        return this._DeviceAttribute.TerminalReady;
    }

    public void setTerminalReady(int TerminalReady) {
        this._DeviceAttribute.TerminalReady = TerminalReady;
    }

    public int getPreventLoyaltyFromPurchase() {
        return this._DeviceAttribute.PreventLoyaltyFromPurchase;
    }

    public void setPreventLoyaltyFromPurchase(int PreventLoyaltyFromPurchase) {
        this._DeviceAttribute.PreventLoyaltyFromPurchase = PreventLoyaltyFromPurchase;
    }

    public int getPinByPass() {
        return this._DeviceAttribute.PinByPass;
    }

    public void setPinByPass(int PinByPass) {
        this._DeviceAttribute.PinByPass = PinByPass;
    }

    /**
     * Wraps _Version in a fixed prefix and suffix; the bare _Version is what
     * fillInDeviceAttributes sends to the controller.
     */
    public String getVersion() {
        return "BAXI.ANDROID: " + this._Version + " <C> Nets";
    }

    public String getTermType() {
        return this._TerminalType;
    }

    public String getTerminalID() {
        return this._TerminalID;
    }

    public void setTerminalID(String terminalID) {
        this._TerminalID = terminalID;
    }

    public String getSiteID() {
        return this._SiteID;
    }

    public String getTerminalSwcVersion() {
        return this._TerminalSwcVersion;
    }

    protected void setTerminalSwcVersion(String terminalSwcVersion) {
        this._TerminalSwcVersion = terminalSwcVersion;
    }

    public byte[] getTerminalDeviceData_TLD() {
        return this._TerminalDeviceData_TLD;
    }

    public String getMethodRejectInfo() {
        return this._MethodRejectInfo;
    }

    public int getMethodRejectCode() {
        return this._MethodRejectCode;
    }

    public int getUseDisplayTextID() {
        return this._DeviceAttribute.UseDisplayTextID;
    }

    public void setUseDisplayTextID(int UseDisplayTextID) {
        this._DeviceAttribute.UseDisplayTextID = UseDisplayTextID;
    }

    public int getUseExtendedLocalMode() {
        return this._DeviceAttribute.UseExtendedLocalMode;
    }

    public void setUseExtendedLocalMode(int UseExtendedLocalMode) {this._DeviceAttribute.UseExtendedLocalMode = UseExtendedLocalMode;}

    public String getSerialDriver() {
        return this._SerialDriver;
    }

    public void setSerialDriver(String SerialDriver) {
        this._SerialDriver = SerialDriver;
    }

    public int getUseSplitDisplayText() {
        return this._DeviceAttribute.UseSplitDisplayText;
    }

    public void setUseSplitDisplayText(int UseSplitDisplayText) {
        this._DeviceAttribute.UseSplitDisplayText = UseSplitDisplayText;
    }

    public int getLinkControlTimeout() {
        return linkControlTimeout;
    }

    public void setLinkControlTimeout(int linkControlTimeout) {
        this.linkControlTimeout = linkControlTimeout;
    }

    /**
     * Same as dispose(true): stops all threads and frees logs and terminal IO without sending any
     * close messages.
     */
    public void dispose() {
        dispose(true);
    }

    /**
     * With false nothing is released at all.
     */
    protected void dispose(boolean stopThreads) {
        if (stopThreads) releaseAllInternalResources();
    }

    /**
     * Pure delegation to TLDParser.getTLDTag; it does not touch instance state and works before
     * open().
     */
    public byte[] getTLDTag(byte[] tldField, byte[] tag) {
        return TLDParser.getTLDTag(tldField, tag);
    }

    /**
     * Reports an error to the log, the terminal link and the listeners; the message carries a line
     * separator at its end so it prints as its own line.
     */
    protected void ctrlError(int ErrorCode) {
        String dbg_msg = "ERROR: " + Integer.toString(ErrorCode) + " " + NetsError.getErrorString(ErrorCode) + System.getProperty("line.separator");
        if (this.fileAccessBaxiCtrl != null) this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, dbg_msg);
        // The if/else chain below has no braces and belongs entirely to this null check; the three
        // events after it fire even when there is no terminal IO.
        if (this.terminalIO != null)
            if (ErrorCode == NetsError.ERR_CLOSE_REJECTED) {
                // A rejected close only disconnects the link instead of calling close(false).
                this.terminalIO.disconnect();
            } else if (isConnectionKeptOnError(ErrorCode) || (this.getSerialDriver().equalsIgnoreCase(TerminalIOTypes.USB) && ErrorCode == NetsError.ERR_UNEXPECTED_TERMINAL_FRAME)) {
                // socket errors and USB 7012 keep the connection open
            } else {
                // Every other error closes the terminal IO with false, unlike the close(true) used
                // in releaseAllInternalResources.
                this.terminalIO.close(false);
            }
        // Every error fans out to three listener events, display text, print text and error, using
        // the same formatted message.
        eventDispatcher.fire_OnDisplayText(3, ErrorCode, dbg_msg);
        eventDispatcher.fire_OnPrintText(dbg_msg);
        eventDispatcher.fire_OnError(ErrorCode, NetsError.getErrorString(ErrorCode));
    }

    /**
     * Returns 1 only when validation, every log initialisation, terminal IO open and both
     * controller exchanges succeed; otherwise 0 with a reject code or error event recorded. A call
     * after an earlier open reuses the existing terminal IO and threads and creates only what is
     * missing.
     */
    public int open() {
        // NetsError gets the app's external-files directory first, then the trace level and log
        // prefix in initializePart2 after validation.
        NetsError.getInstance().initializePart1(_applicationContext.getExternalFilesDir(null).getAbsolutePath());
        int retval = 0;
        int openOk = 1;

        this._exitThread = false;
        // Allocation is keyed on controllerThread, while allocateBasicInternalResources itself
        // fills only missing pieces, so repeated calls are harmless.
        if (!isBasicInternalResourcesAllocated()) {
            allocateBasicInternalResources();
        }
        int val = this._inputValidator.validateForOpen();

        // Both branches record the validation result, so a passing validation stores NOT_SET and
        // clears the reject info of any earlier call.
        if (val == MethodReject.NOT_SET) {
            openOk = 1;
            ctrlRejectMethodCall(val);
        } else {
            openOk = 0;
            ctrlRejectMethodCall(val);
        }
        NetsError.getInstance().initializePart2(this._TraceLevel, this._LogFilePrefix);

        // With trace level LOG_NEVER no log file is initialised and the event dispatcher is not
        // given the log; otherwise each of the four logs is tried even after one fails, and any
        // failure clears openOk.
        if (openOk != 0 && this._TraceLevel != enTraceLevel.LOG_NEVER.getValue()) {
            if (this.fileAccessBaxiCtrl.initialize(this._TraceLevel, this._LogFilePrefix + "Bax")) {
                this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ALWAYS, this.fileAccessBaxiCtrl.getHeader());
                this.fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
            } else {
                ctrlError(NetsError.ERR_LOG_DIR_CREATE);
                openOk = 0;
            }
            if (this.fileAccessApplCtrl.initialize(this._TraceLevel, this._LogFilePrefix + "Appl")) {
                this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ALWAYS, this.fileAccessApplCtrl.getHeader());
                this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
                this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ALWAYS, SystemInfo.getSystemInformation());
                this.fileAccessApplCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
            } else {
                ctrlError(NetsError.ERR_LOG_DIR_CREATE);
                openOk = 0;
            }
            if (this.fileAccessLinkCtrl.initialize(this._TraceLevel, this._LogFilePrefix + "Link")) {
                this.fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_ALWAYS, this.fileAccessLinkCtrl.getHeader());
                this.fileAccessLinkCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
            } else {
                ctrlError(NetsError.ERR_LOG_DIR_CREATE);
                openOk = 0;
            }
            if (this.fileAccessHostCtrl.initialize(this._TraceLevel, this._LogFilePrefix + "Host")) {
                this.fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_ALWAYS, this.fileAccessHostCtrl.getHeader());
                this.fileAccessHostCtrl.writeToLog(enTraceLevel.LOG_ERR, "");
            } else {
                ctrlError(NetsError.ERR_LOG_DIR_CREATE);
                openOk = 0;
            }
            writeUserCommandToLog("Open()");
            this.eventDispatcher.setFileAccessBaxiCtrl(this.fileAccessBaxiCtrl);
        }
        // The terminal IO and link layer are built only once per instance lifetime between
        // releases; TCPIP and BLUETOOTH both use the TCP link layer, USB the USB one.
        if (openOk != 0 && this.terminalIO == null) {
            if (this._SerialDriver.equalsIgnoreCase(TerminalIOTypes.TCPIP)) {
                this.terminalIO = new TcpServerWrapperIO(this._msgQueueMap, this._socketListenerPort, this.fileAccessLinkCtrl);
            } else if (this._SerialDriver.equalsIgnoreCase(TerminalIOTypes.BLUETOOTH)) {
                this.terminalIO = new PCLTcpServerWrapperIO(this._msgQueueMap, this._socketListenerPort, this.fileAccessLinkCtrl, this._applicationContext);
            } else if (this._SerialDriver.equalsIgnoreCase(TerminalIOTypes.USB)) {
                // The USB variant also reads a "TerminalVendor" value from the property handler,
                // which is not among the settings loaded or saved by this class.
                this.terminalIO = new USBWrapperIO(this._msgQueueMap, this._DeviceString, BaxiPropertyHandler.getInstance().getPropertyAsString("TerminalVendor"), this.fileAccessLinkCtrl, this._applicationContext);
            } else {
                NetsError.getInstance().fatal("No such CommunicationDriver defined");
            }
            if (this._SerialDriver.equalsIgnoreCase(TerminalIOTypes.USB)) {
                this.linkLayerThread = new DFS13LinkLayerUSBSM(this._msgQueueMap, this.terminalIO, this.fileAccessLinkCtrl);
                this.linkLayerThread.setPriority(Thread.NORM_PRIORITY);
                this.linkLayerThread.start();
            } else {
                this.linkLayerThread = new DFS13LinkLayerTcpSM(this._msgQueueMap, this.terminalIO, this.fileAccessLinkCtrl);
                this.linkLayerThread.setPriority(Thread.NORM_PRIORITY);
                this.linkLayerThread.start();
            }
        }

        // The controller, host and listener threads are started whether or not validation passed,
        // so after a failed open() isBasicInternalResourcesAllocated already returns true.
        if (this.controllerThread == null) {
            // Must run before the controller is built, since the controller takes the attributes
            // object at construction.
            fillInDeviceAttributes(this._DeviceAttribute);

            this.controllerThread = new DFS13_ControllerSM(this._DeviceAttribute, this._PowerCycleCheck, this._TidSupervision, this._msgQueueMap, this.fileAccessApplCtrl, this._applicationContext, this._SerialDriver);
            this.controllerThread.setPriority(Thread.NORM_PRIORITY);
            this.controllerThread.start();
        }
        if (this.hostThread == null) {
            this.hostThread = new HostSM(this._msgQueueMap);
            this.hostThread.setPriority(Thread.NORM_PRIORITY);
            this.hostThread.start();
        }
        if (this.baxiCtrlMsgThread == null) {
            this.baxiCtrlMsgThread = new BaxiCtrlMsgListener(this.fileAccessBaxiCtrl, this._msgQueueMap, this.eventDispatcher, this);
            this.baxiCtrlMsgThread.start();
        } else if (!this.baxiCtrlMsgThread.isAlive()) {
            this.baxiCtrlMsgThread.start();
        }
        // First exchange: any reply other than ACCEPT to OPEN_REQUEST is recorded as ALREADY_OPEN
        // and stops the open sequence.
        if (openOk != 0) {
            GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_OPEN_REQUEST);
            this._msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Open", cmd);
            GuiCommandResp.Status res = statusFromController();

            if (res != GuiCommandResp.Status.ACCEPT) {
                ctrlRejectMethodCall(MethodReject.ALREADY_OPEN);
                openOk = 0;
            }
        }
        if (openOk != 0) {
            // The host state machine is started before the terminal IO is opened, using the host
            // port and address; 60000 is passed through as given.
            this.hostThread.startHostSM(this._HostPort, this._HostIpAddress, 60000, this.fileAccessHostCtrl);

            // The terminal IO gets the COM port, baud rate and device string whatever driver was
            // chosen.
            if (!this.terminalIO.open(this._ComPort, this._BaudRate, this._DeviceString)) {
                ctrlError(NetsError.ERR_OPEN_TERMINAL_IO_FAIL);
                openOk = 0;
            }
            if (openOk != 0) {
                GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_OPEN);
                this._msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Open", cmd);
                GuiCommandResp.Status res = statusFromController();

                // Second exchange: only ACCEPT to GUICMD_OPEN makes the open succeed; anything
                // else is reported as ERR_OPEN_REJECTED through ctrlError.
                if (res == GuiCommandResp.Status.ACCEPT) {
                    retval = 1;
                } else {
                    ctrlError(NetsError.ERR_OPEN_REJECTED);
                    openOk = 0;
                }
            }
        }

        // openOk still 1 here means every step passed, so this yields the same result as the
        // retval set on ACCEPT.
        if (openOk == 1) {
            retval = 1;
        }
        return retval;
    }

    /**
     * Reports only the terminal IO state, so it is false before the first open() and after close()
     * or dispose(), when terminalIO is null.
     */
    public synchronized boolean isOpen() {
        if (this.terminalIO != null) {
            return this.terminalIO.isOpen();
        }
        return false;
    }

    /**
     * Always returns 1 and always sleeps 500 ms, even when nothing was allocated.
     */
    public int close() {
        if (isBasicInternalResourcesAllocated()) {
            writeUserCommandToLog("Close()");
            // The controller reference is saved because releaseAllInternalResources clears the
            // field, and it is still needed for the join below.
            DFS13_ControllerSM controller = this.controllerThread;
            releaseAllInternalResources();
            // The same GUICMD_CLOSE object is posted to both the controller queue and the
            // low-level queue, which still exist because release does not touch the queue map.
            GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_CLOSE);
            this._msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("BaxiCtrl.Close", cmd);
            this._msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send("BaxiCtrl.Close", cmd);
            // The controller ends first, so the disconnect that closing the terminal IO raised
            // reaches the listener before its CLOSE does.
            try {
                // Waits at most FIVE_SECONDS (5000 ms) for the controller to end; after the
                // timeout close() carries on regardless.
                controller.join(FIVE_SECONDS);
            } catch (InterruptedException e) {
                BaxiDebug.Print("Thread interrupted when closing Baxi!");
            }

            // Host and message-listener threads are closed through their queues only after the
            // controller join, so their CLOSE arrives after messages the controller raised while
            // ending.
            CloseMessage closeMsg = new CloseMessage();
            this._msgQueueMap.getMessageQueueHandler(QueueType.HOST).send("BaxiCtrl.Close", closeMsg);
            this._msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL_MSG_REC).send("BaxiCtrl.Close", closeMsg);
            // Dropping the map reference makes the next open() fetch and re-initialise the queue
            // map.
            if (this._msgQueueMap != null) {
                this._msgQueueMap = null;
            }
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            BaxiDebug.Print("Thread interrupted when closing Baxi!");
        }

        return 1;
    }

    /**
     * Returns 0 without recording any reject when open() has not allocated resources, unlike
     * transferAmount, which records NOT_ACTIVE.
     */
    public int administration(AdministrationArgs args) {
        int retval = 0;
        if (isBasicInternalResourcesAllocated()) {
            writeUserCommandToLog("Administration(0x" + Conversions.toHex(args.AdmCode) + ", " + args.OperID + ")");

            // Only the admin code and operator id are validated; OptionalData is copied into the
            // command unchecked.
            int val = this._inputValidator.validateForAdmin(args.AdmCode, args.OperID);
            if (val == MethodReject.NOT_SET) {
                GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_ADMINISTRATION);

                cmd.setOperID(args.OperID);
                cmd.setAdminCode(args.AdmCode);
                cmd.setOptionalData(args.OptionalData);
                retval = tryCommand(cmd);
            } else {
                ctrlRejectMethodCall(val);
            }
        }
        return retval;
    }

    public int transferAmount(TransferAmountArgs args) {
        // The command is built before the allocation check, but it is used only on the allocated
        // path.
        GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_TRANSACTION);
        if (isBasicInternalResourcesAllocated()) {
            writeUserCommandToLog("TransferAmount(" + args.getOperID() + ", 0x" + Conversions.toHex(args.getType1()) + ", " + Integer.toString(args.getAmount1()) + ", 0x" +
                    Conversions.toHex(args.getType2()) + ", " + Integer.toString(args.getAmount2()) + ", 0x" + Conversions.toHex(args.getType3()) + ", " +
                    Integer.toString(args.getAmount3()) + ", " + args.getHostData() + ", " + args.getArticleDetails() + ", " +
                    args.getPaymentConditionCode() + ", " + args.getAuthCode() + ", " + args.getOptionalData() + ")");

            cmd.setOperID(args.getOperID());
            cmd.setType1(args.getType1());
            cmd.setAmount1(args.getAmount1());
            cmd.setType2(args.getType2());
            cmd.setAmount2(args.getAmount2());
            cmd.setType3(args.getType3());
            cmd.setAmount3(args.getAmount3());
            cmd.setData(args.getHostData());
            cmd.setArticleDetails(args.getArticleDetails());
            cmd.setPaymentConditionCode(args.getPaymentConditionCode());
            cmd.setAuthCode(args.getAuthCode());
            cmd.setOptionalData(args.getOptionalData());

            // Validation runs on the filled command, so every copied field is available to
            // InputValidator.
            int val = this._inputValidator.validateForTransferAmount(cmd);
            if (val == MethodReject.NOT_SET) {
                return tryCommand(cmd);
            }
            ctrlRejectMethodCall(val);
        } else {
            // The only command method here that records NOT_ACTIVE when open() has not allocated
            // resources.
            ctrlRejectMethodCall(MethodReject.NOT_ACTIVE);
        }
        return 0;
    }

    public int sendTLD(SendTldArgs args) {
        int retValue = 0;
        // Null arguments and a non-allocated state both return 0 without recording a reject code.
        if (args == null) return retValue;
        if (isBasicInternalResourcesAllocated()) {
            // The TLD bytes are turned into a String with the platform default charset only for
            // the log line.
            String inTLD = new String(args.getTldField());
            writeUserCommandToLog("SendTLD(" + args.getTldType() + ", " + inTLD + ")");
            // Three checks in order, each with its own reject code: the type name must map to a
            // known type, the field must validate for that type, and the built command must not be
            // GUICMD_INVALID.
            TLDParser.enType tldType = TLDParser.getTldTypeFromString(args.getTldType());
            if (tldType != TLDParser.enType.NOT_SET) {
                if (TLDParser.validateTldField(tldType, args.getTldField())) {
                    GuiCommand cmd = TLDParser.buildGuiCmdSendDataFromTLD(tldType, args.getTldField());
                    if (cmd.getCmd() != GuiCommand.enCommand.GUICMD_INVALID) {
                        retValue = tryCommand(cmd);
                    } else {
                        ctrlRejectMethodCall(MethodReject.ARG_TLD_COULD_NOT_BUILD);
                    }
                } else {
                    ctrlRejectMethodCall(MethodReject.ARG_TLD_BAD_FIELD_VALUE);
                }
            } else {
                ctrlRejectMethodCall(MethodReject.ARG_TLD_UNKNOWN_TYPE);
            }
        }

        return retValue;
    }

    public int sendJson(SendJsonArgs args) {
        int retVal = 0;
        if (isBasicInternalResourcesAllocated()) {
            try {
                // The data must parse as a JSON object; arrays, primitives and malformed text are
                // all rejected as ARG_JSON_BAD_FIELD_VALUE before anything is logged.
                JsonParser parser = new JsonParser();
                JsonElement el = parser.parse(args.getJsonData());
                if (!el.isJsonObject()) {
                    ctrlRejectMethodCall(MethodReject.ARG_JSON_BAD_FIELD_VALUE);
                    return retVal;
                }
            } catch (JsonSyntaxException e) {
                ctrlRejectMethodCall(MethodReject.ARG_JSON_BAD_FIELD_VALUE);
                return retVal;
            }
            // Only data that is both longer than JSON_ITU_PRINT_MAXIMUM_DATA_TOTAL_LENGTH and
            // contains JSON_TAG_PRINT_MESSAGE takes the chunked path; shorter print messages go
            // through the single-command path below.
            if (args.getJsonData().length() > ECRPrintJsonParser.JSON_ITU_PRINT_MAXIMUM_DATA_TOTAL_LENGTH && args.getJsonData().contains(ECRPrintJsonParser.JSON_TAG_PRINT_MESSAGE)) {
                // Any chunks left from an earlier oversized print are discarded before the new
                // message is split.
                cleanUpJsonMessagesToSendList();
                LinkedList<GuiCommand> guiCmdList = ECRPrintJsonParser.renderECRPrintJsonMsg(args.getJsonData(), ECRPrintJsonParser.JSON_ITU_PRINT_MAXIMUM_DATA_TOTAL_LENGTH);
                if (guiCmdList != null) {
                    this._jsonMessagesToSendList.addAll(guiCmdList);
                    writeUserCommandToLog("SendJson(" + args.getJsonData() + ")");
                    // Sends only the first chunk; each later call to sendPendingPrintJsonMsg sends
                    // the next one.
                    retVal = sendPendingPrintJsonMsg();
                } else {
                    ctrlRejectMethodCall(MethodReject.ARG_JSON_BAD_FIELD_VALUE);
                }
            } else {
                writeUserCommandToLog("SendJson(" + args.getJsonData() + ")");
                GuiCommand cmd = DFS13JsonParser.buildGuiCmdSendDataFromJson(args.getJsonData());
                // A single command is sent only when it was built and is a bank-mode send-data
                // request; other valid JSON objects are rejected.
                if (cmd != null && DFS13JsonParser.isBankModeSendDataJsonRequest(cmd)) {
                    retVal = tryCommand(cmd);
                } else {
                    ctrlRejectMethodCall(MethodReject.ARG_JSON_BAD_FIELD_VALUE);
                }
            }
        } else {
            ctrlRejectMethodCall(MethodReject.NOT_ACTIVE);
        }
        return retVal;
    }

    public int transferCardData(TransferCardDataArgs args) {
        GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_TRANSFER_CARDDATA);
        if (isBasicInternalResourcesAllocated()) {
            // The track data is logged as *** so card data does not reach the log files.
            writeUserCommandToLog("TransferCardData(0x" + Conversions.toHex(args.getTrackType()) + ", ***)");
            int val = this._inputValidator.validateForTransferCardData(args.getTrackType(), args.getTrackData());
            if (val == MethodReject.NOT_SET) {
                // The track type is cast to byte, so only its low eight bits reach the command
                // after validation.
                cmd.setTrackType((byte) args.getTrackType());
                cmd.setTrackData(args.getTrackData());
                return tryCommand(cmd);
            }
            ctrlRejectMethodCall(val);
        }
        return 0;
    }

    /**
     * Validated on admin code and operator id only; returns 0 without a reject code when open()
     * has not allocated resources.
     */
    public int biBAdministration(BiBAdministrationArgs args) {
        if (isBasicInternalResourcesAllocated()) {
            writeUserCommandToLog("BiBAdministration(0x" + Conversions.toHex(args.AdmCode) + ", " + args.OperID + ")");

            int val = this._inputValidator.validateForBibAdmin(args.AdmCode, args.OperID);
            if (val == MethodReject.NOT_SET) {
                GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_BIB_ADMINISTRATION);

                cmd.setOperID(args.OperID);
                cmd.setAdminCode(args.AdmCode);
                return tryCommand(cmd);
            }
            ctrlRejectMethodCall(val);
        }
        return 0;
    }

    /**
     * The whole args object goes to the validator, and only amount and transaction data are copied
     * into the command.
     */
    public int biBTransaction(BiBTransactionArgs args) {
        if (isBasicInternalResourcesAllocated()) {
            writeUserCommandToLog("BiBTransaction(" + Integer.toString(args.getAmount()) + ", " + args.getTransactionData() + ")");

            int val = this._inputValidator.validateForBibTransaction(args);
            if (val == MethodReject.NOT_SET) {
                GuiCommand cmd = new GuiCommand(GuiCommand.enCommand.GUICMD_BIB_TRANSACTION);

                cmd.setBibAmount(args.getAmount());
                cmd.setBibData(args.getTransactionData());
                return tryCommand(cmd);
            }
            ctrlRejectMethodCall(val);
        }
        return 0;
    }

    public void addBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
        this.eventDispatcher.addBaxiCtrlEventListener(listener);
    }

    public void removeBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
        this.eventDispatcher.removeBaxiCtrlEventListener(listener);
    }

    public String getTerminalSerialNumber() {
        return this._TerminalSerialNumber;
    }

    public void setTerminalSerialNumber(String terminalSerialNumber) {
        this._TerminalSerialNumber = terminalSerialNumber;
    }

    /**
     * A listener set here is used by open() instead of creating a new one, and is started there if
     * it is not running.
     */
    protected void setBaxiCtrlMsgListener(BaxiCtrlMsgListener baxiCtrlMsgListener) {
        this.baxiCtrlMsgThread = baxiCtrlMsgListener;
    }

    protected void setTerminalType(String terminalType) {
        this._TerminalType = terminalType;
    }

    protected void setTerminalDeviceDataTLD(byte[] terminalDeviceDataTLD) {
        this._TerminalDeviceData_TLD = terminalDeviceDataTLD;
    }

    protected void setSiteID(String siteID) {
        this._SiteID = siteID;
    }

    protected BaxiCtrlMsgListener getBaxiCtrlMsgListener() {
        return this.baxiCtrlMsgThread;
    }

    /**
     * Returns 1 when nothing is pending; otherwise sends the front chunk through tryCommand and
     * returns its result.
     */
    protected int sendPendingPrintJsonMsg() {
        int retVal = 1;
        if (this._jsonMessagesToSendList != null && this._jsonMessagesToSendList.size() > 0) {
            GuiCommand guiCmd = this._jsonMessagesToSendList.getFirst();
            retVal = tryCommand(guiCmd);
            // The chunk is removed whatever tryCommand returned, so a rejected chunk is not
            // retried and the next call moves on to the following one.
            this._jsonMessagesToSendList.removeFirst();
        }
        return retVal;
    }

    /**
     * Clearing is skipped for an empty or null list; the list itself is kept for reuse.
     */
    protected void cleanUpJsonMessagesToSendList() {
        if (this._jsonMessagesToSendList != null && this._jsonMessagesToSendList.size() > 0)
            this._jsonMessagesToSendList.clear();
    }

    /**
     * Declared last but initialised like the other string settings: "-1" from resetAllProperties,
     * then the "DeviceString" property, and passed to the USB IO and to terminal IO open().
     */
    String _DeviceString;
}
