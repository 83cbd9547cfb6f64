package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * Class to hold the result of a transaction.
 * Fields marked OB is bank agent OB version specific
 */
public class TransactionEventArgs extends EventObject
{
    private static final long serialVersionUID = -2055399041878943077L;
    public TransactionEventArgs(Object source)
    {
        super(source);
    }

    private String resultData;
    /**
     * The result value is kept as given, and nothing here checks its range. BaxiEF treats 0 as
     * rejected and 1 as approved.
     */
    private int result;
    private int accumulatorUpdate;
    private int issuerId;
    private String truncatedPan;
    /**
     * The timestamp is not parsed or checked against the documented fourteen-character form; the
     * setter stores whatever it gets.
     */
    private String timestamp;
    private int verificationMethod;

    private String sessionNumber;
    private String stanAuth;

    //OB Fields
    private String sequenceNumber;
    /**
     * This amount is in the same integer minor units as the amounts in TransferAmountArgs, with no
     * currency field of its own.
     */
    private int totalAmount;
    /**
     * The rejection source defaults to 0 and never changes unless it is set. A 0 on an approved
     * result therefore looks like the first listed source.
     */
    private int rejectionSource;
    private String rejectionReason;
    private int tipAmount;
    private int surchargeAmount;
    private String terminalID;
    private String acquirerMerchantID;
    private String cardIssuerName;
    private String responseCode;

    //Offline Data
    private String tcc;
    private String aid;
    private String tvr;
    private String tsi;
    private String atc;
    private String aed;
    private String iac;

    //Bank Agent Fields
    private String organisationNumber; //BA
    private String bankAgent;          //BA
    /**
     * This field holds the card number in encrypted form. The dispatcher masks PAN values when it
     * logs, so avoid writing this field into trace strings.
     */
    private String encryptedPAN;       //BA
    private String accountType;        //BA
    private String optionalData;       //BA
    private String XZCounter;          //BA

    /**
     * The transaction type sits with the bank-agent fields but is kept as a separate string.
     */
    private String transactionType;      //BA

    /**
     *
     * @return Returns the result data for a transaction, or an empty string if not applicable
     */
    public String getResultData()
    {
        return resultData;
    }

    public  void setResultData(String resultData)
    {
        this.resultData = resultData;
    }

    /**
     *
     * @return Returns the result value of a transaction
     */
    public int getResult()
    {
        return result;
    }

    public void setResult(int result)
    {
        this.result = result;
    }

    public int getAccumulatorUpdate()
    {
        return accumulatorUpdate;
    }

    public void setAccumulatorUpdate(int accumulatorUpdate)
    {
        this.accumulatorUpdate = accumulatorUpdate;
    }

    public int getIssuerId()
    {
        return issuerId;
    }

    public void setIssuerId(int issuerId)
    {
        this.issuerId = issuerId;
    }

    /**
     *
     * @return The truncated PAN
     */
    public String getTruncatedPan()
    {
        return truncatedPan;
    }

    public void setTruncatedPan(String truncatedPan)
    {
        this.truncatedPan = truncatedPan;
    }

    /**
     *
     * @return A timestamp for the result. Always in the format YYYYMMDDHHMMSS
     */
    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     *
     * @return The verification method
     */
    public int getVerificationMethod()
    {
        return verificationMethod;
    }

    public void setVerificationMethod(int verificationMethod)
    {
        this.verificationMethod = verificationMethod;
    }

    /**
     *
     * @return Returns the session number
     */
    public String getSessionNumber() {
        return sessionNumber;
    }

