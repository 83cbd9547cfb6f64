package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * <p>Title: BarcodeReaderEventArgs Class</p>
 * <p>Description: Contains the text read by the terminal's barcode reader. </p>
 */
public class BarcodeReaderEventArgs extends EventObject {
	/**
	 * A fixed ID, because EventObject is Serializable.
	 */
	private static final long serialVersionUID = -3358209875410447620L;
	private String barcodeReaderText;

	/**
	 * When BaxiCtrlEventDispatcher fires it, the source is the dispatcher and the text is the
	 * barcode unchanged.
	 */
	public BarcodeReaderEventArgs(Object source, String barcodeReaderText) {
		super(source);
		this.barcodeReaderText = barcodeReaderText;
	}

	public String getBarcodeReaderText() {
		return barcodeReaderText;
	}
}
