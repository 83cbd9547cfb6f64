/*
 * Message of type GUI_COMMAND that carries a command code from enCommand together with its
 * parameters: up to three amount and type pairs, operator id, article details, track type and
 * data, payment condition code, optional data, bib data and amount, authorisation code and an
 * admin code. The command is given at construction or later through setCmd. Every other field is
 * set by a plain setter and keeps its Java default, null or zero, until then. getName turns the
 * command into the label that NetsMessageQueueHandler prints when it traces send and receive.
 */
package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;

public class GuiCommand extends Message
{
	private String Data;
	private String ArticleDetails;
	private int Amount1;
	private int Amount2;
	private int Amount3;
	private int Type1;
	private int Type2;
	private int Type3;
	private String OperID;

	private byte TrackType;
	private String TrackData;
	private String PaymentConditionCode;

	private String OptionalData;
	
	private String bibData;
	private int bibAmount;
	
	private String AuthCode;
	
	
	/**
	 * Each constant stores an int code, from -1 for GUICMD_INVALID up to 10 for
	 * GUICMD_BIB_ADMINISTRATION.
	 */
	public enum enCommand
	{
		GUICMD_INVALID(-1),
		GUICMD_INTERNAL_RESEND(0),
		GUICMD_OPEN_REQUEST(1),
		GUICMD_OPEN(2),
		GUICMD_CLOSE(3),
		GUICMD_ADMINISTRATION(4),
		GUICMD_INJECTED_ADMIN_CANCEL(5),
		GUICMD_TRANSACTION(6),
		GUICMD_SENDDATA(7),
		GUICMD_TRANSFER_CARDDATA(8),
		GUICMD_BIB_TRANSACTION(9),
		GUICMD_BIB_ADMINISTRATION(10);

		private int _value;
		private enCommand(int value){_value = value;}
	}

/**
 * Null after the no-argument constructor until setCmd is called.
 */
private enCommand _Cmd;

private int _AdminCode;


public int getAdminCode() 
{
	return _AdminCode;
}

public void setAdminCode(int adminCode) 
{
	_AdminCode = adminCode;
}

public String getOptionalData() {
	return OptionalData;
}

public void setOptionalData(String optionalData) {
	OptionalData = optionalData;
}

public enCommand getCmd()
	{
	return _Cmd;
}

public void setCmd(enCommand cmd)
	{
	_Cmd = cmd;
}

	/**
	 * GUICMD_INVALID has no case, so it reaches default, which reports a fatal error through
	 * NetsError and returns null. A null command, as left by the no-argument constructor before
	 * setCmd, makes the switch throw NullPointerException.
	 */
	public String getName()
	{
		switch (this.getCmd())
		{
		case GUICMD_OPEN:
			return "GUI_OPEN";
		case GUICMD_CLOSE:
			return "GUICMD_CLOSE";
		case GUICMD_OPEN_REQUEST:
			return "GUI_OPEN_REQUEST";
		case GUICMD_ADMINISTRATION:
			return "GUI_ADMINISTRATION";
		case GUICMD_BIB_ADMINISTRATION:
			return "GUICMD_BIB_ADMINISTRATION";
		case GUICMD_BIB_TRANSACTION:
			return "GUICMD_BIB_TRANSACTION";
		case GUICMD_TRANSACTION:
			return "GUI_TRANSACTION";
		case GUICMD_SENDDATA:
			return "GUI_SENDDATA";
		case GUICMD_INTERNAL_RESEND:
			return "GUI_INTERNAL_RESEND";
		case GUICMD_TRANSFER_CARDDATA:
			return "GUICMD_TRANSFER_CARDDATA";
		case GUICMD_INJECTED_ADMIN_CANCEL:
			return "GUICMD_INJECTED_ADMIN_CANCEL";
		default:
			NetsError.getInstance().fatal("unknown gui cmd");
			return null;
		}
	}

	/**
	 * Leaves the command null, so setCmd must be called before getName.
	 */
	public GuiCommand()
		{
		super(Type.GUI_COMMAND);
	}

	public GuiCommand(enCommand cmd)
	{
		super(Type.GUI_COMMAND);
		_Cmd = cmd;
	}
	
	public String getOperID() 
	{
		return OperID;
	}

	public void setOperID(String operID)
	{
		OperID = operID;
	}

	public int getType1()
	{
		return Type1;
	}

	public void setType1(int type1)
	{
		Type1 = type1;
	}

	public int getAmount1()
	{
		return Amount1;
	}

	public void setAmount1(int amount1)
	{
		Amount1 = amount1;
	}

	public int getType2()
	{
		return Type2;
	}

	public void setType2(int type2)
	{
		Type2 = type2;
	}

	public int getAmount2()
	{
		return Amount2;
	}

	public void setAmount2(int amount2)
	{
		Amount2 = amount2;
	}

	public int getType3()
	{
		return Type3;
	}

	public void setType3(int type3)
	{
		Type3 = type3;
	}

	public int getAmount3()
	{
		return Amount3;
	}

	public void setAmount3(int amount3)
	{
		Amount3 = amount3;
	}

	public String getData()
	{
		return Data;
	}

	public void setData(String data)
	{
		Data = data;
	}

	public String getArticleDetails()
	{
		return ArticleDetails;
	}

	public void setArticleDetails(String articleDetails)
	{
		ArticleDetails = articleDetails;
	}

	public byte getTrackType()
	{
		return TrackType;
	}

	public void setTrackType(byte trackType)
	{
		TrackType = trackType;
	}

	public String getTrackData()
	{
		return TrackData;
	}

	public void setTrackData(String trackData)
	{
		TrackData = trackData;
	}

	public String getPaymentConditionCode() {
		return PaymentConditionCode;
	}

	public void setPaymentConditionCode(String paymentConditionCode) {
		PaymentConditionCode = paymentConditionCode;
	}
	
	public String getBibData() {
		return bibData;
	}
	public void setBibData(String bibData) {
		this.bibData = bibData;
	}
	public int getBibAmount() {
		return bibAmount;
	}
	public void setBibAmount(int bibAmount) {
		this.bibAmount = bibAmount;
	}
	public String getAuthCode() {
		return AuthCode;
	}
	public void setAuthCode(String authCode) {
		AuthCode = authCode;
	}
}
