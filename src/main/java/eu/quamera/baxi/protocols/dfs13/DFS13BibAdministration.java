/*
 * Serializes a BIB administration request into a fixed 10-byte frame. The frame holds the command
 * byte, a space, the ID taken from the operator ID field, and then the admin code high byte first.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13BibAdministration extends DFS13Message {
	
	public DFS13BibAdministration(GuiCommand cmdData) {

		super(Message.Type.DFS_13_FRAME);

		_GuiCmd = cmdData;

		_cmd = DFS13Message.Cmd.BIB;
	}

	@Override
	public byte[] getByteArray() {

		// The 1 + 1 + ID + 2 bytes fill the buffer exactly for a six-character ID; a shorter ID
		// leaves trailing zero bytes.
		byte[] sendBufTmp = new byte[10];

		sendBufTmp[0] = _cmd;

		sendBufTmp[1] = 0x20; 

		byte[] bibByteArr = Conversions.charArr2ByteArr(
				new String(_GuiCmd.getOperID().getBytes(Charset.forName("ISO-8859-1")),
						Charset.forName("ISO-8859-1")).toCharArray(),
				_GuiCmd.getOperID().length());

		System.arraycopy(bibByteArr, 0, sendBufTmp, 2, _GuiCmd.getOperID()
				.length()); // Put in the bibID

		sendBufTmp[2 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd
				.getAdminCode() >> 8 & 0xFF);
		sendBufTmp[3 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd
				.getAdminCode() & 0xFF);

		return sendBufTmp;

	}
}
