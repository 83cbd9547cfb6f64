/*
 * Parses a reset-timer frame into a timeout, kept in seconds and returned in milliseconds.
 */
package eu.quamera.baxi.protocols.dfs13;

public class DFS13ResetTimerMessage extends DFS13Message
{
    private int _resetTime; 

    DFS13ResetTimerMessage(byte[] data, int frameLength) {
        super(Type.DFS_13_FRAME);
        // Only a 4-byte frame is read. Bytes 1..3 are decimal digits, most significant first, so
        // '1','2','0' gives 120 seconds, or 120000 ms; any other length defaults to 60.
        if (frameLength == 4) { // 43303030005D
            final int b0 = data[3] & 255;
            final int b1 = data[2] & 255;
            final int b2 = data[1] & 255;
            _resetTime = 
                b0 - '0' 
                + (b1-'0')*10 
                + (b2-'0')*100;
        }
        else {
            _resetTime = 60;
        }
        _data = data;
        _dataLength = frameLength;
        _cmd = DFS13Message.Cmd.RESET_TIMER;
    }

    public int getResetTime()
    {
        return _resetTime * 1000;
    }

    @Override
    public byte[] getByteArray()
    {
        byte[] baReturn = new byte[3];
        System.arraycopy(_data, 0, baReturn, 0, 3);
        return baReturn;
    }
}