    public void setSessionNumber(String sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    /**
     *
     * @return Returns the STAN authorization id
     */
    public String getStanAuth() {
        return stanAuth;
    }

    public void setStanAuth(String stanAuth) {
        this.stanAuth = stanAuth;
    }

    /**
     * OB Field
     * @return Return the sequence number
     */
    public String getSequenceNumber()
    {
        return sequenceNumber;
    }

    /**
     * OB Field
     * @param sequenceNumber
     */
    public void setSequenceNumber(String sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * OB Field
     * @return Total amount for the transaction
     */
    public int getTotalAmount()
    {
        return totalAmount;
    }

    /**
     * OB Field
     * @param totalAmount
     */
    public void setTotalAmount(int totalAmount)
    {
        this.totalAmount = totalAmount;
    }

    /**
     * OB Field
     * A value is only present when the transaction is rejected.
     *
     * 0x00 - Nets Card Service (NCS)
     * 0x01 - Reject Manager (RM)
     * 0x02 - Authorization Service (AS)
     * 0x03 - Device or pump control unit
     * 0x04 - PED
     * 0x05 - Nets Card Service Denmark (NCSDK)
     * @return
     */
    public int getRejectionSource()
    {
        return rejectionSource;
    }

    /**
     * OB Field
     * @param rejectionSource
     */
    public void setRejectionSource(int rejectionSource)
    {
        this.rejectionSource = rejectionSource;
    }

    /**
     * OB Field
     * @return The reason for the rejection
     */
    public String getRejectionReason()
    {
        return rejectionReason;
    }

    /**
     * OB Field
     * @param rejectionReason
     */
    public void setRejectionReason(String rejectionReason)
    {
        this.rejectionReason = rejectionReason;
    }

    /**
     * OB Field
     * @return Tip amount
     */
    public int getTipAmount()
    {
        return tipAmount;
    }

    /**
     * OB Field
     * @param tipAmount
     */
    public void setTipAmount(int tipAmount)
    {
        this.tipAmount = tipAmount;
    }

    /**
     * OB Field
     * @return Surcharge amount
     */
    public int getSurchargeAmount()
    {
        return surchargeAmount;
    }

    /**
     * OB Field
     * @param surchargeAmount
     */
    public void setSurchargeAmount(int surchargeAmount)
    {
        this.surchargeAmount = surchargeAmount;
    }

    /**
     * OB Field
     * @return Returns the terminal id for the terminal used in the last transaction
     */
    public String getTerminalID()
    {
        return terminalID;
    }

    /**
     * OB Field
     * @param terminalID
     */
    public void setTerminalID(String terminalID)
    {
        this.terminalID = terminalID;
    }

    /**
     * OB Field
     * @return Returns the Acquirer Merchant ID
     */
    public String getAcquirerMerchantID()
    {
        return acquirerMerchantID;
    }

    /**
     * OB Field
     * @param acquirerMerchantID
     */
    public void setAcquirerMerchantID(String acquirerMerchantID)
    {
        this.acquirerMerchantID = acquirerMerchantID;
    }


    /**
     * OB Field
     * @return Returns the name of the Card Issuer
     */
    public String getCardIssuerName()
    {
        return cardIssuerName;
    }

    /**
     * OB Field
     * @param cardIssuerName
     */
    public void setCardIssuerName(String cardIssuerName)
    {
        this.cardIssuerName = cardIssuerName;
    }

    /**
     * OB Field
     * @return Returns the Response Code
     */
    public String getResponseCode()
    {
        return responseCode;
    }

    /**
     * OB Field
     * @param responseCode
     */
    public void setResponseCode(String responseCode)
    {
        this.responseCode = responseCode;
    }
    /**
     * None of the offline-data accessors below check their values; they only store and return
     * them.
     */
    public String getTCC() {
        return tcc;
    }

    public void setTCC(String tcc) {
        this.tcc = tcc;
    }

    public String getAID() {
        return aid;
    }

    public void setAID(String aid) {
        this.aid = aid;
    }

    public String getTVR() {
        return tvr;
    }

    public void setTVR(String tvr) {
        this.tvr = tvr;
    }

    public String getTSI() {
        return tsi;
    }

    public void setTSI(String tsi) {
        this.tsi = tsi;
    }

    public String getATC() {
        return atc;
    }

    public void setATC(String atc) {
        this.atc = atc;
    }

    public String getAED() {
        return aed;
    }

    public void setAED(String aed) {
        this.aed = aed;
    }

    public String getIAC() {
        return iac;
    }

    public void setIAC(String iac) {
        this.iac = iac;
    }
    public String getOrganisationNumber()
    {
        return organisationNumber;
    }

    public void setOrganisationNumber(String organisationNumber)
    {
        this.organisationNumber = organisationNumber;
    }

    public String getBankAgent() {
        return bankAgent;
    }

    public void setBankAgent(String bankAgent) {
        this.bankAgent = bankAgent;
    }

    public String getEncryptedPAN() {
        return encryptedPAN;
    }

    public void setEncryptedPAN(String encryptedPAN) {
        this.encryptedPAN = encryptedPAN;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getOptionalData() {
        return optionalData;
    }
    public void setOptionalData(String optionalData)
    {
        this.optionalData = optionalData;
    }

    public String getXZCounter() {
        return XZCounter;
    }

    public void setXZCounter(String XZCounter) {
        this.XZCounter = XZCounter;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType)
    {
        this.transactionType = transactionType;
    }
}
