/*
 * Message marked CLOSE both as its routing Type and as its user message type.
 */
package eu.quamera.baxi.threadIO.message;

public class CloseMessage extends Message{

	private CloseMessage(Type type) {
		super(type);
	}

	public CloseMessage()
	{
	    super(Message.Type.CLOSE);
	    setUserMessageType(UsrMsgType.CLOSE);
	}
}
