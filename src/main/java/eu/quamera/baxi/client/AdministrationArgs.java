package eu.quamera.baxi.client;

public class AdministrationArgs {
	/**
	 * Both values are taken as given, and OptionalData stays empty.
	 */
	public AdministrationArgs(int admCode, String operId) {
		AdmCode = admCode;
		OperID = operId;
	}

	public AdministrationArgs() {
		// default Operator ID 0000, default AdmCode 12594 = 0x3132
		OperID = "0000";
		AdmCode = 12594;
	}

	public int AdmCode;
	public String OperID;
	/**
	 * Sent after the admin code and its field separator; null or empty sends nothing.
	 */
	public String OptionalData = "";
}
