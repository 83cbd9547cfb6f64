package eu.quamera.baxi.client;

import java.util.EventObject;

/**
 * <p>Title: JsonReceivedEventArgs</p>
 * <p>Description: Contains the JSON data of a received event </p>
 */

public class JsonReceivedEventArgs extends EventObject {
	/**
	 * Keep this unchanged so serialized events stay compatible.
	 */
	private static final long serialVersionUID = 2457161885486666200L;
	private String jsonData;

	public JsonReceivedEventArgs(Object source) {
		super(source);
		// The one-argument form stores an empty string rather than null.
		setJsonData("");
	}

	public JsonReceivedEventArgs(Object source, String json) {
		super(source);
		setJsonData(json);
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}


}
