/*
 * Message of type LINK_LAYER_ERROR that carries why a USB link operation failed.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

public class DFS13LinkLayerUSBErrorMessage extends Message {
	public enum ErrorReason {
		GENERAL("GENERAL"), DEVICE_NOT_FOUND("DEVICE_NOT_FOUND"), SCAN("SCAN"),  READ("READ"), WRITE("WRITE"), CONNECTION("CONNECTION"), CLOSE("CLOSE"), INIT("INITIATE");
		private String value;  
		/**
		 * Each reason prints its own label through toString; INIT prints as INITIATE.
		 */
		ErrorReason(String s) { value=s; }
		public String toString() { return value; }
	}
	
	public ErrorReason errorReason;

	public DFS13LinkLayerUSBErrorMessage(ErrorReason reason) {
		super(Type.LINK_LAYER_ERROR);
		errorReason = reason;
	}
}
