/*
 * Immutable event carrying a display text along with its source ID and text ID, set once by the
 * constructor and read back through getters.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

public class DisplayTextEventArgs extends EventObject {
	private static final long serialVersionUID = -1549471460966721676L;
	private  String displayText;
	private  int displayTextSourceID;
	private int displayTextID;

	public DisplayTextEventArgs(Object source, int displayTextSourceID,
			int displayTextID, String displayText) {
		super(source);
		// The text is stored exactly as passed, null included.
		this.displayText = displayText;
		this.displayTextID = displayTextID;
		this.displayTextSourceID = displayTextSourceID;
	}

	public String getDisplayText() {
		return displayText;
	}

	public int getDisplaytextSourceID() {
		return displayTextSourceID;
	}

	public int getDisplaytextID() {
		return displayTextID;
	}

}
