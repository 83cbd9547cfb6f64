package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * <p>Title: BaxiErrorEventArgs Class</p>
 * <p>Description: Contains the error code and its text, as NetsError names it. </p>
 */
public class BaxiErrorEventArgs extends EventObject {
	private static final long serialVersionUID = 4410381572306851142L;
	/**
	 * Both fields are set only in the constructor and there are no setters, so an event's code and
	 * text stay as they were fired.
	 */
	private int errorCode;
	private String errorString;

	public BaxiErrorEventArgs(Object source, int errorCode, String errorString) {
		super(source);
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorString() {
		return errorString;
	}
}
