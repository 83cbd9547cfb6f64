/*
 * Builds the card-data transfer frame from a GUI command: the command byte, a fixed byte 48 and
 * the track type, followed by the track data. The data goes through ISO-8859-1 first, so
 * characters such as é, æ or ø become single bytes.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13TransferCardDataMessage extends DFS13Message {
   public DFS13TransferCardDataMessage(GuiCommand GuiCmd)
   {
      super(Message.Type.DFS_13_FRAME);
      _GuiCmd = GuiCmd;

      _cmd = DFS13Message.Cmd.TRANSFER_CARD_DATA;
   }

   @Override
   public byte[] getByteArray() {
      // The three header bytes plus one byte per character of track data, so track data "ABC"
      // gives a 6-byte frame.
      int Len = 3;

      Len += _GuiCmd.getTrackData().length();
      byte[] byteMsg = new byte[Len];

      byteMsg[0] = _cmd;
      byteMsg[1] = 48;
      byteMsg[2] = _GuiCmd.getTrackType();

      // Changes to support é,è,æ,ø,å etc.

      String TheData = _GuiCmd.getTrackData();

      // First convert TheData String to iso-8859-1 bytes and back, so each char is one byte
      TheData = new String((TheData).getBytes(Charset.forName("ISO-8859-1")), Charset.forName("ISO-8859-1"));

      char[] charArr = TheData.toCharArray();

      // Both the conversion and the copy use the original track-data length, which fills the frame
      // from index 3 to its end.
      byte[] byteArrData = Conversions.charArr2ByteArr(charArr,_GuiCmd.getTrackData().length());
      System.arraycopy(byteArrData,0,byteMsg,3,_GuiCmd.getTrackData().length());

      return byteMsg;
   }

}
