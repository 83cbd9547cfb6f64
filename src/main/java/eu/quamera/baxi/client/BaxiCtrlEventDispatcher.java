/*
 * Each fire_On... method wraps its arguments in the matching event-args object and hands the
 * private fire a lambda that makes the one listener call. fire first traces a one-line summary
 * when a FileAccess is set, then runs the lambda for each BaxiCtrlEventListener in the
 * EventListenerList. That list comes from the constructor and is shared with the caller. The two
 * transaction events fill their common fields through setTransaction and build their trace through
 * trace(), which keeps card data out of the log.
 */
package eu.quamera.baxi.client;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.util.EventListenerList;

/**
 * Turns the fire_On... calls of BaxiCtrl and its message listener into the On... events of every
 * registered BaxiCtrlEventListener, EF listeners included, in the order they were added.
 */
public class BaxiCtrlEventDispatcher
{
    /**
     * Shared with whoever built this dispatcher; add and remove file listeners under the
     * BaxiCtrlEventListener class key.
     */
    private EventListenerList eventListenerList;
    /**
     * Set by BaxiCtrl.open() when tracing is on; each event is traced to it then.
     */
    protected FileAccess fileAccessBaxiCtrl;

    public BaxiCtrlEventDispatcher(EventListenerList eventListenerList)
    {
        this.eventListenerList = eventListenerList;
    }

    public void setFileAccessBaxiCtrl(FileAccess fileAccessBaxiCtrl)
    {
        this.fileAccessBaxiCtrl = fileAccessBaxiCtrl;
    }

    public void addBaxiCtrlEventListener(BaxiCtrlEventListener listener)
    {
        eventListenerList.add(BaxiCtrlEventListener.class, listener);
    }

    public void removeBaxiCtrlEventListener(BaxiCtrlEventListener listener)
    {
        eventListenerList.remove(BaxiCtrlEventListener.class, listener);
    }

    /**
     * Lets each fire_On... method pass only its listener call, so tracing and iteration live in
     * fire alone.
     */
    private interface Event
    {
        void fire(BaxiCtrlEventListener listener);
    }

