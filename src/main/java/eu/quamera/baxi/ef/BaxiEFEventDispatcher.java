/*
 * Extends the base controller dispatcher with two card events, OnCardInfoAll and OnCard, and with
 * registration for their listener type. Both new fire methods build a trace summary with the card
 * number and track data masked, and write it when the inherited log writer exists. They then hand
 * the args object to the first listener found under the BaxiEFEventListener key. The listener list
 * is shared with the base dispatcher, and every other fire method here only delegates to the base
 * implementation.
 */
package eu.quamera.baxi.ef;

import eu.quamera.baxi.client.BaxiCtrlEventDispatcher;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.util.EventListenerList;

public class BaxiEFEventDispatcher extends BaxiCtrlEventDispatcher
{
    public BaxiEFEventDispatcher(EventListenerList eventListenerList)
    {
        super(eventListenerList);
        // Keeps its own reference to the list also handed to the base constructor, so EF listeners
        // and base listeners live in one list, told apart by their class key.
        baxiEFEventListenerList = eventListenerList;
    }

    /**
     * Fires the OnCardInfoAll event using the CardInfoAllArgs.
     * @param cia
     */
    void fire_OnCardInfoAll (CardInfoAllArgs cia)
    {
        // Builds one "label: value" line per field for the trace log only; the args object itself
        // reaches the listener unchanged.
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

        // Only the first listener registered under BaxiEFEventListener is notified; with none
        // registered, the event ends after logging.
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
        // The status appears twice, once through string concatenation and once as its numeric
        // getValue(), so cardStatus must be non-null here.
        s += ("CardStatus: " + cea.getCardStatus() +
                "(" + cea.getCardStatus().getValue() + ")" + "\n");

        if (fileAccessBaxiCtrl != null)
            fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnCard   :: (" + s + ") ");

        // The listener is looked up on every fire, so listeners added or removed between events
        // take effect on the next one.
        BaxiEFEventListener listener = getListener();
        if(listener != null)
        {
            listener.OnCard(cea);
        }
    }

    /**
     * Holds the same list object as the base dispatcher; getListener and the add and remove
     * methods all work on it.
     */
    private EventListenerList baxiEFEventListenerList;
    void addBaxiEFListener(BaxiEFEventListener listener)
    {
        // This call adds the listener only under the BaxiEFEventListener key, which is the key
        // getListener scans for.
        baxiEFEventListenerList.add(BaxiEFEventListener.class, listener);
    }

    void removeBaxiEFListener(BaxiEFEventListener listener)
    {
        // Removal matches the same class key, so the instance passed in must be the one that was
        // added.
        baxiEFEventListenerList.remove(BaxiEFEventListener.class, listener);
    }


    /**
     * Overriding with a plain delegate makes this protected method reachable from other classes in
     * this package, since protected also grants package access; the overrides below follow the
     * same pattern.
     */
    protected void fire_OnDisplayText(int displayTextSourceID, int displayTextID, String displayText)
    {
        super.fire_OnDisplayText(displayTextSourceID, displayTextID, displayText);
    }

    protected void fire_OnTerminalReady()
    {
        super.fire_OnTerminalReady();
    }

    protected void fire_OnPrintText(String text)
    {
        super.fire_OnPrintText(text);
    }

    protected void fire_OnLocalMode(String resultData, int result, int accumulatorUpdate, int issuerId,
                                    String truncatedPan, String timestamp, int verificationMethod, String sessionNumber,
                                    String stanAuth, String sequenceNumber, int totalAmount, int rejectionSource,
                                    String rejectionReason, int tipAmount, int surchargeAmount, String terminalID,
                                    String acquirerMerchantID, String cardIssuerName, String responseCode, String tcc,
                                    String aid, String tvr, String tsi, String atc, String aed, String iac,
                                    String organisationNumber, String bankAgent, String encryptedPAN,
                                    String accountType, String optionalData,
                                    String XZCounter, String transactionType)
    {
        // Arguments go through in the base signature's order; most are Strings, so two swapped
        // values would still compile and send wrong data.
        super.fire_OnLocalMode(resultData, result, accumulatorUpdate, issuerId,
                truncatedPan, timestamp, verificationMethod, sessionNumber,
                stanAuth, sequenceNumber, totalAmount, rejectionSource,
                rejectionReason, tipAmount, surchargeAmount, terminalID,
                acquirerMerchantID, cardIssuerName, responseCode, tcc,
                aid, tvr, tsi, atc, aed, iac,
                organisationNumber, bankAgent, encryptedPAN, accountType,
                optionalData, XZCounter, transactionType);

    }

    protected void fire_OnLastFinancialResult(String resultData, int result, int accumulatorUpdate, int issuerId, String truncatedPan,
                                              String timestamp, int verificationMethod, String sessionNumber, String stanAuth,
                                              String sequenceNumber, int totalAmount, int rejectionSource, String rejectionReason,
                                              int tipAmount, int surchargeAmount, String terminalID, String acquirerMerchantID,
                                              String cardIssuerName, String responseCode, String tcc, String aid, String tvr, String tsi,
                                              String atc, String aed, String iac, String organisationNumber, String bankAgent,
                                              String encryptedPAN, String accountType, String optionalData, String transactionType)
    {
        // Carries the same values as local mode except XZCounter, again in the base signature's
        // order.
        super.fire_OnLastFinancialResult(resultData, result, accumulatorUpdate, issuerId, truncatedPan,
                timestamp, verificationMethod, sessionNumber, stanAuth,
                sequenceNumber, totalAmount, rejectionSource, rejectionReason,
                tipAmount, surchargeAmount, terminalID, acquirerMerchantID,
                cardIssuerName, responseCode, tcc, aid, tvr, tsi,
                atc, aed, iac, organisationNumber, bankAgent,
                encryptedPAN, accountType, optionalData, transactionType);
    }

    protected void fire_OnError(int errorCode, String errorText)
    {
        super.fire_OnError(errorCode, errorText);
    }

    protected void fire_OnStdRsp(String responseMessage)
    {
        super.fire_OnStdRsp(responseMessage);
    }

    protected void fire_OnTLDReceived(String tldType,byte[] inputData)
    {
        super.fire_OnTLDReceived(tldType,inputData);
    }

    protected void fire_OnSocketConnected()
    {
        super.fire_OnSocketConnected();
    }

    protected void fire_OnSocketDisconnected()
    {
        super.fire_OnSocketDisconnected();
    }

    protected void fire_OnJsonReceived(String jsonResponse)
    {
        super.fire_OnJsonReceived(jsonResponse);
    }

    protected void fire_OnBarcodeReader(String barcode)
    {
        super.fire_OnBarcodeReader(barcode);
    }

    protected BaxiEFEventListener getListener()
    {
        // Stays null when no EF listener is registered, which the fire methods check before
        // calling.
        BaxiEFEventListener result = null;
        Object[] listeners = baxiEFEventListenerList.getListenerList();
        // The array holds class and listener pairs, so the loop steps by two, compares the key at
        // i and takes the listener at i+1. For example, [BaxiCtrlEventListener.class, a,
        // BaxiEFEventListener.class, b] returns b.
        for(int i = 0; i < listeners.length; i+=2)
        {
            if(listeners[i] == BaxiEFEventListener.class)
            {
                result = (BaxiEFEventListener) listeners[i+1];
                // Stopping at the first match means a listener registered later is ignored while
                // an earlier one stays registered.
                break;
            }
        }
        return result;
    }
}
