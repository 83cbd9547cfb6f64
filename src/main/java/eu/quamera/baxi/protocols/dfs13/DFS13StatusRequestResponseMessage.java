/*
 * Holds a copied status-request-response payload, tagged with the SRR message type and command,
 * and adds no parsing of its own.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;

class DFS13StatusRequestResponseMessage extends DFS13Message
{

    public DFS13StatusRequestResponseMessage(byte[] b, int len)
    {
    	super(Message.Type.DFS_13_FRAME);
    	_dataLength = len;
    	_data = new byte[_dataLength];
    	_usrMsgType = Message.UsrMsgType.SRR;
    	_cmd = DFS13Message.Cmd.STATUS_REQUEST_RESPONSE;

    	System.arraycopy(b, 0, _data, 0, _dataLength);
    }

}
