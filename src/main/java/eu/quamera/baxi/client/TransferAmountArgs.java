package eu.quamera.baxi.client;

// ----------------------------------------------------------------------------
/**
 * Payment data (amounts, PSP information) for asynchronus method BaxiCtrl::transferAmount().
 *
 */
public class TransferAmountArgs
{
    // Primary amount
    private int type1 ;					///< Primary amount, type
    /**
     * Amounts are ints in minor units, for example 12.50 is passed as 1250. A value above about
     * 21.4 million whole units would overflow.
     */
    private int amount1 ;				///< Primary amount [Eurocents]
    // Secondary amount
    private int type2 ;					///< Secondary amount, type
    private int amount2 ;				///< Secondary amount [Eurocents]
    // Third amount
    private int type3 ;					///< Third amount, type
    private int amount3 ;				///< Third amount [Eurocents]
    private String hostData ;				///< Host specific data
    private String articleDetails ;			///< Article details
    // Information fields (PSP data)

    private String paymentConditionCode ; 	///< Payment condition code
    /**
     * The documented sixteen-digit length is not checked here.
     */
    private String authCode ;	  			///< Authorization code
    private String optionalData ;	  			///< Optional Data

    // The operator id
    private String operID ;


    public String getOperID() {
        return operID;
    }
    /**
     *  Operator ID
     * @param operID
     */
    public void setOperID(String operID)
    {
        this.operID = operID;
    }

    public int getType1() {
        return type1;
    }

    /**
     * Primary amount, type
     * @param type1
     */
    public void setType1(int type1)
    {
        this.type1 = type1;
    }

    public int getAmount1() {
        return amount1;
    }

    /**
     * Primary amount [Eurocents]
     * @param amount1
     */
    public void setAmount1(int amount1) {
        this.amount1 = amount1;
    }

    public int getType2() {
        return type2;
    }

    /**
     * Secondary amount, type
     * @param type2
     */
    public void setType2(int type2) {
        this.type2 = type2;
    }

    public int getAmount2() {
        return amount2;
    }

    /**
     * Secondary amount [Eurocents]
     * @param amount2
     */
    public void setAmount2(int amount2) {
        this.amount2 = amount2;
    }

    public int getType3() {
        return type3;
    }

    /**
     * Third amount, type
     * @param type3
     */
    public void setType3(int type3) {
        this.type3 = type3;
    }

    public int getAmount3() {
        return amount3;
    }

    /**
     * Third amount [Eurocents]
     * @param amount3
     */
    public void setAmount3(int amount3)
    {
        this.amount3 = amount3;
    }

    public String getHostData() {
        return hostData;
    }

    /**
     * Host specific data
     * @param hostData
     */
    public void setHostData(String hostData) {
        this.hostData = hostData;
    }

    public String getArticleDetails() {
        return articleDetails;
    }

    /**
     * Article details
     * @param articleDetails
     */
    public void setArticleDetails(String articleDetails) {
        this.articleDetails = articleDetails;
    }

    public String getPaymentConditionCode() {
        return paymentConditionCode;
    }

    /**
     * Payment condition code
     * @param paymentConditionCode. Must have a length of 3 digits
     */
    public void setPaymentConditionCode(String paymentConditionCode)
    {
        this.paymentConditionCode = paymentConditionCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Authorization code
     * @param authCode. Must have a length of 16 digits
     */
    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getOptionalData() {
        return optionalData;
    }

    public void setOptionalData(String optionalData) {
        this.optionalData = optionalData;
    }
}
// ---- end of file ----------------------------------------------------------
