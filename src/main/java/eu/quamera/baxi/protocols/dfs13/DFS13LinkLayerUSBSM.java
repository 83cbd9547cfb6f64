/*
 * Runs a byte-level link layer as a thread that waits on the low-level message queue and drives
 * one state machine for both directions. Incoming port bytes pass one at a time through the
 * receive states. Those states strip DLE escapes, keep an XOR checksum, answer ACK or NAK and hand
 * finished frames to the controller queue. Outgoing frames wait in a list and are wrapped as DLE
 * STX data DLE ETX LRC. They are resent on NAK or timeout until a retry limit is reached. Every
 * state change also sets the wait used by the next queue read, and CLOSING freezes the state once
 * entered.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.NotImplementedException;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.util.ArrayList;
import java.util.Iterator;

/** this class implements the link layer handling the control characters and forming complete frames + LRC checksum etc */
public class DFS13LinkLayerUSBSM extends DFS13LinkLayerSM {
	
	static final int SOFIE_TIMEOUT_T_1_VALUE = 2000; 
	/* after timeout when receiving : go back to idle */
	static final int SOFIE_TIMEOUT_T_2_VALUE = 2000; // same as T_1 value
	
	static final int SOFIE_TIMEOUT_T_3_VALUE = 3500; 
	/**
	 * Wait set after a received frame has been ACKed while the terminal's EOT is awaited; it is
	 * longer than the T_2 wait used by the other active states.
	 */
	static final int SOFIE_TIMEOUT_T_4_VALUE = 4000;
	
	/**
	 * Written by stopThread from another thread and read on every pass of the main loop, so it
	 * must be volatile for the loop to see the change.
	 */
	private volatile boolean running = false;	


	private RecMessageStatus _recMessageStatus = RecMessageStatus.NOT_COMPLETE;
	/* holds various control characters */
	static class CtrlChars {
		static final byte STX = 0x02;
		static final byte ETX = 0x03;
		static final byte EOT = 0x04;
		static final byte ACK = 0x06;
		static final byte NAK = 0x15;
		/**
		 * DLE escapes STX and ETX as frame markers; a DLE inside the data is sent twice so it
		 * cannot be read as a marker.
		 */
		static final byte DLE = 0x10;		
	}	

	private NetsMessageQueueMap _msgQueueMap;
	/**
	 * Outgoing messages in arrival order; index 0 is the one in flight during SEND_MESSAGE and
	 * leaves the list only through sM_SendFinished, so every retry resends the same message.
	 */
	private ArrayList<Message> _messagesToSendList;
	private LinkStates _linkState; 
	/**
	 * Passed as the wait of each queue receive in the main loop; changeState sets it per state and
	 * sets 0 for IDLE and CLOSING.
	 */
	private int _timeout;
	/**
	 * Resends of the current message; set to 0 on each entry to SEND_MESSAGE.
	 */
	private int _retryCounter;

	/**
	 * Next write position in the receive buffer, which is also the count of valid bytes handed to
	 * createMessageFromITU.
	 */
	private int _resultFrameIndex;
	/**
	 * Kept across DATA messages so that a DLE pair split over two chunks is still recognised.
	 */
	private byte _previousByte;
	/**
	 * Running XOR over the received data plus the closing DLE and ETX, compared with the LRC byte
	 * that follows.
	 */
	private byte _lrc;
	private FileAccess _fileAccess;
	
	private enum RecMessageStatus {
		NOT_COMPLETE("NOT_COMPLETE"),
		COMPLETE("COMPLETE");
		
		private String value;
		
		RecMessageStatus(String value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return value;
		}
	}
	
	
	
	
	/**
	 * Starts in IDLE with an empty send list; _terminalIO is the inherited port field that sends
	 * go through.
	 */
	public DFS13LinkLayerUSBSM(NetsMessageQueueMap msgQueueMap, TerminalIO terminalIO, FileAccess fileAccess) {
		
		_terminalIO = terminalIO;

		_msgQueueMap = msgQueueMap;
		_messagesToSendList = new ArrayList<Message>();
		_linkState = LinkStates.IDLE;
		_timeout = 0;			
		_fileAccess = fileAccess;
	}
    
