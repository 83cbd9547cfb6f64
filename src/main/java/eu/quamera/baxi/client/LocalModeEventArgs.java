package eu.quamera.baxi.client;

/**
 * <p>Title: LocalModeEventArgs class.</p>
 * <p>Description: Empty class for notification events. </p>
 */

public class LocalModeEventArgs extends TransactionEventArgs {
	/**
	 * Keep this unchanged for serialization compatibility. The class adds no fields of its own.
	 */
	private static final long serialVersionUID = -874656783590940312L;

	/**
	 *  Constructor for the class LocalModeEventArgs. 
	 * @param source Object
	 */
	public LocalModeEventArgs(Object source) {
		super(source);
	}
}
