/*
 * Holds a device attribute request frame: sets its command and copies the first length bytes of
 * msg into a new buffer.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

public class DFS13DeviceAttributeRequest extends DFS13Message{
	
	DFS13DeviceAttributeRequest(byte[] msg, int length){
		super(Message.Type.DFS_13_FRAME);
		
		_cmd = DFS13Message.Cmd.DEVICE_ATTRIBUTE_REQUEST;
		
		_dataLength = length;
		_data = new byte[_dataLength];
		_usrMsgType = Message.UsrMsgType.UNKNOWN;

		System.arraycopy(msg, 0, _data, 0, _dataLength);

	}
	
}