    @Override
    public void run() {   	
    	doMainLinkLayerLoop();   	
    }

    
    
    /** hexDump: dump data to text string formatted as hex */ 
    public static String hexDump(byte[] src, boolean transmit) {

    	int len;
    	if (src  ==  null) {
    		return "<null>";
    	}
    	else {
    		len = src.length;
    	}
        StringBuilder result = new StringBuilder();

        int line; // line = index offset in src
        int col;  // col  = col on line
        int linePrintChars = 78;
        char[] lineChars = new char[linePrintChars];    // line characters
        for (col = 0; col < linePrintChars -1 ; col++) {
            lineChars[col] = ' ';              // init with spaces   
        }
        char lineChar;

        // Each output line covers 16 bytes: "Tx:" or "Rx:", a four-digit hex offset in columns 4
        // to 7, hex pairs from column 11 and printable characters from column 60.
        for (line = 0; line < len; line+=16) {
        	if (transmit) {
        		lineChars[0] = 'T';
        	}
        	else {
        		lineChars[0] = 'R';

        	}
            lineChars[1] = 'x';
            lineChars[2] = ':';
            
            // offset of the line in hex
            
            lineChars[4] = hexChar(line >> 12);
            // hexChar keeps only the low nibble, so each shift yields one digit; offset 0x1A0
            // prints as "01A0".
            lineChars[5] = hexChar(line >> 8);
            lineChars[6] = hexChar(line >> 4);
            lineChars[7] = hexChar(line);            
            
            int charPrintIndex = 60; // start of character part of print line
            int hexPrintIndex  = 11; // hex-print index on line 
            for (int offset = 0; offset < 16; offset++) {
	            // 16 bytes on each line
            	if ((line + offset)< len) {
	                // Masking gives 0 to 255, so a byte of -1 prints as FF rather than as a
	                // sign-extended value.
	                int nextChar = (src[line + offset]) & 0xFF;  // (unsigned bytes)
	                lineChars[hexPrintIndex++] = hexChar(nextChar >> 4);                 
	                lineChars[hexPrintIndex]   = hexChar(nextChar);
	                
	                // Bytes below 0x20 print as '.'; all other values are cast straight to char.
	                if (nextChar < 0x20) {
	                	lineChar = '.'; // control character
	                }
	                else {
	                	lineChar = (char)nextChar;
	                }
	               
	                lineChars[charPrintIndex] = lineChar;
            	}
            	else {
            		// Past the end of the data the slots are blanked, so a short last line shows
            		// none of the previous line.
            		lineChars[hexPrintIndex++] = ' ';
            		lineChars[hexPrintIndex] = ' ';
            		
            		lineChars[charPrintIndex] = ' ';               		
            	}
            	charPrintIndex++;
            	// Each byte takes three columns (two digits and a space); at offset 8 one extra
            	// column is added, so the ninth byte, at columns 35–36, is followed by a wider gap
            	// and the tenth byte starts at column 39.
            	hexPrintIndex += 2;
            	if (offset == 8) hexPrintIndex++;
	           
            }                      

            // The newline comes before each line, so the result starts with '\n' and has no
            // trailing newline.
            result.append('\n');
            result.append(lineChars);
        }
        return result.toString();
    }
//
////////////////////////////////////// GENERAL
//

