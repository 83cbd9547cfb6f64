package eu.quamera.baxi.ef;

import eu.quamera.baxi.client.BaxiCtrlEventDispatcher;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.util.EventListenerList;

public class BaxiEFEventDispatcher extends BaxiCtrlEventDispatcher
{
    public BaxiEFEventDispatcher(EventListenerList eventListenerList)
    {
        super(eventListenerList);
        // The same list backs both the base listeners and the EF listeners. Entries are told apart
        // by their class key.
        baxiEFEventListenerList = eventListenerList;
    }

    /**
     * Fires the OnCardInfoAll event using the CardInfoAllArgs.
     * @param cia
     */
    void fire_OnCardInfoAll (CardInfoAllArgs cia)
    {
        // The log string is built even when no EF listener is registered.
        String s = "";

        s += ("VAS: " + cia.getVAS() + "\n");
        s += ("Customer id: " + cia.getCustomerId() + "\n");
        s += ("Psp Command: " + cia.getPspCommand() + "\n");
        s += ("Status Code: " + cia.getStatusCode() + "\n");
        s += ("Information Field 1: " + cia.getInformationField1() + "\n");
        s += ("Information Field 2: " + cia.getInformationField2() + "\n");
        s += ("Psp Vas ID: " + cia.getPspVasId() + "\n");
        s += ("Card Validation: " + cia.getCardValidation() + "\n");
        s += ("ICC: " + cia.getICCGroupId() + "\n");
        // card number and track data are not written to the log
        s += ("PAN: ***" + "\n");
        s += ("Issuer ID: " + cia.getIssuerId() + "\n");
        s += ("Country Code: " + cia.getCountryCode() + "\n");
        s += ("Card Restrictions: " + cia.getCardRestrictions() + "\n");
        s += ("Card Fee: " + cia.getCardFee() + "\n");
        s += ("Track2: ***" + "\n");
        s += ("TCC: " + cia.getTCC() + "\n");
        s += ("Bank Agent: " + cia.getBankAgent() + "\n");

        // fileAccessBaxiCtrl is set by BaxiCtrl.open only when tracing is on.
        if (fileAccessBaxiCtrl != null)
            fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnCardinfoAll   :: (" + s + ") ");

        BaxiEFEventListener listener = getListener();
        if(listener != null)
        {
            listener.OnCardInfoAll(cia);
        }
    }

    /**
     * Fires the OnCard event using the CardEventArgs
     * @param cea
     */
    void fire_OnCard (CardEventArgs cea)
    {
        String s = "";
        s += ("IssuerID: " + cea.getIssuerID() + "\n");
        // getCardStatus must not be null, because its value is read for the log.
        s += ("CardStatus: " + cea.getCardStatus() +
                "(" + cea.getCardStatus().getValue() + ")" + "\n");

        if (fileAccessBaxiCtrl != null)
            fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnCard   :: (" + s + ") ");

        BaxiEFEventListener listener = getListener();
        if(listener != null)
        {
            listener.OnCard(cea);
        }
    }

    private EventListenerList baxiEFEventListenerList;
    void addBaxiEFListener(BaxiEFEventListener listener)
    {
        baxiEFEventListenerList.add(BaxiEFEventListener.class, listener);
    }

    void removeBaxiEFListener(BaxiEFEventListener listener)
    {
        baxiEFEventListenerList.remove(BaxiEFEventListener.class, listener);
    }


    protected void fire_OnDisplayText(int displayOption, int cursorRowValue, String displayText)
    {
        super.fire_OnDisplayText(displayOption, cursorRowValue, displayText);
    }

    protected void fire_OnTerminalReady()
    {
        super.fire_OnTerminalReady();
    }

    protected void fire_OnPrintText(String text)
    {
        super.fire_OnPrintText(text);
    }

