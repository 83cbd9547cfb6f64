package eu.quamera.baxi.ef;

import android.content.Context;

import eu.quamera.baxi.client.AdministrationArgs;
import eu.quamera.baxi.client.BaxiCtrl;
import eu.quamera.baxi.client.SendJsonArgs;
import eu.quamera.baxi.client.SendTldArgs;
import eu.quamera.baxi.client.TransferAmountArgs;
import eu.quamera.baxi.client.TransferCardDataArgs;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.util.EventListenerList;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

// ----------------------------------------------------------------------------
/**
 * Extra Functionality (EF) Controller (Client) and Dispatcher class for the Nets EPAS
 * Baxi II event and notification system.
 *
 */
public class BaxiEF extends BaxiCtrl
{
    private EFState state = EFState.IDLE;
    private TransferCardDataArgs tCDargs = null;
    private CardInfoAllArgs cIAArgs = null;
    private TransferAmountArgs cachedTAArgs = null;
    /**
     * This is the issuer id set used by the CardInfo command. Replacing the set keeps the caller's
     * reference, so later changes through the add and remove methods reach that same set.
     */
    Set<Integer> cgiIssuerIDSet = new HashSet<Integer>();

    private BaxiEFEventDispatcher efEventDispatcher = new BaxiEFEventDispatcher(new EventListenerList());
    static final int ADM_CANCEL = 0x3132 ;

    static final int ADM_FINISH = 0x313b;

    static final int CARD_REQUEST = 1011;

    static final int REJECTED = 0;

    static final int APPROVED = 1;

    public BaxiEF(Context context)
    {
        super(context);
        // The base class must fire events through the EF dispatcher so that the EF listeners see
        // them.
        super.eventDispatcher = efEventDispatcher;
    }


    /**
     * Sends the VAS command with VAS Group id CustomerInfo, CardValidation, InformationField1, PspCommand, CustomerId,
     * and PspVasIdCustomerInfo to PTS.
     * @return Returns 1 on success, 0 on failure
     */
    int sendCustomerInfo()
    {
        final TLDCommand cmd[] = { TLDCommand.VASCustomerInfo, TLDCommand.PspCommand,
                TLDCommand.CustomerId, TLDCommand.InformationField1,
                TLDCommand.CardValidation, TLDCommand.PspVasIdCustomerInfo };

        SendTldArgs args = new SendTldArgs();
        args.setTldType("REQ");

        try {
            // If encoding fails, the error is reported but the request is still sent with whatever
            // field the args hold.
            args.setTldField(TLDCommand.getCommandListAsBytes(cmd));
        } catch (UnsupportedEncodingException e) {
            NetsError.getInstance().fatal("Extra Functionality could not understand TLD encoding");

        }
        return super.sendTLD(args);
    }

    /**
     * Sends the VAS Command and its VAS Group id.
     * @return Returns 1 on success, 0 on failure
     */
    int sendCardInfoAllTags()
    {
        final TLDCommand cmd = TLDCommand.CardInfoAllTags;

        SendTldArgs args = new SendTldArgs();
        args.setTldType("REQ");

        try {
            args.setTldField(cmd.getBytes());
        } catch (UnsupportedEncodingException e) {
            NetsError.getInstance().fatal("Extra Functionality could not understand TLD encoding");

        }
        return super.sendTLD(args);
    }

    /**
     * Processes the pending transferCardData command, which can be changed or accepted.
     */
    void sendTransferCardData()
    {
        // The arguments are held only while card info is being collected. If nothing is pending,
        // nothing is sent.
        if(getTCDArgs() != null)
            super.transferCardData(getTCDArgs());
    }

    @Override
    public int open()
    {
        // The EF message listener is built only once. A later open reuses it rather than
        // reallocating the queue map.
        if(super.getBaxiCtrlMsgListener() == null)
        {
            super.allocateBasicInternalResources();
            _msgQueueMap = NetsMessageQueueMap.getInstance();
            _msgQueueMap.init(fileAccessBaxiCtrl);

            // The listener gets this instance so that incoming replies can move the EF state and
            // read the cached arguments.
            super.setBaxiCtrlMsgListener(new BaxiEFMsgListener(fileAccessBaxiCtrl, _msgQueueMap,
                    efEventDispatcher, this));
        }
        return super.open();
    }
    /**
     * transferCardData Method for Credit/Debit Card.
     * Uses the card information provided by this call in order to
     * work out what data needs to be sent to BaxiII and then sends this
     * data to BaxiII.
     * @param args
     * @return Returns 1 on success, 0 on failure
     */
    public int transferCardData(TransferCardDataArgs args)
    {
        int validatorMethodReject;

        // Cases are matched by state value, so the default case comes first only in the source and
        // is used just for states not listed.
        switch(state)
        {
            default:
                NetsError.getInstance().fatal("Non-existing state in BAXIEF TransferCardData");
                break;
            case IDLE:
                validatorMethodReject = _inputValidator.validateForTransferCardData(args.getTrackType(), args.getTrackData());
                // -1 means the card data passed validation
                if(validatorMethodReject == -1)
                {
                    // When card-info-all is off, valid card data in IDLE goes to the base
                    // controller as it is.
                    if(super.getCardInfoAll() == true)
                    {
                        // The state must become EFDATA and the arguments must be cached before the
                        // request goes out, because the reply handler reads them.
                        createCardInfoAllArgs();
                        setTCDArgs(args);
                        return sendCardInfoAllTags();
                    }
                    return super.transferCardData(args);
                }
                else
                {
                    ctrlRejectMethodCall(validatorMethodReject);
                }
                break;
            case TRANSACTION:
                return super.transferCardData(args);

            // In EFDATA only one card lookup can be pending, so a second call is rejected.
            case EFDATA:
                // 7998: busy collecting EF data
                ctrlRejectMethodCall(EFMethodReject.EF_BUSY);
                break;
        }
        return 0;

    }

