/*
 * Message carrying a raw byte array, with the Type chosen by the caller; its fixed name "DATA" is
 * what NetsMessageQueueHandler checks to skip tracing on the low-level queue.
 */
package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.threadIO.message.Message;

public class DataReceived extends Message {
	
private byte[] _data;

	public byte[] getdata() {
		return _data;
	}
	
	public void setdata(byte[] data) {
		_data = data;
	}
	
	public DataReceived(Message.Type type) {
		super(type);
	}
	
	public String getName() {
		return "DATA";
	}
}
