/*
 * Runs a message loop that takes work from the DFS_13_LOW_LEVEL queue and dispatches it by message
 * type. Terminal data is wrapped as DFS13 frames and forwarded to the DFS_13_CONTROLLER queue,
 * outgoing frames are queued and written through TerminalIO, connect and disconnect requests go to
 * TerminalIO, and link errors become ControlCommand reports to the controller. A three-state
 * machine (IDLE, SEND_MESSAGE, CLOSING) decides when the head of the outgoing list is written and
 * sets the wait passed to each queue receive. CLOSING is terminal: once it is entered, changeState
 * ignores every request and the loop discards messages until stopThread clears the running flag.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.io.TerminalIO;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.util.ArrayList;
import java.util.List;

public class DFS13LinkLayerTcpSM extends DFS13LinkLayerSM
{
    /**
     * Volatile so that a stopThread call from another thread is seen by the loop, which rereads
     * the flag on each pass.
     */
    private volatile boolean running = false;
    /**
     * Wait handed to the queue receive while in SEND_MESSAGE; IDLE and CLOSING set the wait back
     * to 0.
     */
    private final int APPLICATION_TIMEOUT = 650000;

    private NetsMessageQueueMap msgQueueMap;
    private FileAccess fileAccess;
    private TerminalIO terminalIO;

    /**
     * Wait passed to receive on every loop pass; only changeState sets it after construction.
     */
    private int timeOut;

    /**
     * Frames waiting to be written, oldest first; the head stays here after it is written and is
     * removed only by sM_SendFinished, so a return to IDLE with it still present writes it again.
     */
    private java.util.List<Message> messageToSendList;
    private LinkStates linkState;
    
    public DFS13LinkLayerTcpSM(NetsMessageQueueMap msgQueueMap, TerminalIO terminalIO, FileAccess fileAccess) {
        this.msgQueueMap = msgQueueMap;

        this.fileAccess = fileAccess;
        this.terminalIO = terminalIO;
 
    	timeOut = 0;

    	messageToSendList = new ArrayList<Message>();
    	linkState = LinkStates.IDLE;
    }

	/**
	 * Formats bytes as rows of 16, each preceded by CRLF: a "Tx:" or "Rx:" tag, a four-digit hex
	 * offset, the hex pairs, then a text column from index 60; for example bytes 0x41 0x0A give
	 * "41 0A" and "A.".
	 */
	public static String hexDump(byte[] ba, boolean tx) {
		 if (ba == null)
		   return "<null>";
		 int iLen = ba.length;
		 StringBuilder sb = new StringBuilder( ( (iLen + 15) / 16) * (16 * 4 + 14));
		 char[] line = new char[16 * 4 + 14];
		 for (int fill = 0; fill < line.length-1; fill++)
		     line[fill] = ' ';
		 
		 // Lines from offset 0x2f onward are masked when the third byte is 'I'
		 boolean binary = (ba.length > 3 && ba[2] == 'I');

		 for (int i = 0; i < iLen; i += 0x10) {
             if (tx) {
         		 line[0] = 'T';
             }
             else {
         		 line[0] = 'R';
             }
     		 line[1] = 'x';
     		 line[2] = ':';
			 // Four hex digits of the row offset, e.g. i = 0x1230 gives "1230"; offsets above
			 // 0xFFFF keep only their low four digits.
			 line[4] = hexChar(i>>12);
			 line[5] = hexChar(i>>8);
			 line[6] = hexChar(i>>4);
			 line[7] = hexChar(i);
			 int ofs = 11;
			 int ascii = 60;
			 for (int j = 0; j < 0x10; j++) {
			     int pos = i + j;
			     if (pos >= iLen) {
			       line[ofs] = ' ';
			       line[ofs + 1] = ' ';
			       line[ascii] = ' ';
			     }
			     else {
			     	 // i steps by 16, so the masked rows are those starting at offset 0x30 and
			     	 // later.
			     	 if (binary && i >= 0x2f) {
			    	     line[ofs] = '.';
			    	     line[ofs + 1] = '.';
					   	 line[ascii] = '.';
			     	 }
			     	 else {
						 // Bytes are sign-extended, so 0xFF becomes -1; hexChar masks each nibble
						 // so it still prints "FF", and the negative value fails the 0x20 test and
						 // shows as '.'.
						 int iTmp = ba[pos];
					     line[ofs] = hexChar(iTmp>>4);
					     line[ofs + 1] = hexChar(iTmp);
					     if (iTmp < 0x20)
					 	     iTmp = '.';
			    	     line[ascii] = (char)iTmp;
			     	 }
			     }
			     // Hex pairs sit 3 columns apart from column 11, with one extra space after the
			     // ninth byte (column 35 jumps to 39).
			     ofs += (j==8)?4:3;
			     ascii++;
			 }
		     sb.append("\r\n");
		     sb.append(line);
		 }
		 return sb.toString();
    }

 	
    /**
     * The IDLE check avoids changeState's same-state fatal; entering IDLE here may write a
     * still-queued frame again.
     */
    private void sM_HandleLinkLayerError(DFS13LinkLayerErrorMessage linkLayerErrorMessage) {
       ControlCommand controlCommand = null;
       switch (linkLayerErrorMessage.errorReason) {
       case TIMEOUT:
    	   controlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_TIMEOUT,Message.UsrMsgType.ERROR);
    	   break;
       case SOCKET:
    	   controlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_SOCKET_ERROR,Message.UsrMsgType.ERROR);
    	   break;
       case MESSAGE_LENGTH:
    	   controlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_MESSAGE_LENGTH_ERROR,Message.UsrMsgType.ERROR);
    	   break;
       default:
    	   controlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_RECEIVE_GENERAL_ERROR,Message.UsrMsgType.ERROR);
    	   break;
       }

       msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER)
               .send("DFS13_LinkLayerTcpSM.ReportErrorToController",controlCommand);
       if (linkState != LinkStates.IDLE) {
          changeState(LinkStates.IDLE);
       }        
    }

  
	/**
	 * Entering IDLE with frames queued writes the head and recurses into SEND_MESSAGE, so one call
	 * can make two transitions.
	 */
	private void changeState(LinkStates nextState) {
		if (linkState == LinkStates.CLOSING)
			return;
		
	    // The error is reported but the transition still goes ahead.
	    if (linkState.compareTo(nextState) == 0) {
	        NetsError.getInstance().fatal("Changing to same state");
	         // ChangeState uses recursion so if it hangs here there is a big problem
	    }
	    
	    linkState = nextState;
	    switch(linkState) {
	    case IDLE:
       	  timeOut = 0;
       	  
       	  if (!messageToSendList.isEmpty()) { 
       		 // queued messages
       		  sendFromList();
       		  changeState(LinkStates.SEND_MESSAGE);
       	  }
	      break;
	    case SEND_MESSAGE:
           timeOut = APPLICATION_TIMEOUT;
	   	   break;
	    case CLOSING:
	       timeOut = 0;
	       break;
	    default:
	  	   NetsError.getInstance().fatal("ChangeState Unexpected state. \n");
	  	   break;
	    }
	}
	
	private void sendFromList() {
        // Reads the head without removing it; entries come only from sM_HandleSendOnPortRequest,
        // so the cast holds.
        DFS13Message syncMessageToLinkLayer = (DFS13Message) messageToSendList.iterator().next();
        byte[] bytes = syncMessageToLinkLayer.getByteArray();
        fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, hexDump(bytes, true));

        terminalIO.sendMessage(bytes, bytes.length);
	}

	/**
	 * A TIMEOUT while waiting in SEND_MESSAGE drops back to IDLE, which writes the queued head
	 * again; in any other state it is fatal.
	 */
	private void sM_HandleTimeout(byte[] RecMessage) {
		switch(linkState) {
	    case SEND_MESSAGE:
	       changeState(LinkStates.IDLE);
	       break;
	    default:
	   	   NetsError.getInstance().fatal("sm_HandleTimeOut Unexpected state. \n");
	   	   break;
	    }
	}
	
	/**
	 * Trace from IDLE with an empty list: size becomes 1, the frame is written, state goes to
	 * SEND_MESSAGE, then is finished at once, leaving IDLE, an empty list and wait 0. Outside IDLE
	 * the frame just waits in the list.
	 */
	private void sM_HandleSendOnPortRequest(DFS13Message syncMessageToLinkLayer) {
       messageToSendList.add(syncMessageToLinkLayer);
		
       if (linkState == LinkStates.IDLE) {
          sendFromList();
	   	  changeState(LinkStates.SEND_MESSAGE);
	      sM_SendFinished();
	   }
	}
	
	/**
	 * Must follow a write, since remove(0) on an empty list throws; going to IDLE then writes the
	 * next queued frame, if any.
	 */
	private void sM_SendFinished() {
		messageToSendList.remove(0);
	    changeState(LinkStates.IDLE);
	}

	private void sM_HandleLinkLayerControlMessage(DFS13LinkLayerControlMessage linkLayerControlMessage) {
		switch(linkLayerControlMessage.linkControl) {
		case CONNECT:
			// A failed connect is reported as SOCKET_CONNECTION_ERROR; a disconnect reports
			// nothing.
			if (!terminalIO.connect() ) {
				ControlCommand controlCommand = new ControlCommand(ControlCommand.EnCommand.SOCKET_CONNECTION_ERROR,Message.UsrMsgType.ERROR);
				msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER)
						.send("DFS13_LinkLayerTcpSM.ReportErrorToController",controlCommand);
			}
			break;
		case DISCONNECT:
			terminalIO.disconnect();
			break;
		default:
		   NetsError.getInstance().fatal("sm_HandleLinkLayerControlMessage Unexpected linkControl");
		   break;
		}
	}

	private void sendFrameFromTerminalToController(byte[] bytes, int length) {
		DFS13Message message = DFS13Message.createMessageFromITU(Message.Type.DFS_13_FRAME, bytes,
				length);
		// A format error is only logged; the frame is still dumped and forwarded.
		if (!message.isFormatOK()) {
			fileAccess.writeToLog(enTraceLevel.LOG_ERR, "ITU message format error");
		}
		fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,hexDump(bytes, false));
		msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER)
				.send("DFS13_LinkLayerSM.SendFrameTerminalToController", message);
	}
	
	@Override
	public void run() {
		doMainLinkLayerLoop();
	}

	@Override
	public void doMainLinkLayerLoop() {

		byte[] RecMessage = new byte[3072];  

		running = true;
		try {
			while (running) {
				Message  msg = msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL)
						.receive("DFS13_LinkLayerSM.DoMainLinkLayerLoop", timeOut);

				// After CLOSING every received message, null or not, is dropped until stopThread
				// ends the loop.
				if (linkState == LinkStates.CLOSING)
					continue;
				
				// Null means nothing arrived within timeOut, so this pass does nothing.
				if (msg != null) {
					switch (msg.getMsgType()) {
					case DATA:
						DataReceived data = (DataReceived) msg;
						sendFrameFromTerminalToController(data.getdata(), data.getdata().length);
						break;
					case LINK_LAYER_CONTROL:
						sM_HandleLinkLayerControlMessage((DFS13LinkLayerControlMessage) msg);
						break;
					case LINK_LAYER_ERROR:
						sM_HandleLinkLayerError((DFS13LinkLayerErrorMessage) msg);
						break;
					case DFS_13_FRAME:
						sM_HandleSendOnPortRequest((DFS13Message) msg);
						break;
					case TIMEOUT:
						sM_HandleTimeout(RecMessage);
						break;
					case GUI_COMMAND:
				  	 	if ( ((GuiCommand)msg).getCmd() == GuiCommand.enCommand.GUICMD_CLOSE) {
				  	 		// CLOSING is entered before the ACCEPT reply, so nothing received
				  	 		// afterwards can send or change state.
				  	 		changeState(LinkStates.CLOSING);
				  	 		Thread.sleep(20);
				  	 		msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER)
				  	 				.send("DFS13LinkLayerSM.DoMainLinkLayerLoop", new GuiCommandResp(GuiCommandResp.Status.ACCEPT));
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
			}
		}
		catch (Exception e) {
			// Any exception, including an interrupt during the sleep, ends the loop; it is fatal
			// unless the link is already closing.
			if (linkState != LinkStates.CLOSING)
				NetsError.getInstance().fatal("DFS13LinkLayerTcpSM closing prematurely\n" + e.getMessage());
			else 
			    fileAccess.writeToLog(enTraceLevel.LOG_ERR, "DFS13LinkLayerTcpSM interrupted\n" + e.getMessage());
		}
	}

	
	@Override
	public void stopThread() {
		running = false;		
	}

    /**
     * Returns the hex digit for the low four bits of n, e.g. 11 or 0x3B both give 'B'.
     */
    private static char hexChar(int n) {
        int nTmp = (n & 0xf);
        if (nTmp >= 0 && nTmp <= 9)
        	nTmp = (nTmp + '0');
        else
        	nTmp = (nTmp - 10 + 'A');
        return ((char) nTmp);
  	}

     private enum LinkStates {
		CLOSING, IDLE, SEND_MESSAGE
	}
}
