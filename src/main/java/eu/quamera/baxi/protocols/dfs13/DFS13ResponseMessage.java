package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.util.Conversions;

/**
 * Standard response frame: command 0x5B, a two-character code, then 0x5D.
 */
public class DFS13ResponseMessage extends DFS13Message
{
    private boolean bRespOk;

    @Override
    public byte[] getByteArray()
    {
        // Built only from bRespOk, never from _data: "[00]" when OK, "[03]" otherwise.
        byte[] baReturn = new byte[4];
        baReturn[0] = DFS13Message.Cmd.STANDARD_RESP; // standard response
        baReturn[1] = '0';
        if (bRespOk) {
            baReturn[2] = '0';
        } else {
            baReturn[2] = '3';
        }
        baReturn[3] = 0x5D;
        return baReturn;
    }

    /**
     * Constructs a standard response message from a received frame.
     * 
     * @param data
     *            received frame
     * @param frameLength
     *            length of the frame
     */
    public DFS13ResponseMessage(byte[] data, int frameLength) {
        super(Type.DFS_13_FRAME);
        _dataLength = frameLength;
        _data = new byte[_dataLength];
        _usrMsgType = UsrMsgType.STANDARD_RESPONSE;
        _cmd = DFS13Message.Cmd.STANDARD_RESP;
        System.arraycopy(data, 0, _data, 0, _dataLength);
    }

    /**
     * Constructs a standard response to be sent.
     * 
     * @param bResponseOk whether the response reports OK
     */
    public DFS13ResponseMessage(boolean bResponseOk) {
        // _data stays unset here, so getStdRspCodeString applies only to received frames.
        super(Type.DFS_13_FRAME);
        _usrMsgType = UsrMsgType.STANDARD_RESPONSE;
        _cmd = DFS13Message.Cmd.STANDARD_RESP;
        bRespOk = bResponseOk;
    }

    @Override
    public String getStdRspCodeString()
    {
        // The code is located in 2 bytes e.g '0','0'
        String returnData = null;
        byte[] responseCode = new byte[2];
        // Only an exactly 4-byte frame yields a code, taken from bytes 1 and 2. Any other length
        // returns null.
        if (_data.length == 4) {

            System.arraycopy(_data, 1, responseCode, 0, 2);
            returnData = new String(Conversions.byteArr2CharArr(responseCode, 2));
        }

        return returnData;
    }
    
}
