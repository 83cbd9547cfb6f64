package eu.quamera.baxi.client;

/**
 * <p>Title: LastFinancialResultEventArgs Class</p>
 * <p>Description: Contains LastFinancialResult data.</p>
 */

public class LastFinancialResultEventArgs extends TransactionEventArgs {

	/**
	 * Keep this unchanged for serialization compatibility. The class adds no fields of its own.
	 */
	private static final long serialVersionUID = 6698394093414172377L;

	/**
	 * Constructor for the class LastFinancialResultEventArgs.
	 *
	 * @param source Object
	 */
	public LastFinancialResultEventArgs(Object source) {
		super(source);
	}


}