    protected void fire_OnLocalMode(String ApplicationSwcVersion,int TerminalCapabilities,
                                    int TerminalStateFlags,int pinpadStatus,String terminalSerialNumber,String terminalIP,
                                    int processorType,String OSVersion,String MacAddress,String KernelVersion,
                                    int PaymentType,int KernelArchitecture,String NetworkChipVersion,
                                    int LogVolume,int swipeTrail,String AdminPassword,String PVSFlag,
                                    String Language,String SupportedPowerDowns,String SupportedIdlePowerDowns,
                                    String BTDeviceList,String EnabledOptions,String EnabledSWCs,String DeviceType,
                                    String SupportedPTDevices,String SupportedComDevices,String changedSWC,
                                    String SiteID,String patternNumber,String TerminalSerialNumber,String TSSTID,String TSSTServerName,String terminalDeviceData)
    {
        super.fire_OnLocalMode(ApplicationSwcVersion, TerminalCapabilities,
                TerminalStateFlags, pinpadStatus, terminalSerialNumber, terminalIP, processorType,
                OSVersion, MacAddress, KernelVersion,
                PaymentType, KernelArchitecture, NetworkChipVersion, LogVolume, swipeTrail,
                AdminPassword, PVSFlag, Language, SupportedPowerDowns, SupportedIdlePowerDowns,
                BTDeviceList, EnabledOptions, EnabledSWCs, DeviceType,
                SupportedPTDevices, SupportedComDevices, changedSWC,
                SiteID, patternNumber, TerminalSerialNumber, TSSTID, TSSTServerName,terminalDeviceData);

    }

    protected void fire_OnLastFinancialResult(String ProtocolID, int ProviderId, int TotalAmount, int TotalTipAmount, String TransactionType,
                                              String XZCounter, int SessionNumber, String ProviderChoiceId, String TerminalId,
                                              String TruncatedPan, int IssuerId, int VATRate, String TransactionTime, int AccumulatorUpdate,
                                              int Result, String TCC, String AID, String TVR, String TSI, String ATC, String AED, String IAC,
                                              String OrganizationNumber, String BankAgent, String SequenceNumber, String responseCode,
                                              String responseMessage, String encryptedPan, String accountType, String TSSTID,
                                              String optionalData, String extraData)
    {
        super.fire_OnLastFinancialResult(ProtocolID, ProviderId, TotalAmount, TotalTipAmount, TransactionType,
                XZCounter, SessionNumber, ProviderChoiceId, TerminalId,
                TruncatedPan, IssuerId, VATRate, TransactionTime, AccumulatorUpdate,
                Result, TCC, AID, TVR, TSI, ATC, AED, IAC,
                OrganizationNumber, BankAgent, SequenceNumber, responseCode,
                responseMessage, encryptedPan, accountType, TSSTID,
                optionalData, extraData);
    }

    protected void fire_OnError(int timeout, String errorText)
    {
        super.fire_OnError(timeout, errorText);
    }

    protected void fire_OnStdRsp(String responseMessage)
    {
        super.fire_OnStdRsp(responseMessage);
    }

    protected void fire_OnTLDReceived(String TlDType,byte[] InputData)
    {
        super.fire_OnTLDReceived(TlDType,InputData);
    }

    protected void fire_OnSocketConnected()
    {
        super.fire_OnSocketConnected();
    }

    protected void fire_OnSocketDisconnected()
    {
        super.fire_OnSocketDisconnected();
    }

    protected void fire_OnJsonReceived(String jsonRespone)
    {
        super.fire_OnJsonReceived(jsonRespone);
    }

    protected void fire_OnBarcodeReader(String barcode)
    {
        super.fire_OnBarcodeReader(barcode);
    }

    /**
     * This returns only the first registered EF listener; any others are never notified.
     */
    protected BaxiEFEventListener getListener()
    {
        BaxiEFEventListener result = null;
        Object[] listeners = baxiEFEventListenerList.getListenerList();
        // The listener array holds pairs of class and listener, so the loop steps by 2 and reads
        // the listener at i+1.
        for(int i = 0; i < listeners.length; i+=2)
        {
            if(listeners[i] == BaxiEFEventListener.class)
            {
                result = (BaxiEFEventListener) listeners[i+1];
                break;
            }
        }
        return result;
    }
}
