package eu.quamera.baxi.ef;

import java.util.EventObject;

/**
 * The CardInfoAllArgs class contains all parameters set by onCardInfoAll event.
 */
public class CardInfoAllArgs extends EventObject {

	private static final long serialVersionUID = -4610638609519249561L;

	/**
	 * Fields from the customer info (VAS) reply: vas, customerId, pspCommand, statusCode, the two
	 * information fields, pspVasId and cardValidation. Each is "" when its tag was missing.
	 */
	private String vas;

	private String customerId;

	private String pspCommand;

	private String statusCode;

	private String informationField1;

	private String informationField2;

	private String pspVasId;

	private String cardValidation;

	/**
	 * Fields from the card info (ICC) reply, running through bankAgent. The listener fills this
	 * object step by step: first the ICC reply, then for allowed issuers the VAS reply. So an
	 * event fired straight after the ICC step leaves the VAS fields null unless they were set
	 * earlier.
	 */
	private String iccGroupId;

	private String pan;

	/**
	 * Only int field; 0 when no issuer ID was received or in an empty argument set.
	 */
	private int issuerId;

	private String countryCode;

	private String cardRestrictions;

	private String cardFee;

	private String track2;

	private String tcc;

	private String bankAgent;

	/**
	 * Instantiates a new card info all args.
	 * 
	 * @param source the source
	 */
	public CardInfoAllArgs(Object source) {
		super(source);
	}

	/**
	 * getter method for vas
	 * 
	 * @return the vas
	 */
	public String getVAS() {
		return vas;
	}

	/**
	 * setter method for vas
	 * 
	 * @param vas the vas value to set to
	 */
	public void setVAS(String vas) {
		this.vas = vas;
	}

	/**
	 * getter method for CustomerId
	 * 
	 * @return the customerId string
	 */
	public String getCustomerId() {
		return customerId;
	}

	/**
	 * setter method for customerId
	 * 
	 * @param customerId the customerId to set to
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	/**
	 * getter method for pspCommand
	 *
	 * @return the pspCommand value
	 */
	public String getPspCommand() {
		return pspCommand;
	}

	/**
	 * setter method for pspCommand
	 *
	 * @param pspCommand the pspCommand value to set to
	 */
	public void setPspCommand(String pspCommand) {
		this.pspCommand = pspCommand;
	}

	/**
	 * getter method for statusCode
	 * 
	 * @return the statusCode value
	 */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * setter method for statusCode
	 * 
	 * @param statusCode the value of statusCode to set to
	 */
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * getter method for InformationField1
	 *
	 * @return the informationField1 value
	 */
	public String getInformationField1() {
		return informationField1;
	}

	/**
	 * setter method for InformationField1
	 *
	 * @param informationField1 the informationField1 value to set to
	 */
	public void setInformationField1(String informationField1) {
		this.informationField1 = informationField1;
	}

	/**
	 * getter method for InformationField2
	 *
	 * @return the informationField2 value
	 */
	public String getInformationField2() {
		return informationField2;
	}

	/**
	 * setter method for InformationField2
	 *
	 * @param informationField2 the informationField2 value to set to
	 */
	public void setInformationField2(String informationField2) {
		this.informationField2 = informationField2;
	}

	/**
	 * getter method for pspVasId
	 * 
	 * @return the string pspVasId value 
	 */
	public String getPspVasId() {
		return pspVasId;
	}

	/**
	 * setter method for pspVasId
	 * 
	 * @param pspVasId the pspVasID value to set to
	 */
	public void setPspVasId(String pspVasId) {
		this.pspVasId = pspVasId;
	}

	/**
	 * getter method for cardValidation
	 *
	 * @return cardValidation value
	 */
	public String getCardValidation() {
		return cardValidation;
	}

	/**
	 * setter method for cardValidation
	 *
	 * @param cardValidation the cardValidation value to set to
	 */
	public void setCardValidation(String cardValidation) {
		this.cardValidation = cardValidation;
	}

	/**
	 * getter method for iccGroupId
	 * 
	 * @return iccGroupId value
	 */
	public String getICCGroupId() {
		return iccGroupId;
	}

	/**
	 * setter method for iccGroupId
	 * 
	 * @param iccGroupId the ICCGroupID value to set to
	 */
	public void setICCGroupId(String iccGroupId) {
		this.iccGroupId = iccGroupId;
	}

	/**
	 * getter method for pan
	 * 
	 * @return pan value
	 */
	public String getPAN() {
		return pan;
	}

	/**
	 * setter method for PAN
	 * 
	 * @param pan the pan value to set to
	 */
	public void setPAN(String pan) {
		this.pan = pan;
	}

	/**
	 * getter method for issuerID
	 * 
	 * @return issuerId value
	 */
	public int getIssuerId() {
		return issuerId;
	}

	/**
	 * setter method for issuerId
	 * 
	 * @param issuerId the issuerID value to set to
	 */
	public void setIssuerId(int issuerId) {
		this.issuerId = issuerId;
	}

	/**
	 * getter method for countryCode
	 * 
	 * @return the countryCode value
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * setter method for countryCode
	 * 
	 * @param countryCode the countryCode value to set to
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	/**
	 * getter method for cardRestrictions
	 * 
	 * @return cardRestrictions value
	 */
	public String getCardRestrictions() {
		return cardRestrictions;
	}

	/**
	 * setter method for cardRestrictions
	 * 
	 * @param cardRestrictions the cardRestrictions value to set to
	 */
	public void setCardRestrictions(String cardRestrictions) {
		this.cardRestrictions = cardRestrictions;
	}

	/**
	 * getter method for cardFee
	 * 
	 * @return cardFee value
	 */
	public String getCardFee() {
		return cardFee;
	}

	/**
	 * setter method for cardFee
	 * 
	 * @param cardFee the cardFee value to set to
	 */
	public void setCardFee(String cardFee) {
		this.cardFee = cardFee;
	}

	/**
	 * getter method for track2
	 * 
	 * @return the track2 value
	 */
	public String getTrack2() {
		return track2;
	}

	/**
	 * setter method for track2
	 * 
	 * @param track2 the track2 value to set to
	 */
	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	/**
	 * getter method for tcc
	 * 
	 * @return the tcc value
	 */
	public String getTCC() {
		return tcc;
	}

	/**
	 * setter method for tcc
	 * 
	 * @param tcc the tcc value to set to
	 */
	public void setTCC(String tcc) {
		this.tcc = tcc;
	}

	/**
	 * getter method for bankAgent
	 * 
	 * @return the bankAgent value
	 */
	public String getBankAgent() {
		return bankAgent;
	}

	/**
	 * setter method for bankAgent
	 * 
	 * @param bankAgent the bankAgent value to set to
	 */
	public void setBankAgent(String bankAgent) {
		this.bankAgent = bankAgent;
	}

}