    private void fire(String trace, Event event)
    {
        // Tracing runs before any listener is called and is skipped while fileAccessBaxiCtrl is
        // null.
        if (fileAccessBaxiCtrl != null)
            fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, trace);
        Object[] listeners = eventListenerList.getListenerList();
        // Reads only the odd indexes, treating the array as class and listener pairs. With two
        // listeners the length is 4, so the entries at 1 and 3 are called, in list order.
        for (int i = 1; i < listeners.length; i += 2)
        {
            // Any entry that is not a BaxiCtrlEventListener, null included, is skipped.
            if (listeners[i] instanceof BaxiCtrlEventListener)
                event.fire((BaxiCtrlEventListener) listeners[i]);
        }
    }

    protected void fire_OnDisplayText(int displayTextSourceID, int displayTextID, String displayText)
    {
        final DisplayTextEventArgs args = new DisplayTextEventArgs(this, displayTextSourceID, displayTextID, displayText);
        // All listeners get the same args object; the display text is traced in full.
        fire("fire_OnDisplayText   :: (" + displayTextSourceID + ", " + displayTextID + ", " + displayText + ")", l -> l.OnDisplayText(args));
    }

    protected void fire_OnTerminalReady()
    {
        final TerminalReadyEventArgs args = new TerminalReadyEventArgs(this);
        fire("fire_OnTerminalReady", l -> l.OnTerminalReady(args));
    }

    protected void fire_OnPrintText(String text)
    {
        final PrintTextEventArgs args = new PrintTextEventArgs(this, text);
        // The printed text goes to the trace in full.
        fire("fire_OnPrintText   :: (" + text + ")", l -> l.OnPrintText(args));
    }

    /**
     * Fills the transaction fields of a local mode or last financial result event, in the order
     * BaxiCtrlMsgListener reads them from the terminal's message.
     */
    private static void setTransaction(TransactionEventArgs a, String resultData, int result, int accumulatorUpdate,
            int issuerId, String truncatedPan, String timestamp, int verificationMethod, String sessionNumber,
            String stanAuth, String sequenceNumber, int totalAmount, int rejectionSource, String rejectionReason,
            int tipAmount, int surchargeAmount, String terminalID, String acquirerMerchantID, String cardIssuerName,
            String responseCode, String tcc, String aid, String tvr, String tsi, String atc, String aed, String iac,
            String organisationNumber, String bankAgent, String encryptedPAN, String accountType, String optionalData)
    {
        a.setResultData(resultData);
        a.setResult(result);
        a.setAccumulatorUpdate(accumulatorUpdate);
        a.setIssuerId(issuerId);
        a.setTruncatedPan(truncatedPan);
        a.setTimestamp(timestamp);
        a.setVerificationMethod(verificationMethod);
        a.setSessionNumber(sessionNumber);
        a.setStanAuth(stanAuth);
        a.setSequenceNumber(sequenceNumber);
        a.setTotalAmount(totalAmount);
        a.setRejectionSource(rejectionSource);
        a.setRejectionReason(rejectionReason);
        a.setTipAmount(tipAmount);
        a.setSurchargeAmount(surchargeAmount);
        a.setTerminalID(terminalID);
        a.setAcquirerMerchantID(acquirerMerchantID);
        a.setCardIssuerName(cardIssuerName);
        a.setResponseCode(responseCode);
        a.setTCC(tcc);
        a.setAID(aid);
        a.setTVR(tvr);
        a.setTSI(tsi);
        a.setATC(atc);
        a.setAED(aed);
        a.setIAC(iac);
        a.setOrganisationNumber(organisationNumber);
        a.setBankAgent(bankAgent);
        a.setEncryptedPAN(encryptedPAN);
        a.setAccountType(accountType);
        a.setOptionalData(optionalData);
    }

    /**
     * The card number is not written to the trace: only result, issuer and amounts.
     */
    private static String trace(String name, TransactionEventArgs a)
    {
        // Example: result 0, issuer 3, total 10000, no tip or surcharge give "name   :: (Result 0,
        // Issuer 3, PAN ***, TotalAmount 10000, Tip 0, Surcharge 0)". Neither truncatedPan nor
        // encryptedPAN is read here.
        return name + "   :: (Result " + a.getResult() + ", Issuer " + a.getIssuerId() + ", PAN ***, TotalAmount "
                + a.getTotalAmount() + ", Tip " + a.getTipAmount() + ", Surcharge " + a.getSurchargeAmount() + ")";
    }

    protected void fire_OnLocalMode(String resultData, int result, int accumulatorUpdate, int issuerId,
            String truncatedPan, String timestamp, int verificationMethod, String sessionNumber, String stanAuth,
            String sequenceNumber, int totalAmount, int rejectionSource, String rejectionReason, int tipAmount,
            int surchargeAmount, String terminalID, String acquirerMerchantID, String cardIssuerName,
            String responseCode, String tcc, String aid, String tvr, String tsi, String atc, String aed, String iac,
            String organisationNumber, String bankAgent, String encryptedPAN, String accountType, String optionalData,
            String XZCounter, String transactionType)
    {
        // Local mode gets the shared transaction fields first, then XZCounter and transactionType,
        // which only this event carries.
        final LocalModeEventArgs args = new LocalModeEventArgs(this);
        setTransaction(args, resultData, result, accumulatorUpdate, issuerId, truncatedPan, timestamp,
                verificationMethod, sessionNumber, stanAuth, sequenceNumber, totalAmount, rejectionSource,
                rejectionReason, tipAmount, surchargeAmount, terminalID, acquirerMerchantID, cardIssuerName,
                responseCode, tcc, aid, tvr, tsi, atc, aed, iac, organisationNumber, bankAgent, encryptedPAN,
                accountType, optionalData);
        args.setXZCounter(XZCounter);
        args.setTransactionType(transactionType);
        fire(trace("fire_OnLocalMode", args), l -> l.OnLocalMode(args));
    }

    protected void fire_OnLastFinancialResult(String resultData, int result, int accumulatorUpdate, int issuerId,
            String truncatedPan, String timestamp, int verificationMethod, String sessionNumber, String stanAuth,
            String sequenceNumber, int totalAmount, int rejectionSource, String rejectionReason, int tipAmount,
            int surchargeAmount, String terminalID, String acquirerMerchantID, String cardIssuerName,
            String responseCode, String tcc, String aid, String tvr, String tsi, String atc, String aed, String iac,
            String organisationNumber, String bankAgent, String encryptedPAN, String accountType, String optionalData,
            String transactionType)
    {
        // Same shared fields as local mode, plus transactionType but no XZCounter.
        final LastFinancialResultEventArgs args = new LastFinancialResultEventArgs(this);
        setTransaction(args, resultData, result, accumulatorUpdate, issuerId, truncatedPan, timestamp,
                verificationMethod, sessionNumber, stanAuth, sequenceNumber, totalAmount, rejectionSource,
                rejectionReason, tipAmount, surchargeAmount, terminalID, acquirerMerchantID, cardIssuerName,
                responseCode, tcc, aid, tvr, tsi, atc, aed, iac, organisationNumber, bankAgent, encryptedPAN,
                accountType, optionalData);
        args.setTransactionType(transactionType);
        fire(trace("fire_OnLastFinancialResult", args), l -> l.OnLastFinancialResult(args));
    }

    protected void fire_OnError(int errorCode, String errorText)
    {
        final BaxiErrorEventArgs args = new BaxiErrorEventArgs(this, errorCode, errorText);
        // Delivered through OnBaxiError, not a method named after the fire_ call.
        fire("fire_OnError   :: (" + errorCode + ", " + errorText + ")", l -> l.OnBaxiError(args));
    }

    protected void fire_OnStdRsp(String responseMessage)
    {
        final StdRspReceivedEventArgs args = new StdRspReceivedEventArgs(this, responseMessage);
        fire("fire_OnStdRsp   :: (" + responseMessage + ")", l -> l.OnStdRspReceived(args));
    }

    protected void fire_OnTLDReceived(String tldType, byte[] inputData)
    {
        final TLDReceivedEventArgs args = new TLDReceivedEventArgs(this, tldType, inputData);
        // Only the type is traced; the inputData bytes are not written.
        fire("fire_OnTLDReceived   :: (" + tldType + ")", l -> l.OnTLDReceived(args));
    }

    protected void fire_OnSocketConnected()
    {
        // Connect and disconnect carry no args, and their trace names drop the word Socket.
        fire("fire_OnConnected", l -> l.OnConnected());
    }

    protected void fire_OnSocketDisconnected()
    {
        fire("fire_OnDisconnected", l -> l.OnDisconnected());
    }

    protected void fire_OnJsonReceived(String jsonResponse)
    {
        final JsonReceivedEventArgs args = new JsonReceivedEventArgs(this, jsonResponse);
        // The whole JSON response is written to the trace.
        fire("fire_OnJsonReceived   :: (" + jsonResponse + ")", l -> l.OnJsonReceived(args));
    }

    protected void fire_OnBarcodeReader(String barcode)
    {
        final BarcodeReaderEventArgs args = new BarcodeReaderEventArgs(this, barcode);
        // The barcode text is traced in full.
        fire("fire_OnBarcodeReader   :: (" + barcode + ")", l -> l.OnBarcodeReader(args));
    }
}
