package eu.quamera.baxi.ef;

/**
 * The card status enum in the Extra Functionality part of the
 * Baxi API.
 */
public enum CardStatus {
	INSERTED(1),
	SWIPED(2),
	WITHDRAWN(0);

	/** The value. */
	private final int value;

	/**
	 * Gets the value.
	 * 
	 * @return the value
	 */
	public int getValue(){ return value;}

	/**
	 * Maps a status code from the terminal to a constant; any other value gives null, so callers
	 * must handle a null status.
	 */
	public static CardStatus getMatch(int value){
		switch(value){
			case 1: return INSERTED;
			case 2: return SWIPED;
			case 0: return WITHDRAWN;
		}

		return null;
	}
	private CardStatus(int value){
		this.value = value;
	}
}