	/** sends a one byte control command to the port  */
	private void sendControlCommand(byte commandCharacter) {
		byte[] data = new byte[1];
		data[0] = commandCharacter;

		// The single byte is logged as a transmit dump before it is written to the port.
		_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(data, true));
		_terminalIO.sendMessage(data,1);
		
	}

	/** forwards a error to the upper layer (via the lowest common layer: Controller) */
	private void reportErrorToController() {
		// Once closing, low-level failures are no longer sent to the controller.
		if (_linkState == LinkStates.CLOSING) {
			return;
		}
		ControlCommand controlCommand = new ControlCommand(ControlCommand.EnCommand.SEND_LOW_LEVEL_FAIL, Message.UsrMsgType.ERROR );
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerSM.ReportErrorToController", controlCommand);
	}
	
	/** send frame to the upper layer */
	private void sendFrameFromTerminalToController(byte[] data) {
		// Only the first _resultFrameIndex bytes of the larger buffer form the frame; a format
		// error is logged, but the frame is still forwarded.
		DFS13Message frameMsg = DFS13Message.createMessageFromITU(Message.Type.DFS_13_FRAME, data, _resultFrameIndex);
		if (frameMsg.isFormatOK() == false) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ERR, "ITU message format error");
		}
		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerSM.SendFrameFromTerminalToController", frameMsg);		
	}
	
	
	/** calculates LRC for the data */
	private byte calculateLRC(byte[] dataArray) {
		byte lrc = 0;
		// Starts at index 2 to skip DLE STX and stops before the last byte, the LRC slot; a
		// doubled DLE counts once because the index jumps past its first copy.
		for (int i = 2; i < dataArray.length - 1; i++) {
			//skip stuffed DLE
			if (dataArray[i] == CtrlChars.DLE) {
				if (dataArray[i + 1] == CtrlChars.DLE) {
					i++;
				}

			}
			lrc ^= dataArray[i];
		}
		return lrc;
	}
	
	
	/** copies the source into the buffer starting at index 2, doubling each DLE  */
	private void insertDLE_EscapeChars(byte[] sourceBuffer, byte[][] extendedBuffer) {		
		int sourceIndex = 0;
		// Each DLE written adds one to this offset, so every later byte lands one slot further
		// right; extendedBuffer[0] must already hold two header slots plus the stuffed data.
		int extendedIndex = 2;
		for (sourceIndex = 0; sourceIndex < sourceBuffer.length; sourceIndex++) {			
			if (sourceBuffer[sourceIndex] == CtrlChars.DLE) {
				extendedBuffer[0][sourceIndex + extendedIndex] = sourceBuffer[sourceIndex];
				extendedIndex++;
				extendedBuffer[0][sourceIndex + extendedIndex] = CtrlChars.DLE;
			}
			else {
				extendedBuffer[0][sourceIndex + extendedIndex] = sourceBuffer[sourceIndex];
			}
		}
	}
	
	/** Encapsulate frame in LLF  <DLE><STX><DATA_FIELD><DLE><ETX><LRC>   **/
	private byte[] buildLinkLayerFrame(byte[] messageBuffer) {
		int messagebufferLength = messageBuffer.length;
		/* find the number of escape characters (ie DLE x2) */
		int numberOfExtraDLEChars = 0;
		int x;
		for (x = 0; x < messageBuffer.length; x++) {
			if (messageBuffer[x] == CtrlChars.DLE) {
				numberOfExtraDLEChars++;
			}
		}

		// Example: payload 41 10 has one DLE, so the frame is 5+2+1 = 8 bytes: 10 02 41 10 10 10
		// 03 LRC.
		byte[] LinkLayerFrame = new byte[5 + messageBuffer.length + numberOfExtraDLEChars]; // DLE + STX + DLE + ETX + LRC = 5
		int sourceIdx = 0;
		int destIdx = 2;
		
		// Same stuffing as insertDLE_EscapeChars: destination = source index + destIdx, and
		// destIdx grows by one per DLE.
		for (sourceIdx = 0; sourceIdx < messageBuffer.length; sourceIdx++) {			
			if (messageBuffer[sourceIdx] == CtrlChars.DLE) {
				LinkLayerFrame[sourceIdx + destIdx] = messageBuffer[sourceIdx];
				destIdx++;
				LinkLayerFrame[sourceIdx + destIdx] = CtrlChars.DLE;
			}
			else {
				LinkLayerFrame[sourceIdx + destIdx] = messageBuffer[sourceIdx];
			}
		}
		
		
		LinkLayerFrame[0] = CtrlChars.DLE;
		LinkLayerFrame[1] = CtrlChars.STX;
		// The trailer positions add the extra DLE count because stuffing has shifted the data end
		// by that much.
		LinkLayerFrame[2 + messagebufferLength + numberOfExtraDLEChars] = CtrlChars.DLE;
		LinkLayerFrame[3 + messagebufferLength + numberOfExtraDLEChars] = CtrlChars.ETX;

		/* calculate checksum (LRC) */
		byte lrc = 0;
		// The LRC covers everything from after DLE STX through ETX, with each doubled DLE counted
		// once. For the example frame: 41, then one 10 for the pair, then the trailing DLE 10,
		// then 03, giving 41^10^10^03 = 42. This matches what the receive path accumulates.
		for (sourceIdx = 2; sourceIdx < 4 + messagebufferLength + numberOfExtraDLEChars ; sourceIdx++) {
			//skip stuffed DLE
			if (LinkLayerFrame[sourceIdx] == CtrlChars.DLE) {
				if (LinkLayerFrame[sourceIdx + 1 ] == CtrlChars.DLE) {
					sourceIdx++;
				}
			}

			lrc ^= LinkLayerFrame[sourceIdx];
		}
		LinkLayerFrame[4 + messagebufferLength + numberOfExtraDLEChars] = lrc; 
		

		return LinkLayerFrame;	
	}
	

	


	/** sends the message at the top of _messagesToSendList  */
	private void sendFromList() {
		// Only the head is read; the loop breaks after one element.
		Iterator<Message> iter = _messagesToSendList.iterator();
		DFS13Message msg = null;
        while (iter.hasNext()) {
        	msg = (DFS13Message)iter.next();
            break;
        }	
		
		try {		
			byte[] LinkLayerFrame = buildLinkLayerFrame(msg.getByteArray());			
			
			_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(LinkLayerFrame, true));
			
			_terminalIO.sendMessage(LinkLayerFrame, LinkLayerFrame.length);
			
		} catch (NotImplementedException e) {				
			// A NotImplementedException on the build or send path is treated as fatal.
			NetsError.getInstance().fatal("Error in link layer. " + msg.toString());
		}
	}
		
	/** sets _linkState = to state */
	private void changeState(LinkStates state) {

        // No transition leaves CLOSING; every later call returns here without effect.
        if (_linkState == LinkStates.CLOSING) {
            return;
        }		
		// Moving to the current state is fatal, so callers check the state first, as
		// sM_HandleLinkLayerError does.
		if (state == _linkState) {
			NetsError.getInstance().fatal("changing state to same state"); 
		}
		// The state is stored before the switch, so the nested changeState from the IDLE case sees
		// IDLE and can move to SEND_MESSAGE.
		_linkState = state;
		
		
		switch (state) {
		case IDLE:
			_timeout = 0;	
			// Entering IDLE with queued messages sends the head at once, so pending sends start as
			// soon as any receive or send sequence ends.
			if (_messagesToSendList.size() > 0) {
				sendFromList();
				changeState(LinkStates.SEND_MESSAGE);			
			}
		    break;
		case RECEIVE_WAIT_FOR_STX:
			_timeout = SOFIE_TIMEOUT_T_2_VALUE;
			break;
		case RECEIVE_MESSAGE_STARTED:
			_timeout = SOFIE_TIMEOUT_T_2_VALUE;
			break;		
		case RECEIVE_MESSAGE_CHECKSUM:
			_timeout = SOFIE_TIMEOUT_T_2_VALUE;
			break;
		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			_timeout = SOFIE_TIMEOUT_T_4_VALUE;
			break;	
			
		case SEND_MESSAGE:
			_retryCounter = 0;
			_timeout = SOFIE_TIMEOUT_T_2_VALUE;
			break;	
            
        case CLOSING:
            _retryCounter = 0;
            _timeout = 0;
            break;

		default:
			NetsError.getInstance().fatal("ChangeState Unexpected state.\n");
			break;
		}

	}
	
	/** Handles data received for the LLF state machine  */
	private boolean receive_HandleDataReceivedSoFar(byte receivedByte, byte previousByte, byte[] resultFrameBuffer) {
		boolean endReceiveMessage = false;
		
		// A DLE after a non-DLE is held back until the next byte shows whether it is an escape or
		// a marker.
		if ((CtrlChars.DLE == receivedByte) && (CtrlChars.DLE != previousByte)) {
			// supress DLE, waiting for next char. 
		}
		else if ((CtrlChars.ETX == receivedByte) && (CtrlChars.DLE == previousByte)) {
			// END of message, DLE and ETX are both part of the LRC
		    _lrc ^= CtrlChars.DLE;
		    _lrc ^= receivedByte;
			endReceiveMessage = true;
		}
		else if ((CtrlChars.DLE == receivedByte) && (CtrlChars.DLE == previousByte)) {
			// Escape DLE has arrived, (supress current DLE)
			if (appendReceivedByte(receivedByte, resultFrameBuffer)) {
				_lrc ^= receivedByte;
			}
		}
		else if ((CtrlChars.STX == receivedByte) && (CtrlChars.DLE == previousByte)) {		
			// DLE STX in the middle of a frame restarts it: the bytes and checksum collected so
			// far are dropped.
			java.util.Arrays.fill(resultFrameBuffer, (byte)0);
			_resultFrameIndex = 0;
			_lrc = 0;
			// skip STX 
		}		
		else {
			if (appendReceivedByte(receivedByte, resultFrameBuffer)) {
				_lrc ^= receivedByte;
			}
		}
		
		return endReceiveMessage;
		
	}
	
	/** stores one received byte in the frame buffer; a frame that does not fit is discarded and the link goes back to idle */
	private boolean appendReceivedByte(byte data, byte[] resultFrameBuffer) {
		// An overflowing frame returns to IDLE and returns false, so the byte is neither stored
		// nor added to the checksum; in IDLE, later bytes are ignored until a DLE appears.
		if (_resultFrameIndex < 0 || _resultFrameIndex >= resultFrameBuffer.length) {
			_fileAccess.writeToLog(enTraceLevel.LOG_ERR, "Received frame exceeds buffer size, frame discarded");
			changeState(LinkStates.IDLE);
			return false;
		}
		resultFrameBuffer[_resultFrameIndex++] = data;
		return true;
	}
	
	/** Handles Checksum for received message for the LLF state machine  */
	private boolean receive_HandleChecksum(byte checksum) {		
		boolean checksumOK = true;
		// ACK or NAK goes out at once; after a NAK the caller returns to IDLE, and the sender must
		// resend the whole frame.
		if (_lrc == checksum) {
			sendControlCommand(CtrlChars.ACK);
		}
		else {
			sendControlCommand(CtrlChars.NAK);
			checksumOK = false;
		}
		return checksumOK;
	}
	
	/** Handles Receive message state: anything but a DLE ends the message  */
	private boolean receive_HandleEot(byte end) {
		boolean success = true;
		// Any byte other than DLE, normally EOT, completes the sequence; a DLE means the terminal
		// is starting a new frame.
		if (CtrlChars.DLE != end) {
		}
		else {
			success = false;
		}
		
		return success;
	}

	