    /**
     * Instantiate new CardInfoAllArgs and set the state of BaxiEF to EFDATA
     */
    void createCardInfoAllArgs()
    {
        setState(EFState.EFDATA);
        setCIAArgs(new CardInfoAllArgs(this));
    }

    /**
     * Logs a method reject and stores its code and description
     * @param rejectCode
     */
    protected void ctrlRejectMethodCall(int rejectCode)
    {
        // The code and text are kept so the caller can read why the last call returned 0.
        String s = "Method Reject:" + Integer.toString(rejectCode) + " " + EFMethodReject.getMethodRejectString(rejectCode);
        if(fileAccessBaxiCtrl != null)
            fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_ERR, s);
        _MethodRejectCode = rejectCode;
        _MethodRejectInfo = EFMethodReject.getMethodRejectString(rejectCode);
    }

    /**
     * Sends a transferAmount command to this method. If the current BaxiEF state is in the transaction state.
     * This method will call the superclass's transferAmount method.
     * @param args
     * @return Returns 1 on success, 0 on failure
     */
    public int transferAmount(TransferAmountArgs args)
    {
        // In EFDATA only one transferAmount is cached and 1 is returned without sending. A second
        // call is rejected with 7998.
        if(state == EFState.EFDATA)
        {
            if(getCachedTAArgs() != null)
            {
                ctrlRejectMethodCall(EFMethodReject.EF_BUSY);
                return 0;
            }
            else
            {
                setCachedTAArgs(args);
                return 1;
            }
        }
        else
        {
            // Any state other than EFDATA moves to TRANSACTION, including IDLE, so later card data
            // goes straight through.
            state = EFState.TRANSACTION;
            return super.transferAmount(args);
        }
    }

    /**
     * Starts the administration method.
     * @param args Containing appropriate AdmCode, and if required, a user name and pin.
     * @return Returns 1 if success, 0 if method fails.
     */
    public int administration(AdministrationArgs args)
    {
        switch(state)
        {
            default:
                state = EFState.TRANSACTION;
                return super.administration(args);
            case EFDATA:
                // During EF data collection only cancel or finish may proceed. They switch to
                // TRANSACTION so the pending lookup no longer blocks calls.
                if(args.AdmCode == ADM_CANCEL || args.AdmCode == ADM_FINISH)
                {
                    state = EFState.TRANSACTION;
                    return super.administration(args);
                }
                else
                {
                    ctrlRejectMethodCall(EFMethodReject.EF_BUSY);
                    return 0;
                }

        }
    }

    /**
     * Stops the entire system by calling BaxiCtrl.close.
     * @return Returns the return value from super.close
     */
    public int close()
    {
        // The state and the cached arguments are reset before the base close.
        clearEFCache();
        return super.close();
    }

    /**
     * Send a TLD command to BaxiII
     * @param args
     * @return Returns superclass's sendTLD method's result.
     */
    public int sendTLD(SendTldArgs args)
    {
        // These calls are blocked only in EFDATA. Any other state switches to TRANSACTION first.
        switch(state)
        {
            default:
                state = EFState.TRANSACTION;
                return super.sendTLD(args);
            case EFDATA:
                ctrlRejectMethodCall(EFMethodReject.EF_BUSY);
                return 0;

        }
    }

    /**
     * Send a Json command to BaxiII
     * @param args Containing a String in which data is in JSON format
     * @return Returns superclass's sendJSON method's result.
     */
    public int sendJson(SendJsonArgs args)
    {
        switch(state)
        {
            default:
                state = EFState.TRANSACTION;
                return super.sendJson(args);
            case EFDATA:
                ctrlRejectMethodCall(EFMethodReject.EF_BUSY);
                return 0;

        }
    }

    /**
     * A TransferCardDataArgs object which contains the track data
     * @return Returns the transfer CardData
     */
    TransferCardDataArgs getTCDArgs()
    {
        return tCDargs;
    }

    /**
     * @return Returns the CardInfoAllArgs
     */
    CardInfoAllArgs getCIAArgs()
    {
        return cIAArgs;
    }

    /**
     * A TransferCardDataArgs object which contains the track data
     * @param tCDargs Sets the cached transferCardData.
     */
    void setTCDArgs(TransferCardDataArgs tCDargs)
    {
        this.tCDargs = tCDargs;
    }

    /**
     * @param cIAArgs Sets the cached CardInfoAllArgs
     */
    void setCIAArgs(CardInfoAllArgs cIAArgs)
    {
        this.cIAArgs = cIAArgs;
    }

    /**
     * @return The cached TransferAmountArgs argument
     */
    TransferAmountArgs getCachedTAArgs()
    {
        return cachedTAArgs;
    }

    /**
     * Sets the cached TransferAmountArgs object
     * @param cachedTAArgs
     */
    void setCachedTAArgs(TransferAmountArgs cachedTAArgs)
    {
        this.cachedTAArgs = cachedTAArgs;
    }

    /**
     * Clears the cache for the EF
     */
    void clearEFCache()
    {
        // This drops every pending argument and returns to IDLE so that a new lookup can start.
        setCachedTAArgs(null);
        setCIAArgs(null);
        setTCDArgs(null);
        setState(EFState.IDLE);

    }

    /**
     *
     * @param listener The listener you want added to it
     */
    public void addBaxiEFListener(BaxiEFEventListener listener)
    {
        efEventDispatcher.addBaxiEFListener(listener);
    }

    /**
     *
     * @param listener BaxiEF listener to be removed
     */
    public void removeBaxiEFListener(BaxiEFEventListener listener)
    {
        efEventDispatcher.removeBaxiEFListener(listener);
    }

    /**
     * Clears the supported issuer id set, that are used in the CardInfo command
     */
    public void clearCGIIssuerIDSet()
    {
        cgiIssuerIDSet.clear();
    }

    /**
     * Replaces the supported issuer id set
     * @param issuerIDSet
     */
    public void setCGIIssuerIDSet(Set<Integer> issuerIDSet)
    {
        cgiIssuerIDSet = issuerIDSet;
    }

    /**
     *
     * @return The supported issuer id set
     */
    public Set<Integer> getCGIIssuerIDSet()
    {
        return cgiIssuerIDSet;
    }

    /**
     *
     * @param id Remove one item from supported issuer id set
     */
    public void removeFromCGIIssuerIDSet(int id)
    {
        // The int is boxed, so this removes the element and not an index.
        cgiIssuerIDSet.remove(id);
    }

    /**
     *
     * @param id Adds one item into the supported issuer id set
     */
    public void addIntoCGIIssuerIDSet(int id)
    {
        cgiIssuerIDSet.add(id);
    }

    /**
     * State of BaxiEF
     * @return
     */
    EFState getState()
    {
        return state;
    }

    /**
     * Sets the state of BaxiEF
     * @param state
     */
    void setState(EFState state)
    {
        this.state = state;
    }

    /**
     * Sets the TerminalSWCVersion
     * @param terminalSwcVersion
     */
    protected void setTerminalSwcVersion(String terminalSwcVersion)
    {
        this._TerminalSwcVersion = terminalSwcVersion;
    }

    /**
     * Sets the TerminalType
     * @param terminalType
     */
    protected void setTerminalType(String terminalType)
    {
        this._TerminalType = terminalType;
    }

    /**
     * Sets the TerminalDeviceDataTLD
     * @param terminalDeviceDataTLD
     */
    @Override
    protected void setTerminalDeviceDataTLD(byte[] terminalDeviceDataTLD)
    {
        this._TerminalDeviceData_TLD = terminalDeviceDataTLD;
    }

    /**
     * Sets the SiteID
     * @param siteID
     */
    protected void setSiteID(String siteID)
    {
        this._SiteID = siteID;
    }

    /**
     * Reports a control error through the superclass
     * @param errorCode
     */
    @Override
    protected void ctrlError(int errorCode)
    {
        super.ctrlError(errorCode);
    }

    /**
     * Sends the pending json message in JsonMessagesToSendList
     * @return
     */
    @Override
    protected int sendPendingPrintJsonMsg()
    {
        return super.sendPendingPrintJsonMsg();
    }

    /**
     * Removes all json messages from JsonMessagesToSendList
     */
    @Override
    protected void cleanUpJsonMessagesToSendList()
    {
        super.cleanUpJsonMessagesToSendList();
    }


}

// ---- end of file ----------------------------------------------------------
