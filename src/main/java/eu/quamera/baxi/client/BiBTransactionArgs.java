/*
 * Mutable holder for a transaction amount and a transaction data string, read and written through
 * getters and setters.
 */
package eu.quamera.baxi.client;

public class BiBTransactionArgs {

	private int m_amount;
	private String m_transactionData;

	/**
	 * Starts at amount 0 with empty, non-null transaction data.
	 */
	public BiBTransactionArgs() {
		m_amount = 0;
		m_transactionData = "";
	}

	/**
	 * Both values are stored as given, so a null transaction data stays null.
	 */
	public BiBTransactionArgs(int amount, String transactionData) {
		m_amount = amount;
		m_transactionData = transactionData;
	}

	public void setAmount(int amount) {
		m_amount = amount;
	}

	public int getAmount() {
		return m_amount;
	}

	public void setTransactionData(String transactionData) {
		m_transactionData = transactionData;
	}

	public String getTransactionData() {
		return m_transactionData;
	}

}
