/*
 * Message of type GUI_COMMAND_RESP carrying one Status, fixed at construction with no setter;
 * getName turns that status into a trace label.
 */
package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;

public class GuiCommandResp extends Message {
	
public enum Status
	{
	ACCEPT, 
	REJECT_BUSY_WITH_REQ, 
	REJECT,
	REJECT_CLOSED,
	REJECT_BUSY_WITH_ADM,
	REJECT_PARAM
	};

	private Status _status;
	
	public Status getStatus() {
		return _status;
	}
	
	/**
	 * Each of the six Status constants has its own label; a null status passed to the constructor
	 * makes this switch throw NullPointerException.
	 */
	public String getName()
	{
		switch (this.getStatus())
		{
		case ACCEPT:
			return "GUI_RESP ACCEPT";
		case REJECT_BUSY_WITH_REQ:
			return "GUI_RESP BUSY";
		case REJECT:
			return "GUI_RESP REJECT";
		case REJECT_CLOSED:
			return "GUI_RESP_CLOSED";
		case REJECT_BUSY_WITH_ADM:
			return "GUI_RESP_ITU_BUSY_WITH_ADM";
		case REJECT_PARAM:
			return "GUI_RESP_PARAM";
		default:
			NetsError.getInstance().fatal("unknown GuiCommandResp status");
			return null;
		}
	}


	public GuiCommandResp(Status resp) 
	{
		super(Type.GUI_COMMAND_RESP);
		_status = resp;
	}
}
