/*
 * Holds an administration code and an operator ID in public fields; the no-argument constructor
 * fills in fixed defaults.
 */
package eu.quamera.baxi.client;

public class BiBAdministrationArgs {
	public BiBAdministrationArgs(int admCode, String operId) {
		AdmCode = admCode;
		OperID = operId;
	}

	public BiBAdministrationArgs() {
		// default Operator ID 0000
		// default AdmCode 12594 = 0x3132

		OperID = "0000";
		AdmCode = 12594;
	}

	public int AdmCode;
	public String OperID;
}
