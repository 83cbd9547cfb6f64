/*
 * Holds a received barcode frame as a DFS13 message. The constructor copies the first frameLength
 * bytes, and getBarcodeReaderText returns them as text without the first character.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13BarcodeReader extends DFS13Message {

	public DFS13BarcodeReader(byte[] frame, int frameLength) {

		super(Message.Type.DFS_13_FRAME);

		// remember the length of the frame
		_dataLength = frameLength;

		_data = new byte[_dataLength];
		_usrMsgType = Message.UsrMsgType.BARCODE_READER_TEXT;

		_cmd = DFS13Message.Cmd.BARCODE_READER_TEXT;

		// Copying lets the caller reuse its frame buffer; frame must hold at least frameLength
		// bytes.
		System.arraycopy(frame, 0, _data, 0, _dataLength);

	}

	/**
	 * @return the barcode reader text
	 */
	@Override
	public String getBarcodeReaderText() {

		String barcodeStr = new String(Conversions.byteArr2CharArr(_data,
				_dataLength));
		barcodeStr = barcodeStr.substring(1);
		return barcodeStr;
	}
}
