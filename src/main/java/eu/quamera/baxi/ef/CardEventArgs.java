package eu.quamera.baxi.ef;

import java.util.EventObject;

/**
 * The CardEventArgs class contains callback information from onCard event.
 */
public class CardEventArgs extends EventObject {

	private static final long serialVersionUID = -4386125554556427924L;

	/**
	 * 0 when the card TLD held no issuer ID.
	 */
	private int issuerID;

	/**
	 * Null when the received status code is not 0, 1 or 2.
	 */
	private CardStatus cardStatus;

	/**
	 * Instantiates a new card event args.
	 * 
	 * @param source the source
	 */
	public CardEventArgs(Object source) {
		super(source);
	}

	/**
	 * Gets the issuer id
	 * 
	 *
	 * @return the issuer id value
	 */
	
	public int getIssuerID() {
		return issuerID;
	}

	/**
	 * setter method for issuerID
	 *
	 * @param issuerID the issuer ID value is set to
	 */
	public void setIssuerID(int issuerID) {
		this.issuerID = issuerID;
	}

	/**
	 * Gets the cardStatus value
	 *
	 * @return current cardStatus
	 */
	public CardStatus getCardStatus() {
		return cardStatus;
	}

	/**
	 * Sets the cardStatus
	 *
	 * @param cardStatus the cardStatus to setter object
	 */
	public void setCardStatus(CardStatus cardStatus) {
		this.cardStatus = cardStatus;
	}

}