//
////////////////////////////////////// state machine
//

	/** Handles one byte of data received for the LLF state machine  */
	private RecMessageStatus sM_HandleIncomingByte(byte receivedByte, byte previousByte, byte[] resultFrameBuffer) {
		RecMessageStatus recMessageStatus = RecMessageStatus.NOT_COMPLETE;
		switch (_linkState) {

		case IDLE:
			// In IDLE only a DLE starts a receive; every other byte is dropped.
			if (CtrlChars.DLE == receivedByte) {
				changeState(LinkStates.RECEIVE_WAIT_FOR_STX);
			}
			break;

		case RECEIVE_WAIT_FOR_STX:
			if (CtrlChars.STX == receivedByte) {
				// Buffer, index and checksum are reset at the start of each frame, so nothing from
				// an earlier frame is counted.
				java.util.Arrays.fill(resultFrameBuffer, (byte)0);
				_resultFrameIndex = 0;
				_lrc = 0;
				changeState(LinkStates.RECEIVE_MESSAGE_STARTED);
			}
			else {
				changeState(LinkStates.IDLE);
			}
			break;

		case RECEIVE_MESSAGE_STARTED:
			if (receive_HandleDataReceivedSoFar(receivedByte, previousByte, resultFrameBuffer)) {
				changeState(LinkStates.RECEIVE_MESSAGE_CHECKSUM);
			}
			
			break;
			
		case RECEIVE_MESSAGE_CHECKSUM:
			if (receive_HandleChecksum(receivedByte) == true) {
				changeState(LinkStates.RECEIVE_MESSAGE_WAIT_FOR_EOT);
			}
			else { // failure
				changeState(LinkStates.IDLE);
			}
			break;
			
		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			if (true == receive_HandleEot(receivedByte)) {
				// COMPLETE makes the caller forward the frame. On the DLE path below, the frame is
				// not forwarded, and the DLE counts as the first byte of the next frame.
				recMessageStatus = RecMessageStatus.COMPLETE;
				changeState(LinkStates.IDLE);
			}
			else {
				changeState(LinkStates.RECEIVE_WAIT_FOR_STX);
			}

			break;
			

		case SEND_MESSAGE:	
			// ACK ends the send with EOT, and NAK triggers a resend. Any other byte ends the send
			// and is then ACKed. sM_SendFinished runs before that ACK is written, so a queued next
			// frame goes out first.
			if (CtrlChars.ACK == receivedByte) {
				sendControlCommand(CtrlChars.EOT);
				sM_SendFinished();
			}
			else if (CtrlChars.NAK == receivedByte) {
					sM_SendRetry();						
			}			
			else {
				sM_SendFinished();	
				sendControlCommand(CtrlChars.ACK);
			}
			break;
		default:
			NetsError.getInstance().fatal("HandleIncomingComResult unexp state");
			break;
		}
		
		return recMessageStatus;
	}

	/** retry message send or report error  */
	private void sM_SendRetry() {
		// The first NAK or timeout happens with the counter at 0. With the limit at 25 there is
		// one first send plus 25 resends, and the 26th failure reports the error and drops the
		// message.
		if (_retryCounter < 25) { 
			sendFromList();
			_retryCounter = _retryCounter + 1;
		}
		else {
			reportErrorToController();
			sM_SendFinished();
		}		
	}
	
	/** cleanup after sending a message  */
	private void sM_SendFinished() {
		// Removing the head before entering IDLE lets the IDLE entry start the next queued
		// message.
		_messagesToSendList.remove(0);
		changeState(LinkStates.IDLE);
	}
	
	/** store message and start sending  */
	private void sM_HandleSendOnPortRequest(DFS13Message message) {
		_messagesToSendList.add(message);
		// When not idle, the message waits in the list until the next entry into IDLE sends it.
		if (_linkState == LinkStates.IDLE) {
			sendFromList();
			changeState(LinkStates.SEND_MESSAGE);
		}
		else {
			// message in list will be sent when current msg is finished
		}
	}

	/** handle timeouts, normally end of receive message sequence  */
	private void sM_HandleTimeout(byte[] resultFrameBuffer) {	
		// A timeout in the early receive states drops the partial frame. A timeout while waiting
		// for EOT still forwards the already ACKed frame. A timeout while sending counts as one
		// retry. A TIMEOUT in any other state is fatal.
		switch (_linkState) {
		case RECEIVE_WAIT_FOR_STX:
		case RECEIVE_MESSAGE_STARTED:
		case RECEIVE_MESSAGE_CHECKSUM:
			changeState(LinkStates.IDLE);
			break;

			
		case RECEIVE_MESSAGE_WAIT_FOR_EOT:
			sendFrameFromTerminalToController(resultFrameBuffer);
			changeState(LinkStates.IDLE);
			break;
									
		case SEND_MESSAGE:	
			sM_SendRetry();									
			break;
		default:
			NetsError.getInstance().fatal("SM_HandleTimeout unexp state");
			break;		
		}//end switch

	}


	/** handle incoming data one byte at the time, also stuff received data from port on queue */	
	private void consumeReceivedBytesFromPort(byte[] dataArray, byte[] resultFrameBuffer) {

		RecMessageStatus recMessageStatus = RecMessageStatus.NOT_COMPLETE;
			
		_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(dataArray, false));
			
		for (int data_index = 0; data_index < dataArray.length; data_index++) {
			
			// The byte is judged against the previous byte before _previousByte is updated.
			byte receivedByte = dataArray[data_index];
			
			recMessageStatus = sM_HandleIncomingByte(receivedByte, _previousByte, resultFrameBuffer);
						
			// After an escaped pair, _previousByte is set to a non-DLE marker, so a third DLE is
			// not taken as another escape. For 10 10 10 03, the pair stores one DLE, the third DLE
			// is held back, and 03 then ends the frame.
			if (CtrlChars.DLE == receivedByte && CtrlChars.DLE == _previousByte ) {
				// escape !
				_previousByte = (byte)0x99; // suppress double DLE !
			}
			else {
				_previousByte = receivedByte;
			}

			// The frame is forwarded after the state machine has returned to IDLE; the buffer
			// still holds it because it is cleared only when the next frame starts.
			if (recMessageStatus == RecMessageStatus.COMPLETE) {
				sendFrameFromTerminalToController(resultFrameBuffer);
			}			
		}		
	}
	
	/** stop this thread */
	@Override
	public void stopThread() {
		running = false;
	}

	


	/** the main loop of LLF thread, 
	 *  actions: 
	 *    1 waits on receive queue (with timeout)
	 *    2 send from list after receive message sequence   
	 */
	@Override
	public void doMainLinkLayerLoop() {

		// One buffer is reused for every received frame for the life of the loop; frames longer
		// than 3072 bytes are dropped.
		byte[] resultFrameBuffer = new byte[3072];
		
		running = true;
		
		try {
			while (running) {			
				// The wait comes from the current state, so each state decides how long the link
				// may stay silent.
				Message msg = _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).receive("DFS13_LinkLayerSM.DoMainLinkLayerLoop", _timeout);
				
				if (msg != null) {			
		            switch (msg.getMsgType()) {
		            	
		            case LINK_LAYER_ERROR:		            
		            	sM_HandleLinkLayerError((DFS13LinkLayerUSBErrorMessage)msg);
		            	break;
		            	
		            // Control messages are read and ignored.
		            case LINK_LAYER_CONTROL:
		            	break;
		            
		            	
					case DATA:
		    			consumeReceivedBytesFromPort(((DataReceived)msg).getdata(), resultFrameBuffer);
						break;
					case DFS_13_FRAME:
						sM_HandleSendOnPortRequest((DFS13Message)msg);	
						break;
					case TIMEOUT:
						sM_HandleTimeout(resultFrameBuffer);
						break;
						
					case GUI_COMMAND:
                        // CLOSE moves the machine to CLOSING, pauses briefly, then confirms to the
                        // controller; the loop keeps running until stopThread clears running.
                        if (((GuiCommand)msg).getCmd() == GuiCommand.enCommand.GUICMD_CLOSE) { // we are closing
                            changeState(LinkStates.CLOSING);
                            Thread.sleep(20);  
                            _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13LinkLayerSM.DoMainLinkLayerLoop", new GuiCommandResp(GuiCommandResp.Status.ACCEPT));
                        }
                        else {
                            NetsError.getInstance().fatal("Only guicommand supported in DFS13LinkLayer is the CLOSE command");   
                        }
                        break;
						
		            default:
		            	NetsError.getInstance().fatal("Unexpected msg in DoMainLinkLayerLoop");
		            	break;
		            }					
				}
				
			}//end while 
			
		} 
		catch (Exception e) {
			// On error the thread stops: while CLOSING that is expected and only logged; at any
			// other time it is fatal.
			if (_linkState != LinkStates.CLOSING)
				NetsError.getInstance().fatal("DFS13LinkLayerUSBSM closing prematurely\n" + e.getMessage());
			else
				_fileAccess.writeToLog(enTraceLevel.LOG_ERR, "DFS13LinkLayerUSBSM interrupted\n" + e.getMessage());
		}
		
	}// end doMainLinkLayerLoop
	

	/** forward error  */
	private void sM_HandleLinkLayerError(DFS13LinkLayerUSBErrorMessage msg) {		
		ControlCommand controlCommand = null;
		
		switch (msg.errorReason) {
		case CONNECTION:		
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_CONNECTION_FAILED, Message.UsrMsgType.ERROR );	    
			break;
		case DEVICE_NOT_FOUND:
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_DEVICE_NOT_FOUND, Message.UsrMsgType.ERROR );	    
			break;
		case READ:
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_READ_FAILED, Message.UsrMsgType.ERROR );	    
	        // READ and WRITE failures drop all queued messages before returning to IDLE, so the
	        // IDLE entry finds nothing to send.
	        _messagesToSendList.clear();
			if (_linkState != LinkStates.IDLE) {
				changeState(LinkStates.IDLE);
			}
			break;
		case SCAN:
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_SCAN_FAILED, Message.UsrMsgType.ERROR );	    
			break;
		case WRITE:
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_WRITE_FAILED, Message.UsrMsgType.ERROR );	    
	        _messagesToSendList.clear();
			if (_linkState != LinkStates.IDLE) {
				changeState(LinkStates.IDLE);
			}
			break;
		default:
	        controlCommand = new ControlCommand(ControlCommand.EnCommand.USB_GENERAL_ERROR, Message.UsrMsgType.ERROR );	    
			break;
		}

		_msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send("DFS13_LinkLayerUSBSM.ReportErrorToController", controlCommand);
		
		// The check avoids the fatal same-state change; after READ or WRITE the state is already
		// IDLE here.
		if (_linkState != LinkStates.IDLE) {
			changeState(LinkStates.IDLE);
		}		
	}
	
	/**
	 * States of the link state machine; CLOSING is final because changeState ignores every request
	 * once it is reached.
	 */
	private enum LinkStates {
		CLOSING("CLOSING"),
		IDLE("IDLE"),
		RECEIVE_WAIT_FOR_STX("RECEIVE_WAIT_FOR_STX"),		
		RECEIVE_MESSAGE_STARTED("RECEIVE_MESSAGE_STARTED"),
		RECEIVE_MESSAGE_CHECKSUM("RECEIVE_MESSAGE_CHECKSUM"),
		RECEIVE_MESSAGE_WAIT_FOR_EOT("RECEIVE_MESSAGE_WAIT_FOR_EOT"),
		SEND_MESSAGE("SEND_MESSAGE");

		
		private String state;
		
		LinkStates(String state) {
			this.state = state;
		}
		
		@Override
		public String toString() {
			return state;
		}
	}	
	
	/////////////////////////////////////////////////////
	//
	// Helper - functions
	//
	/////////////////////////////////////////////////////
	
	/** Convert low-order 4 bits of <nibble> to a hex character */
	private static char hexChar(int nibble) {
		// Adds '0' to the nibble; values past '9' get 7 more to skip the characters between '9'
		// and 'A', so nibble 12 gives 48+12+7 = 67, which is 'C'.
		int hc = (nibble & 0xF) + '0';
		if (hc > '9'){
			hc = hc + 7; // A for nibble
		}
		return (char)hc;
	}
	
}
