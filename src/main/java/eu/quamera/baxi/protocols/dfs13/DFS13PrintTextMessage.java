package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13PrintTextMessage extends DFS13Message
{
    /**
     * Header is the command, two timer bytes and the print job marker.
     */
    private static final int PRINT_HEADER_LENGTH = 4; // As a minimum this has to be 4 bytes
    
    // Constructor used for incoming messages
    public DFS13PrintTextMessage(byte[] frame, int frameLength) {
        // _data keeps the whole received frame, header included.
        super(Type.DFS_13_FRAME);
        _dataLength = frameLength;
        _data = new byte[_dataLength];

        _usrMsgType = UsrMsgType.PRINT_TEXT;
        _cmd = DFS13Message.Cmd.PRINT_TEXT;
        System.arraycopy(frame, 0, _data, 0, _dataLength);
    }
     // Constructor used for creating messages. It will add the different headers.
    public DFS13PrintTextMessage(String textToPrint) {
        super(Type.DFS_13_FRAME);
        // Sized from the character count. Example: "ABC" gives 7 bytes: 0x42, 0x20, 0x20, 0x2a,
        // 'A', 'B', 'C'.
        _dataLength = textToPrint.length() + PRINT_HEADER_LENGTH;
        _data = new byte[_dataLength];

        _data[0] = DFS13Message.Cmd.PRINT_TEXT; // Cmd Print
        _data[1] = (byte) 0x20;  // Remaining time. If the timer shall not be started set to "  "
        _data[2] = (byte) 0x20;
        _data[3] = (byte) 0x2a;  // Set printjob to default  "*"
        _usrMsgType = UsrMsgType.PRINT_TEXT;
        _cmd = DFS13Message.Cmd.PRINT_TEXT;
        
        // Starts on pos 4 since 0-3 are the header
        System.arraycopy(Conversions.charArr2ByteArr(new String(textToPrint.getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1")).toCharArray(), textToPrint.length()), 0, _data, PRINT_HEADER_LENGTH,
                textToPrint.length());
        
    }

    @Override
    public String getPrintText()
    {
        // Converts _data in place, so the stored frame holds the Latin-1 letters afterwards. A
        // frame shorter than the header throws in substring.
        convertFromISOR646(_data, _dataLength);
        
       
        return new String(Conversions.byteArr2CharArr(_data, _dataLength)).substring(PRINT_HEADER_LENGTH); // Remove terminal header(CMD + Timer + PrintJob)
    }
}
