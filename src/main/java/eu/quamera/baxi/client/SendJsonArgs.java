package eu.quamera.baxi.client;

/**
 * <p>Title: SendJsonArgs class.</p>
 * <p>Description: Json data to be sent </p>
 */
public class SendJsonArgs {

	private String jsonData;

	/**
	 * This constructor leaves jsonData null until setJsonData is called.
	 */
	public SendJsonArgs() {
	}

	public SendJsonArgs(String jsonData) {
		this.jsonData = jsonData;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
