/*
 * Message of type LOG_COMMAND holding one text fixed at construction; it overrides getLogText,
 * which throws NotImplementedException in the base Message.
 */
package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.threadIO.message.Message;

public class LogCommand extends Message {

	private String _logText = null;
	
	public String getName() {
		return "LOG_COMMAND";
	}

	public LogCommand(String logText) {
		super(Type.LOG_COMMAND);
		_logText = logText;
	}

	public String getLogText() {
		return _logText;
	}
	
}
