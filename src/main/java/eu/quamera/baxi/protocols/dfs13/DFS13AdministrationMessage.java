/*
 * Serializes an administration request from a GuiCommand into a DFS13 frame. The frame holds the
 * command byte, twenty ASCII zeros, the operator ID, a two-byte admin code, a 0x1C separator, and
 * then any optional data.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

import java.nio.charset.Charset;

public class DFS13AdministrationMessage extends DFS13Message {
	public DFS13AdministrationMessage(GuiCommand cmdData) {

		super(Message.Type.DFS_13_FRAME);

		_GuiCmd = cmdData;

		_cmd = DFS13Message.Cmd.ADMINISTRATION;
	}

	@Override
	public byte[] getByteArray() {

		// Null and empty optional data are treated alike and add no bytes.
		int lengthOfOptData = 0;
		if (_GuiCmd.getOptionalData() != null) {

			if (!_GuiCmd.getOptionalData().isEmpty()) {
				lengthOfOptData = _GuiCmd.getOptionalData().length();
			}
		}

		// The fixed part is 1 + 20 + ID + 2 + 1 bytes, so the base size of 28 matches it when the
		// operator ID has four characters; for example, ID length 4 with 3 optional characters
		// gives 31 bytes.
		byte[] sendBufTmp = new byte[28 + lengthOfOptData];

		sendBufTmp[0] = _cmd;

		// 20 '0' characters
		sendBufTmp[1] = '0';
		sendBufTmp[2] = '0';
		sendBufTmp[3] = '0';
		sendBufTmp[4] = '0';
		sendBufTmp[5] = '0';
		sendBufTmp[6] = '0';
		sendBufTmp[7] = '0';
		sendBufTmp[8] = '0';
		sendBufTmp[9] = '0';
		sendBufTmp[10] = '0';
		sendBufTmp[11] = '0';
		sendBufTmp[12] = '0';
		sendBufTmp[13] = '0';
		sendBufTmp[14] = '0';
		sendBufTmp[15] = '0';
		sendBufTmp[16] = '0';
		sendBufTmp[17] = '0';
		sendBufTmp[18] = '0';
		sendBufTmp[19] = '0';
		sendBufTmp[20] = '0';

		// Encoding to ISO-8859-1 and decoding back keeps Latin-1 characters and turns any others
		// into '?', so each character stands for one byte.
		byte[] operIdByteArr = Conversions.charArr2ByteArr(
				new String(_GuiCmd.getOperID().getBytes(Charset.forName("ISO-8859-1")),
						Charset.forName("ISO-8859-1")).toCharArray(),
				_GuiCmd.getOperID().length());

		System.arraycopy(operIdByteArr, 0, sendBufTmp, 21,
				_GuiCmd.getOperID().length());

		// The admin code goes high byte first: 0x0102 becomes 0x01 followed by 0x02.
		sendBufTmp[21 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd
				.getAdminCode() >> 8 & 0xFF);
		sendBufTmp[22 + _GuiCmd.getOperID().length()] = (byte) (_GuiCmd
				.getAdminCode() & 0xFF);

		// field separator
		sendBufTmp[23 + _GuiCmd.getOperID().length()] = 0x1C;

		if (lengthOfOptData > 0) {

			byte[] optDataByteArr = Conversions.charArr2ByteArr(
					new String(_GuiCmd.getOptionalData().getBytes(Charset.forName("ISO-8859-1")),
							Charset.forName("ISO-8859-1")).toCharArray(),
					_GuiCmd.getOptionalData().length());

			// Optional data starts right after the separator, at offset 24 plus the ID length.
			System.arraycopy(optDataByteArr, 0, sendBufTmp,
					24 + _GuiCmd.getOperID().length(),
					_GuiCmd.getOptionalData().length());
		}

		return sendBufTmp;

	}
}
