/*
 * Runs a thread-driven state machine that stands between the payment terminal link, the host
 * connection and the GUI/control side, all talking through queues from NetsMessageQueueMap. loop
 * blocks on the DFS_13_CONTROLLER queue with a per-state timeout and hands each message, by its
 * type, to handlers for control commands, GUI commands, terminal frames, host data and timeouts.
 * Those handlers answer through sendAndLog and move _state through changeState, which also sets
 * the timeout for the next receive. A session starts with GUICMD_OPEN (CLOSED to WAIT_FOR_CLIENT);
 * device attributes are then sent and WAIT_SRR waits for a TLD status response, which sets
 * _isItuHandShakeDone and enters BM. Requests then go out from LM or BM and park in a WAIT_SR_*
 * state until the terminal's standard response returns control to the matching mode.
 */
package eu.quamera.baxi.protocols.dfs13;

import android.content.Context;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.GuiCommandResp;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

/**
 * Extends Thread so that start() runs loop on a thread of its own; every handler below runs on
 * that thread, one queued message at a time.
 */
public class DFS13_ControllerSM extends Thread
{
	/*********************************
		States of state machine
	 ********************************/
	public enum States {CLOSED, WAIT_FOR_CLIENT,
										WAIT_SRR, WAIT_SR_TM, WAIT_SR_LM, WAIT_SR_BM, 
										TM, LM, BM};

	/**
	 * Maps a state to its text for log lines. The default branch reports a fatal error and leaves
	 * the result null.
	 */
	private String getStateName(States s)
	{
		String state = null;
		
		switch (s)
		{
			case CLOSED:
				state = "CLOSED";
			break;
			case WAIT_FOR_CLIENT:
				state = "WAIT_FOR_CLIENT";
			break;
			case WAIT_SRR:
				state = "WAIT_SRR";
			break;
			case WAIT_SR_LM:
				state = "WAIT_SR_LM";
			break;
			case WAIT_SR_BM:
				state = "WAIT_SR_BM";
			break;
			case LM:
				state = "LM";
			break;
			case BM:
				state = "BM";
			break;
			case TM:
				state = "TM";
			break;			
			case WAIT_SR_TM:
				state = "WAIT_SR_TM";
			break;
			default:
				NetsError.getInstance().fatal("GetStateName unexp state");
		}

		return state;
	}
	 
	/***************************
		Timeouts and limits
	 **************************/	
	private static final int TIMEOUT_RESET_TIMER = 58500;
	private static final int TIMEOUT_RESPONSE = 58000;
	private static final int TIMEOUT_RESPONSE_LM = 5000;
	/**
	 * 58000 + 2500 = 60500 ms, used in TM while a terminal-ready message is still expected, so
	 * that wait lasts longer than a plain response wait.
	 */
	private static final int TIMEOUT_WAIT_FOR_TERMINAL_READY = TIMEOUT_RESPONSE + 2500;
	/**
	 * Caps how often device attributes are resent after collisions that happen before the
	 * handshake; the fourth collision reports MAXIMUM_APP_RESENDS instead.
	 */
	private static final int MAX_RESEND_ATTEMPTS = 3;
	private static final int TIMEOUT_WAIT_FOR_HOST_DISCONNECT = TIMEOUT_RESPONSE_LM;
	/**
	 * 5000 ms, used by WAIT_FOR_CLIENT on non-usb wrappers and by WAIT_SRR on every wrapper but
	 * one.
	 */
	private static final int TIMEOUT_CLIENT_CONNECT = 5000;
	/**
	 * 10000 ms, used by WAIT_SRR for the one wrapper picked out in changeState.
	 */
	private static final int TIMEOUT_BT_CONNECT = 10000;


	/***************************
		Local member variables
	 **************************/
	private States _state;
	/**
	 * Milliseconds passed to receive() on each pass of loop. changeState sets it for every target
	 * state, and RESET_TIMER can overwrite it while in BM.
	 */
	private int dfs13ControllerTimeout;
	/**
	 * Filled only in sM_HandleHostResponse with the frame built from host data, then set to null
	 * once that frame has been wrapped in a message.
	 */
	private byte[] _receiveSendDataFrame;         // SendData frame from ECR
	private DeviceAttributesData _DAData;					// DA-data to be sent
	private FileAccess _fileAccess;								// Logger
	private TamperingProtect _tamperingProtect;		// Terminal tampering protect
	private NetsMessageQueueMap _msgQueueMap;			// All message queues
	/**
	 * When this is 1, a device attribute request received in BM also triggers handlePowerCycle;
	 * the value is handed to TamperingProtect as well.
	 */
	private int _PowerCycleCheck;									// =0->OFF, =1->ON
	private int _TidSupervision;									// =0->OFF, =1->ON
	/**
	 * Set by a TLD status response in WAIT_SRR, or at once when a usb client connects; cleared
	 * only by GUICMD_CLOSE. Collision handling and the LOCAL_MODE and TERMINAL_READY paths check
	 * it to choose between returning to BM and restarting the device-attribute handshake.
	 */
	private boolean _isItuHandShakeDone;
	private Context applicationContext;
	/**
	 * Wrapper name, compared case-insensitively with "usb", "ip" and one more name to choose
	 * timeouts and how the connect handshake begins.
	 */
	private String currentWrapper;

	/**
	 * Thread entry point; all the work happens in loop.
	 */
	public void run() {
		this.loop();
	}

	/**
	 * Starts in CLOSED with timeout 0. _waitForTerminalReady keeps its default false until the
	 * first change into CLOSED or LM copies it from DA_Data.
	 */
	public DFS13_ControllerSM(DeviceAttributesData DA_Data, int PowerCycleCheck, int TID_supervision, NetsMessageQueueMap msgQueueMap, FileAccess fileAccess,Context applicationContext,
			String wrapper)
	{
		_DAData = DA_Data;
		_msgQueueMap = msgQueueMap;
		_state = States.CLOSED;
		dfs13ControllerTimeout = 0;
		_receiveSendDataFrame = new byte[3072];
		_fileAccess = fileAccess;
		_tamperingProtect = null;
		_suppressStandardResponseOnHostMsg = false;
		_PowerCycleCheck = PowerCycleCheck;
		_TidSupervision = TID_supervision;
		_isItuHandShakeDone = false;
		this.applicationContext=applicationContext;
		this.currentWrapper=wrapper;
		
		// Built here and built again on each sendDeviceAttributesToITU, so every new handshake
		// starts with a new tampering supervisor.
		_tamperingProtect = new TamperingProtect(TID_supervision, PowerCycleCheck, fileAccess,applicationContext);
		
	}
	
	/**
	 * Queues the device attributes on the low-level queue. The callers move to WAIT_SRR themselves
	 * afterwards, so the status response is then the reply expected.
	 */
	private void sendDeviceAttributesToITU()
	{
			 _tamperingProtect = new TamperingProtect(_TidSupervision, _PowerCycleCheck, _fileAccess,applicationContext);
			 
			 DFS13DeviceAttributesMessage sendDAMsg = new DFS13DeviceAttributesMessage(_DAData);
			 sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDAMsg);
	}
	
	/**
	 * Shows and prints the power-cycle reject text through BAXI_CTRL_MSG_REC, then injects a
	 * delayed admin cancel only while bCancelTAAfterITURebooted is false.
	 */
	private void handlePowerCycle()
	{	
		DFS13DisplayTextMessage dispMsg = new DFS13DisplayTextMessage(TamperingProtect.getRejectOnPowercycle());
		
		DFS13PrintTextMessage printMsg = new DFS13PrintTextMessage(TamperingProtect.getRejectOnPowercycle());
	
		sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dispMsg);
		sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, printMsg);
	
		/* Only once inject an Admin Cancel messages */
		InjectAbort injectCancel = new InjectAbort (_msgQueueMap);
	
		// The flag is set after one injection, is also set when an admin command is accepted, and
		// is cleared when a transaction is accepted; so the first power cycle after a transaction
		// injects a cancel and later ones do not.
		if (bCancelTAAfterITURebooted == false)
		{
			injectCancel.delayedAdminCancel();
			bCancelTAAfterITURebooted = true;
		}
	}
	
	/**
	 * Shows and prints the locked text, then goes through sM_HandleError with BAXI_LOCKED, which
	 * picks the error messages and any state change from the current state.
	 */
	private void reportBaxiLocked()
	{
		DFS13DisplayTextMessage dispMsg = new DFS13DisplayTextMessage(TamperingProtect.getRejectOnLockedBaxi());
	
		DFS13PrintTextMessage printMsg = new DFS13PrintTextMessage(TamperingProtect.getRejectOnLockedBaxi());
		
		sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, dispMsg);
		sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, printMsg);
		
		sM_HandleError(ControlCommand.EnCommand.BAXI_LOCKED);
	}
	
	/**
	 * Read and cleared only in checkDARepost; while it is true, the next forwarded send-data frame
	 * resends device attributes and enters WAIT_SRR.
	 */
	private boolean afterCollisionRepostDAAfterSR = false;
	private boolean bCancelTAAfterITURebooted = false;

	/*
	 * Log and send message
	 */
	private void sendAndLog(enTraceLevel traceLevel, QueueType type, Message msg, boolean repost)
	{
			_msgQueueMap.getMessageQueueHandler(type).send("SendAndLog()  ::", msg, repost);
	
			String strLog;
			if (repost)
			{
				strLog = "Repost:"+msg.getName();
			}
			else
			{
				strLog = "Activating internal resend:"+msg.getName()+"resend no:"+Integer.toString(_resendCounter);
			}
				_fileAccess.writeToLog(traceLevel, strLog);
	}
	
	/**
	 * Sends without the repost flag. It logs only for queues other than BAXI_CTRL_MSG_REC and only
	 * when msg is not null, so traffic to the control receiver is not logged here.
	 */
	private void sendAndLog(enTraceLevel traceLevel, QueueType type, Message msg)
	{
		_msgQueueMap.getMessageQueueHandler(type).send("SendAndLog", msg);
			
			
		if (type != QueueType.BAXI_CTRL_MSG_REC)
		{
			if(msg != null)
			{
				String logStr = "SendAndLog()            :: <"+msg.getName()+"> => queue."+type.toString();
					_fileAccess.writeToLog(traceLevel, logStr);
			}

		}
	}
	
	/******************************************************************************
			Suppress forwarding of the standard response to a host message
	 *****************************************************************************/
	private boolean _suppressStandardResponseOnHostMsg;
	
    /**
     * True for the five waiting states. sM_ApplicationLevelCollision uses it to decide whether the
     * state change of a pending request must be undone.
     */
    private boolean isWaitForReplyState()
    {
        boolean returnBool = false;
        switch (_state)
        {
            case WAIT_FOR_CLIENT:
            case WAIT_SR_LM:
            case WAIT_SR_BM:
            case WAIT_SRR:
            case WAIT_SR_TM:

                returnBool = true;
                break;
            default:
                // Do nothing
        }
        return returnBool;
    }
	 
	/*
	 * Set new state and log current- and next transition state
	 */
	private void changeState(States nextState)
	{
			String logStr = "ChangeState()           :: ("+getStateName(_state)+") -> ("+getStateName(nextState)+")";
			_fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, logStr);
	
			switch (nextState)
			{
				case CLOSED:
				case LM:
				{
					_suppressStandardResponseOnHostMsg = false;
					dfs13ControllerTimeout = 0;
					// Every entry into CLOSED or LM re-arms the terminal-ready wait from the
					// configured DA value, so each new request cycle starts from the configuration
					// again.
					_waitForTerminalReady = (_DAData.TerminalReady == 1) ? true : false;
				}
			break;
			case WAIT_FOR_CLIENT:
			// On non-usb wrappers the connect event normally ends this wait. On usb the short
			// timeout makes sM_HandleTimeout send the device attributes and a CONNECT almost at
			// once.
			if (!currentWrapper.equalsIgnoreCase("usb"))
			{
				dfs13ControllerTimeout = TIMEOUT_CLIENT_CONNECT;
			}
			else
			{
				dfs13ControllerTimeout = 50;  // Short timeout, the handshake is started on timeout
			}
			break;
		case WAIT_SR_LM:
		case WAIT_SR_BM:
		case WAIT_SR_TM:

			// A terminal that stays silent for 58000 ms while a request is pending ends up in
			// sM_HandleError with NO_RESPONSE_FROM_TERMINAL.
			dfs13ControllerTimeout = TIMEOUT_RESPONSE;
			break;
		case WAIT_SRR:
			// The ingenico wrapper gets a longer timeout, all others 5000ms.
			if (!currentWrapper.equalsIgnoreCase("ingenico"))
			{
				dfs13ControllerTimeout = TIMEOUT_CLIENT_CONNECT;
			}
			else
			{
				dfs13ControllerTimeout = TIMEOUT_BT_CONNECT;
			}
			break;
		// The BM timeout also yields NO_RESPONSE_FROM_TERMINAL when it expires, unless a
		// RESET_TIMER frame has extended it.
		case BM:
			dfs13ControllerTimeout = TIMEOUT_RESET_TIMER;
			break;

		case TM:
			// Entering TM from LM clears the wait flag, so the timeout becomes 58000 ms instead of
			// 60500 ms; from any other state the flag keeps its value.
			if (_state == States.LM)
			{
				_waitForTerminalReady = false; // Prevent timeout on TM if TerminalReadyCommand is issued right after connect.
			}
			
			if (_waitForTerminalReady == true)
			{
				dfs13ControllerTimeout = TIMEOUT_WAIT_FOR_TERMINAL_READY;
			}
			else
			{
				dfs13ControllerTimeout = TIMEOUT_RESPONSE;
			}
			break;

		default:
			NetsError.getInstance().fatal("ChangeState Unexpected state.\n");
			break;
		}

		_state = nextState;
	}

	/***************************
		Queue counters
	 **************************/
	private GuiCommand _currentGuiCommand = null;	
	/**
	 * Counts device-attribute resends after collisions before the handshake. It is reset whenever
	 * a GUI command completes, on errors and on close.
	 */
	private int _resendCounter = 0;
	/**
	 * Counts how often host data has been requeued by hostMessageCollision. A STANDARD_RESP in any
	 * state resets it, as do errors and close.
	 */
	private int _hostResendCounter = 0;
	/**
	 * Whether a terminal-ready message is still owed to the control side; it picks the TM timeout
	 * and decides if generateTerminalReady sends anything.
	 */
	private boolean _waitForTerminalReady;
	
	/*
	 * Solve existing collision
	 */
	private void hostMessageCollision(Message recvMessage)
	{
		if (_hostResendCounter < 10)
		{
			// Wait a while before resending
			try
			{
				Thread.sleep(300L);   // Pause the thread
			}
			catch (InterruptedException e)
			{
				// An interrupted sleep is only logged; the message is still resent below.
				_fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, "Thread interrupted in hostMessageCollision in DFS13ControllerSM");
			}

			// Resend the message
			_hostResendCounter++;
			sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.DFS_13_CONTROLLER, recvMessage);
		}
		else
		{
			sM_HandleError(ControlCommand.EnCommand.NO_RESPONSE_FROM_TERMINAL);
		}
	}

	/**
	 * Clears the current GUI command and both counters, then picks the reply by state. Example: in
	 * WAIT_SRR it sends an error, an unknown local-mode result and, if one is owed, terminal
	 * ready, and then goes to CLOSED; in TM or WAIT_SR_TM it sends only terminal ready and goes to
	 * LM; in CLOSED, WAIT_FOR_CLIENT and LM it sends the error and the state stays as it is.
	 */
	private void sM_HandleError(ControlCommand.EnCommand i_enCommand)
	{
		_currentGuiCommand = null;
		
		_resendCounter = 0;
		_hostResendCounter = 0;      // no messages in resend queue
		_fileAccess.writeToLog(enTraceLevel.LOG_ERR, "SM_HandleError in state "+getStateName(_state));
		_fileAccess.writeToLog(enTraceLevel.LOG_ERR,"Error (enCommand) was : "+i_enCommand );

		switch (_state)
		{
			case CLOSED:
			case WAIT_FOR_CLIENT:
				generateError(i_enCommand);
				break;
			case WAIT_SR_LM:
				generateError(i_enCommand);
				changeState(States.LM);
				break;
			case WAIT_SR_BM:
			case BM:
				generateError(i_enCommand);
				generateUnknownLocalMode();		
				generateTerminalReady(i_enCommand);
				changeState(States.LM);
				break;			
			case WAIT_SRR:
				generateError(i_enCommand);
				generateUnknownLocalMode();		
				generateTerminalReady(i_enCommand);
				changeState(States.CLOSED);		
				break;
			case LM:
				generateError(i_enCommand);
				break;
			case TM:
			case WAIT_SR_TM:
				generateTerminalReady(i_enCommand);
				changeState(States.LM);
				break;
			default:
				NetsError.getInstance().fatal("SM_HandleError unexpected state");
				break;
		}
	}

	/**
	 * Builds an ERROR control command for the control receiver but drops it for
	 * PROTOCOL_COLLISION, which never reaches the control side.
	 */
	private void generateError(ControlCommand.EnCommand i_enCommand)
	{
	 ControlCommand ctrlCorreMsg = new ControlCommand(i_enCommand, Message.UsrMsgType.ERROR);
	 	if (i_enCommand != ControlCommand.EnCommand.PROTOCOL_COLLISION)
	 	{
	 		sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, ctrlCorreMsg); // Send "Error"
	 	}
	}
	
	/**
	 * Sends a SIMPLE_UNKNOWN local-mode result, so the control side receives a result for a
	 * bank-mode request that failed.
	 */
	private void generateUnknownLocalMode()
	{
		DFS13LocalModeMessage correctLocalModeMessage = new DFS13LocalModeMessage(DFS13LocalModeMessage.EnLMMessageTemplate.SIMPLE_UNKNOWN);		
		sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, correctLocalModeMessage);		// Send "Unknown" local mode message
	}
	
	/**
	 * Sends terminal ready carrying the error code only while one is still owed, as tracked by
	 * _waitForTerminalReady.
	 */
	private void generateTerminalReady(ControlCommand.EnCommand i_enCommand)
	{
		if (_waitForTerminalReady)
		{
			ControlCommand correctTR = new ControlCommand(i_enCommand, Message.UsrMsgType.TERMINAL_READY);		
			sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, correctTR);							// Send "Terminal Ready"
		}
	}
	
	/*
	 * Solve a ECR-collision
	 */
	private void sM_ApplicationLevelCollision(DFS13Message recvMessage)
	{
		DFS13ResponseMessage correctResponseMessage;
		_fileAccess.writeToLog(enTraceLevel.LOG_ERR, "Protocol collision, received:"+recvMessage.getName()+" in state "+getStateName(_state));
		
		if(isWaitForReplyState() == true)
		{
			/* Undo the state change */
			switch (_state)
			{
				case WAIT_SR_LM:
					changeState(States.LM);
					break;
				case WAIT_SR_BM:
				case WAIT_SRR:
					// A pending bank-mode request or status wait can fall back to BM only once the
					// handshake is done; before that the machine returns to CLOSED, so a resent
					// device-attribute exchange starts cleanly.
					if(_isItuHandShakeDone){
						changeState(States.BM);
					}else{
						changeState(States.CLOSED);
					}
					break;
				case WAIT_SR_TM:
					changeState(States.TM);
					break;
				case WAIT_FOR_CLIENT:
					// Nothing has been sent to the terminal yet, so there is no state change to undo.
					break;
				default:
					NetsError.getInstance().fatal("SM_ApplicationLevelCollision unexpected state");
					break;
			}
			
			if(_isItuHandShakeDone){
			   sM_HandleProtocolCollision(ControlCommand.EnCommand.PROTOCOL_COLLISION);
			   if(recvMessage.getCmd() == DFS13Message.Cmd.BARCODE_READER_TEXT || 
					   (recvMessage.getCmd() == DFS13Message.Cmd.SEND_DATA &&
					   	 IsGetCardReaderMessages((DFS13SendDataMessage)recvMessage) == true)){
			   		// The repost puts the frame back on the controller's queue, so after the
			   		// revert above it is handled again in the resting state, where it is valid.
			   		sendAndLog(enTraceLevel.LOG_ERR, QueueType.DFS_13_CONTROLLER, recvMessage, true); // With Repost-flag
			   }else{
				   	// Response and maybe terminal is already talking, discard it
				   correctResponseMessage = new DFS13ResponseMessage(true);
				   sendAndLog(enTraceLevel.LOG_ERR, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);					// Send response
			   }

			}else{

			   correctResponseMessage = new DFS13ResponseMessage(true);
			   sendAndLog(enTraceLevel.LOG_ERR, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);					// Send response

			   // Example: from WAIT_SRR before the handshake, the switch above goes to CLOSED and
			   // the counter climbs 1, 2, 3 with a resend and WAIT_SRR each time; on the fourth
			   // collision sM_HandleError runs in CLOSED and only sends the MAXIMUM_APP_RESENDS
			   // error.
			   if(_resendCounter < MAX_RESEND_ATTEMPTS)
			   {
				    _resendCounter++;
				    sendDeviceAttributesToITU();
				    changeState(States.WAIT_SRR);
			   }
			   else
			   {
				    sM_HandleError(ControlCommand.EnCommand.MAXIMUM_APP_RESENDS);
			   }
			}
		}
		else if (_state != States.CLOSED)
		{
			// We are in a state where this ECR not expecting a terminal message 
			sM_HandleError(ControlCommand.EnCommand.UNEXPECTED_TERMINAL_FRAME);
		}
	}
	
	/**
	 * Clears the pending command and counters. Its only caller passes PROTOCOL_COLLISION, which
	 * GenerateError does not forward, so in practice only TM can send something here: terminal
	 * ready, if one is owed.
	 */
	private void sM_HandleProtocolCollision(ControlCommand.EnCommand i_enCommand)
	{
      _currentGuiCommand = null;
       _resendCounter = 0;
       _hostResendCounter = 0;
	   
       switch(_state)
       {
           case LM:
               GenerateError(i_enCommand);
               break;
           case BM:
               GenerateError(i_enCommand);
               break;
           case TM:
               GenerateTerminalReady(i_enCommand);
               break;
           default:
              //Do nothing
       }
	}
   /**
    * True for JSON responses and terminal-status TLD frames, the two send-data codes that
    * collision handling requeues instead of answering.
    */
   private boolean IsGetCardReaderMessages(DFS13SendDataMessage recvMessage)
   {
       DFS13SendDataMessage.SendDataCode sdc;
       boolean bIsGetCardReaderMessage = false;

       sdc = recvMessage.getSendDataCode();
       if((sdc == DFS13SendDataMessage.SendDataCode.JSON_RESPONSE_FROM_ITU_TO_ECR) ||
    	  (sdc == DFS13SendDataMessage.SendDataCode.TLD_TERM_STAT_FROM_ITU_TO_ECR))
       {
           bIsGetCardReaderMessage = true;
       }

       return bIsGetCardReaderMessage;
   }	
   /**
    * Same rule as generateError: PROTOCOL_COLLISION is never sent to the control receiver.
    */
   private void GenerateError(ControlCommand.EnCommand i_enCommand)
   {
        ControlCommand ctrlCorreMsg = new ControlCommand(i_enCommand, Message.UsrMsgType.ERROR);
        if (i_enCommand != ControlCommand.EnCommand.PROTOCOL_COLLISION)
        {
            sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, ctrlCorreMsg); // Send "Error"
        }
   }

   /**
    * Sends a SIMPLE_UNKNOWN local-mode result to the control receiver.
    */
   private void GenerateUnknownLocalMode()
   {
       DFS13LocalModeMessage correctLocalModeMessage = new DFS13LocalModeMessage(DFS13LocalModeMessage.EnLMMessageTemplate.SIMPLE_UNKNOWN);
       sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, correctLocalModeMessage);        // Send "Unknown" local mode message
   }

   /**
    * Sends terminal ready with the given code only while _waitForTerminalReady is set.
    */
   private void GenerateTerminalReady(ControlCommand.EnCommand i_enCommand)
   {
        if (_waitForTerminalReady)
        {
            ControlCommand correctTR = new ControlCommand(i_enCommand, Message.UsrMsgType.TERMINAL_READY);
            sendAndLog(enTraceLevel.LOG_ERR, QueueType.BAXI_CTRL_MSG_REC, correctTR);							// Send "Terminal Ready"
        }
   }

	/**
	 * Runs when loop receives a TIMEOUT message. The resting modes CLOSED and LM only log it; the
	 * waiting states and BM treat it as NO_RESPONSE_FROM_TERMINAL. In WAIT_FOR_CLIENT it starts
	 * the handshake: device attributes, then a CONNECT link control, then WAIT_SRR.
	 */
	private void sM_HandleTimeout()
	{
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "SM_HandleTimeout()       :: <>");
	
			switch (_state)
			{
			case CLOSED:
			case LM:
				_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "Logged sm_HandleTimeout in Closed or localmode state");
				break;
			case WAIT_FOR_CLIENT:
				sendDeviceAttributesToITU();
				DFS13LinkLayerControlMessage sendLLCMsg = new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT);
				sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendLLCMsg);
				changeState(States.WAIT_SRR);
				break;
			case WAIT_SR_LM:
			case WAIT_SR_BM:
			case WAIT_SRR:
			case BM:
			case WAIT_SR_TM:
				sM_HandleError(ControlCommand.EnCommand.NO_RESPONSE_FROM_TERMINAL);
				break;
			case TM:
			{
				// Checks the configured DA value, not _waitForTerminalReady, so terminal ready is
				// sent on a TM timeout even after entering TM from LM cleared the flag.
				if (_DAData.TerminalReady == 1)
				{
						// Send "Terminal ready" to host
						ControlCommand ctrlCorreMsg = new ControlCommand(ControlCommand.EnCommand.TERMINAL_READY, Message.UsrMsgType.TERMINAL_READY);
						sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, ctrlCorreMsg);
				}
	
				changeState(States.LM);
				break;
			}
			default:
					NetsError.getInstance().fatal("SM_HandleTimeout unexpected state");
					break;
			}

	}

	/**
	 * Maps control commands from the transport and host layers to state-machine actions; a command
	 * that none of its cases lists is reported as fatal.
	 */
	private void sM_HandleControlCommand(ControlCommand receiveMessage)
	{
		switch (receiveMessage.getctrlCmd())
		{
	  		case SEND_LOW_LEVEL_FAIL:{
	  			sM_HandleError(ControlCommand.EnCommand.SEND_LOW_LEVEL_FAIL);
	  			break;
	  		}
	  		case HOST_CONNECT_FAILED:
	  		case HOST_SEND_FAIL:
			case HOST_NO_RESPONSE:
			{
				// Send host error to ITU
				byte[] hostFailure = DFS13SendDataMessage.createErrorCommandFromECRToITUFrame(receiveMessage.getctrlCmd());
				DFS13SendDataMessage hostFailureMessage = new DFS13SendDataMessage(hostFailure, hostFailure.length);
				sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, hostFailureMessage); // Send result to ITU

				if (_state == States.BM)
				{
					// When the host fails we should wait for ECR to clear the operation, 
					// so don't issue an error, just send a reply to ITU
					changeState(States.WAIT_SR_BM);
				}
				else if (_state == States.TM)
				{
					changeState(States.WAIT_SR_TM);
				}
				else if (_state != States.WAIT_SR_BM)
				{										
					sM_HandleError(receiveMessage.getctrlCmd());
				}
				break;
			  	}
			case UNKNOWN_TERMINAL_FRAME:
				sM_HandleError(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME);
				break;
				
			case SOCKET_CLIENT_CONNECTED:{
					// Send DA_data to ITU
				if(_isItuHandShakeDone==false && (currentWrapper.equalsIgnoreCase("ip") || currentWrapper.equalsIgnoreCase("ingenico"))){
					sendDeviceAttributesToITU();
					changeState(States.WAIT_SRR);
				}else if(_isItuHandShakeDone==false && currentWrapper.equalsIgnoreCase("usb")){
				        _isItuHandShakeDone=true;
				}
                if (_isItuHandShakeDone==true){

                       ControlCommand socketMessage = new ControlCommand(	ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED, Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
                        sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, socketMessage);
                    }
					break;
				}
			// Transport and router failures are all reported the same way, and sM_HandleError
			// chooses the messages and state change from the current state.
			case USB_DEVICE_NOT_FOUND:
			case USB_SCAN_FAILED:
			case USB_WRITE_FAILED:
			case USB_READ_FAILED:
			case USB_CONNECTION_FAILED:
			case USB_GENERAL_ERROR:
			case SOCKET_CONNECTION_ERROR:
			case SOCKET_RECEIVE_GENERAL_ERROR:
			case SOCKET_MESSAGE_LENGTH_ERROR:
			case SOCKET_SENDING_OF_MESSAGE_FAILED:
			case SOCKET_SOCKET_ERROR:
			case SOCKET_TIMEOUT:
			case MSGROUTER_CONNECTION_ERROR:
			case MSGROUTER_GENERAL_ERROR:
			case MSGROUTER_MESSAGE_LENGTH_ERROR:
			case MSGROUTER_SENDING_OF_MESSAGE_FAILED:
			case MSGROUTER_SOCKET_ERROR:
			case MSGROUTER_TIMEOUT:
				// Report error to host/ECR
				sM_HandleError(receiveMessage.getctrlCmd()); 
				break;

			// A disconnect is only passed on to the control receiver; the state and the handshake
			// flag stay unchanged.
			case SOCKET_CLIENT_DISCONNECTED:
				ControlCommand socketMessage = new ControlCommand(	ControlCommand.EnCommand.SOCKET_CLIENT_DISCONNECTED, Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED);
				sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, socketMessage);
				break;
			default:
				NetsError.getInstance().fatal("SM_HandleControlCommand unexpected cmd");
				break;
	  }
	}

	/**
	 * Marks the pending GUI command as finished, so handleGuiCommand accepts a new one and
	 * internal resends stop.
	 */
	private void handlePerformedGuiCommand()
	{
			_currentGuiCommand = null;
			_resendCounter = 0;
	}
		
	/**
	 * Logs the terminal and site IDs from the status response, then a hardware label picked from
	 * the hundreds group of the terminal version.
	 */
	private void logSRR_TLD(DFS13Message recvMessage)
	{
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   Terminal ID = "+recvMessage.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_ID));
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   Site ID     = "+recvMessage.getTLDEntryAsString(TLDParser.TLD_TAG_SITE_ID));
		
			// A missing or non-numeric version leaves 0, which falls to "unknown HW". Example:
			// "1234" gives 1234 / 100 = 12, which is not listed and also logs "unknown HW"; "512"
			// gives 5, the case 5 label.
			int TermVersion = 0;
			try
			{
				String sVersion = recvMessage.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_VERSION);
				TermVersion = Integer.parseInt(sVersion);
			}
	
			catch (RuntimeException re)
			{
			}

    	String terminalHw;
    	// The hundreds of the terminal version give the hardware platform group
    	 switch (TermVersion / 100)
 			{
			 case 1:
				 terminalHw = "i5100";
				 
				 break;
				 
			 case 9:
				 terminalHw = "i9500";
				 
				 break;
				 
			 case 11:
				 terminalHw = "Banjo";
				 
				 break;
				 
			 case 13:
				 terminalHw = "Banksys Smash";
				 
				 break;
				 
			case 5:
				 terminalHw = "i7910";
			 
				 break;
				 
			case 15:
				 terminalHw = "i6400";
			 
				 break;
					 
			 case 32:
				 terminalHw = "IPP350";
				 
				 break;
				 
			 case 33:
				 terminalHw = "IWL220";
				 
				 break;
			 
			 case 30:
				 terminalHw = "ICT220E (Ethernet)";
			  
				 break;
			 
			 case 31:
				 terminalHw = "ICT220EG (Ethernet+GPRS)";
				 
				 break;
			
			 case 41:
				 terminalHw = "ICMP122";
				 
				 break;
				 
			case 43:
				 terminalHw = "IWL255_3G";
			 
				 break;
			 
			case 42:
				 terminalHw = "IMP352";
			 
				 break;
				 
			case 44:
				 terminalHw = "IMP627";
			 
				 break;
				 
			case 45:
				 terminalHw = "IMP657";
			 
				 break;
				 
			case 46:
				 terminalHw = "L3000";
			 
				 break;
				 
			case 47:
				 terminalHw = "D3500";
			   
				 break;
				 
			case 48:
				 terminalHw = "M3500";
			 
				 break;
				 
	        default:
	        	terminalHw = "unknown HW";
		}
    	 _fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   Terminal HW = "+terminalHw);
	}
	
	/**
	 * Trace-logs the fields of a local-mode result before it is forwarded.
	 */
	private void logLocalMode(DFS13Message recvMessage)
	{
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   AccUpdate = "+Integer.toString(recvMessage.getLMAckUpdate()));
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   Issuer = "+Integer.toString(recvMessage.getLMIssuer()));
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   VerificationMethod = "+Integer.toString(recvMessage.getLMVerificationMethod()));
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   TotalAmount = "+Integer.toString(recvMessage.getLMTotalAmount()));
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   TimeStamp = "+recvMessage.getLMTimeStamp());
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   SessionNumber = "+recvMessage.getLMSessionNumber());
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   StanAuth = "+recvMessage.getLMStanAuth());
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "   ResultData = "+recvMessage.getLMResultData());
	}
	
	/*
	 * Handle a message sent by the terminal
	 */
	private void sM_HandleTerminalFrame(DFS13Message recvMessage)
	{
		DFS13ResponseMessage correctResponseMessage;
		DFS13DeviceAttributesMessage deviceAttributesMessage;
		DFS13ResetTimerMessage resetTimerMessage;

		_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "SM_HandleTerminalFrame():: <"+recvMessage.getName()+">");

		switch (recvMessage.getCmd())
		{
			case DFS13Message.Cmd.BARCODE_READER_TEXT:                     
				// Barcode text is accepted in all three resting modes, unlike print, display and
				// financial-result frames, which are only valid in BM.
				if ((_state == States.BM) || (_state == States.LM) || (_state == States.TM))
				{
					// Valid messages in Bankmode, Localmode, User Attention pad			
					// Send response to ITU
					correctResponseMessage = new DFS13ResponseMessage(true);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					
					sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
				}
				else
				{    
					// Send response to ITU
					correctResponseMessage = new DFS13ResponseMessage(true);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					
					sM_ApplicationLevelCollision(recvMessage);
				}
				break;
			case DFS13Message.Cmd.DEVICE_ATTRIBUTE_REQUEST:    // ask ECR for a new Terminal Attributes => restart INIT
				// A device attribute request in BM restarts the handshake: the attributes are sent
				// again, WAIT_SRR waits for the new status response, and power-cycle handling runs
				// when it is enabled.
				if (_state == States.BM)
				{
					// Send  reply to ITU
					deviceAttributesMessage = new DFS13DeviceAttributesMessage(_DAData);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, deviceAttributesMessage);
					changeState(States.WAIT_SRR);
					if(_PowerCycleCheck==1){
						handlePowerCycle();
					}
				}else{
					sM_ApplicationLevelCollision(recvMessage);
				}			    
				break;
				
			case DFS13Message.Cmd.STANDARD_RESP:{
					// Only the three WAIT_SR states consume a standard response; in any other
					// state it is dropped apart from the counter reset below.
					if ((_state == States.WAIT_SR_BM) || (_state == States.WAIT_SR_LM)|| (_state == States.WAIT_SR_TM))
					{
						// Standard response received, return to the state before the request
						if (_state == States.WAIT_SR_BM)
						{
							changeState(States.BM);
						}
						else if (_state == States.WAIT_SR_LM)
						{
							changeState(States.LM);
						}
						else if (_state == States.WAIT_SR_TM)
						{
							changeState(States.TM);
						}
						handlePerformedGuiCommand();
						
						if (_suppressStandardResponseOnHostMsg)
						{
							_suppressStandardResponseOnHostMsg = false;
						}
						else
						{
							sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
						}
					}

					_hostResendCounter = 0;
					break;
				}
			case DFS13Message.Cmd.SEND_DATA:
				sM_HandleTerminalSendDataFrame((DFS13SendDataMessage)recvMessage);
				break;
			case DFS13Message.Cmd.RESET_TIMER:
				
					// The terminal-supplied time replaces the BM timeout only until the next
					// changeState sets a new one.
					if (_state == States.BM)
					{
						// Use the reset time given by the terminal
						resetTimerMessage = (DFS13ResetTimerMessage)recvMessage;
						dfs13ControllerTimeout = resetTimerMessage.getResetTime();
						correctResponseMessage = new DFS13ResponseMessage(true);
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					}
					else
					{
						// Send response to ITU				
						correctResponseMessage = new DFS13ResponseMessage(true);
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
						sM_ApplicationLevelCollision(recvMessage);
					}
					
				break;
				 
			case DFS13Message.Cmd.LOCAL_MODE:{
							// From BM the local-mode result ends the bank-mode request: TM while
							// terminal ready is still owed, otherwise LM, and WAIT_SRR straight
							// away if the handshake never finished. The result is forwarded after
							// these state changes.
							if (_state == States.BM)
							{
								handlePerformedGuiCommand();
								logLocalMode(recvMessage);
								// Send response to ITU
								correctResponseMessage = new DFS13ResponseMessage(true);
								sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
								if (_waitForTerminalReady)
								{
									changeState(States.TM);        // Stay in TM and send TerminalReady message later
								}
								else
								{
									changeState(States.LM);
									if(_isItuHandShakeDone==false){
										sendDeviceAttributesToITU();
										changeState(States.WAIT_SRR);									
									}
								}
							
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
							}
							else
							{
								if (_state == States.LM || (_state == States.TM))
								{
									handlePerformedGuiCommand();
									correctResponseMessage = new DFS13ResponseMessage(true);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
									
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
								}
								else if (_state == States.CLOSED)
								{
									// In CLOSED a local-mode result moves the machine to TM,
									// forwards it, and only then sends the response to the
									// terminal.
									changeState(States.TM);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
									
									correctResponseMessage = new DFS13ResponseMessage(true);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
								}
								else
								{
									// Send response to ITU
									correctResponseMessage = new DFS13ResponseMessage(true);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
									
									sM_ApplicationLevelCollision(recvMessage);
								}
								
							}                     					
							break;
					}   
			case DFS13Message.Cmd.PRINT_TEXT:
				if (_state == States.BM)
				{
						// Print text is also written to the log, on its own line, before it is
						// answered and forwarded.
						_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "\r\n" + recvMessage.getPrintText());
						// Send response to ITU
						correctResponseMessage = new DFS13ResponseMessage(true);
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
						sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
				}
				else
				{
						// Send response to ITU
						correctResponseMessage = new DFS13ResponseMessage(true);
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
						sM_ApplicationLevelCollision(recvMessage);
				}           			
				break;

			case DFS13Message.Cmd.DISPLAY_TEXT:
			    
			    if(_state == States.BM)
			    {
			            // Send response to ITU
			        correctResponseMessage = new DFS13ResponseMessage(true);
			        sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
			        sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
			    }
			    else
			    {
					// Send response to ITU
					correctResponseMessage = new DFS13ResponseMessage(true);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					sM_ApplicationLevelCollision(recvMessage);
				}
			    
			    break;
			    
			case DFS13Message.Cmd.LAST_FINANCIAL_RESULT:
			    if(_state == States.BM)
				{
					// Send response to ITU
					correctResponseMessage = new DFS13ResponseMessage(true);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
				}
			    else
			    {
			         // Send response to ITU
			        correctResponseMessage = new DFS13ResponseMessage(true);
			        sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
			        sM_ApplicationLevelCollision(recvMessage);
			    }
			    
			    break;

			case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE_TLD:
				// In WAIT_SRR this completes the handshake. It reports the client as connected,
				// forwards the status data, clears any pending command, records the terminal ID
				// and serial number with the tampering supervisor, and enters BM. No response
				// frame is sent to the terminal in this branch.
				if (_state == States.WAIT_SRR)
				{
					_isItuHandShakeDone=true;
					ControlCommand clientConnectedMsg = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED,Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.BAXI_CTRL_MSG_REC, clientConnectedMsg);

					// Prepare to send to the controller	
					sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
					// Clear the current GUI command
					handlePerformedGuiCommand();
										
					// Save this verified data as last reference for tamper protection
					_tamperingProtect.superviseTID(recvMessage.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_ID),								   
												   recvMessage.getTLDEntryAsString(TLDParser.TLD_TAG_ITU_SERIAL_NO));

					// Log data for debugging
					logSRR_TLD(recvMessage);

					changeState(States.BM);
					
				}
				else
				{
					// Send response to ITU
					correctResponseMessage = new DFS13ResponseMessage(true);
					sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
					sM_ApplicationLevelCollision(recvMessage);
				}
				break;
			case DFS13Message.Cmd.STATUS_REQUEST_RESPONSE:
					// The status response without TLD is rejected outright as an obsolete terminal
					// version, whatever the state.
					sM_HandleError(ControlCommand.EnCommand.OBSOLETE_TERMINAL_VERSION);
					break;
			default:
				// This ITU does not know the ECR and just reports an error
				sM_HandleError(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME);
				break;
		}
		}

	/**
	 * Send-data frames are handled only in BM, LM, TM and WAIT_FOR_CLIENT; in every other state
	 * they go through collision handling.
	 */
	private void sM_HandleTerminalSendDataFrame(DFS13SendDataMessage recvMessage)
	{
			DFS13ResponseMessage correctResponseMessage;
			
			// First check that the state is correct
			if ((_state == States.BM) || (_state == States.LM) || (_state == States.TM)|| (_state == States.WAIT_FOR_CLIENT))
			{
				DFS13SendDataMessage.SendDataCode l_sendDataCode = recvMessage.getSendDataCode();
				
				switch (l_sendDataCode)
				{
					// The terminal is answered first, then a disconnect request goes to the HOST
					// queue. TM falls back to LM only when no terminal-ready message is still
					// owed.
					case HOST_DISCONNECT:
					{
						// Create a disconnect request and put on host queue
						ControlCommand disconnectRequest = new ControlCommand(ControlCommand.EnCommand.HOST_DISCONNECT_REQ, Message.UsrMsgType.UNKNOWN);	
	 
						// Send response to ITU
						correctResponseMessage = new DFS13ResponseMessage(true);
						
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);	   					
						sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.HOST, disconnectRequest);
						
						// Leave TM unless waiting for terminal ready
						if ((_state == States.TM) && (_waitForTerminalReady == false))
						{
							changeState(States.LM);							 
						}
						break;
					}
					case DATA_FROM_ITU_TO_HOST:
						{
							// Create a DataReceived command and put on host queue
							DataReceived dataReceivedCmd = new DataReceived (Message.Type.DATA);
							// The payload from the terminal is wrapped for the host; a null
							// payload counts as an unknown terminal frame after the terminal has
							// already been answered.
							byte[] data = recvMessage.createDataFromITUToHostSendBuffer();
							dataReceivedCmd.setdata(data);		
	
							correctResponseMessage = new DFS13ResponseMessage(true);
							
							// Send response to ITU
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
							if (dataReceivedCmd.getdata() != null)
							{
								sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.HOST, dataReceivedCmd);
								// LM moves to TM, so the host's reply is accepted in
								// sM_HandleHostResponse, where LM would drop it.
								if(_state == States.LM)
								{
									changeState(States.TM);
								}
							}
							else
							{								
								sM_HandleError(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME);
							}
							
							break;
						}
					
					case TERMINAL_READY:{
							// In TM terminal ready returns to LM and is passed to the control
							// side; if the handshake is still missing, device attributes are sent
							// and WAIT_SRR follows. In LM and BM it is forwarded with no state
							// change.
							if (_state == States.TM)
							{
									changeState(States.LM);				// Note: This change is done as the ControlCommand gets picked up, 
																		//	sendAndLog below may have thread latency

									/* Create and send a TerminalReadyCommand on baxi ctrl queue */	
									ControlCommand ctrlCmdTR = new ControlCommand(ControlCommand.EnCommand.TERMINAL_READY, Message.UsrMsgType.TERMINAL_READY);
	
									correctResponseMessage = new DFS13ResponseMessage(true);
									// Send response to ITU
									sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
									
									sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, ctrlCmdTR);
	   								
	   								if(_isItuHandShakeDone==false){
										sendDeviceAttributesToITU();
										changeState(States.WAIT_SRR);									
									}
							}
							else if ((_state == States.LM) || (_state == States.BM))
							{
									ControlCommand ctrlCmdTR = new ControlCommand(ControlCommand.EnCommand.TERMINAL_READY, Message.UsrMsgType.TERMINAL_READY);
	
									correctResponseMessage = new DFS13ResponseMessage(true);
									// Send response to ITU
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
									
									sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, ctrlCmdTR);
							}
							else
							{    // Not expecting Terminal Ready in these states
								correctResponseMessage = new DFS13ResponseMessage(true); 		// Send response
								sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
								
								sM_ApplicationLevelCollision(recvMessage);
							}
							
							break;
					}
					case TLD_TERM_STAT_FROM_ITU_TO_ECR:
							// Terminal-status frames use the same forwarding path, which also
							// checks them for a terminal reboot.
							sM_ForwardTerminalSendDataFrame(l_sendDataCode,recvMessage);
							break;
					case JSON_RESPONSE_FROM_ITU_TO_ECR:
					case TLD_RESPONSE_FROM_ITU_TO_ECR:
					case TOPUP_DATA_FROM_ITU_TO_ECR:
					case ENCR_CARD_NUM:
					case ENCR_CARD_NUM_AND_ISSUER_ID:
					case REC_DATA_AMOUNTS:
					case REPORTS_DATA_HEADER:
					case TURNOVER_DATA_AMOUNTS:
					case X_REPORT_DATA_AMOUNTS:
					case Z_REPORT_DATA_AMOUNTS:	
				    case INFO_FIELD:
				    case JSON_REQUEST_PIN_BYPASS:
				    case TLD_TAG_DEF_AUTH_HEADER:
						sM_ForwardTerminalSendDataFrame(l_sendDataCode,recvMessage);
						break;
					// Unknown send-data codes are only logged; no response is sent to the
					// terminal.
					default:
					{
						String logStr = "Unkown Senddata "+recvMessage.getSendDataCode()+" received";
						_fileAccess.writeToLog(enTraceLevel.LOG_ERR, logStr);
						break;
					}
				}
			}
			else
			{
				// We are in a state where we are not expecting a message from terminal
				sM_ApplicationLevelCollision(recvMessage);
			}  	
	}
	/**
	 * Answers the terminal and forwards the frame in the four accepting states, which are the same
	 * states the only caller checks. For terminal-status frames in BM or TM a detected reboot is
	 * handled like an error, so from BM it sends an error, an unknown local-mode result and any
	 * owed terminal ready, and then goes to LM. A pending device-attribute repost runs last.
	 */
	private void sM_ForwardTerminalSendDataFrame(DFS13SendDataMessage.SendDataCode l_sendDataCode,DFS13SendDataMessage recvMessage)
	{
		DFS13ResponseMessage correctResponseMessage;
		// Send response to ITU
		if ((_state == States.BM) || (_state == States.LM) || (_state == States.TM)|| (_state == States.WAIT_FOR_CLIENT))
		{
			correctResponseMessage = new DFS13ResponseMessage(true);
			sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, correctResponseMessage);
			
			sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL_MSG_REC, recvMessage);
		}
		if (l_sendDataCode == DFS13SendDataMessage.SendDataCode.TLD_TERM_STAT_FROM_ITU_TO_ECR)
		{
			if ((_state == States.BM) || (_state == States.TM))
			{
				// Check for reboot of terminal and do cancel if neccessary
				if (TLDParser.isTerminalReboot(recvMessage))
				{
					// If reboot is detected we do the same as if this was at a error handling													
					sM_HandleError(ControlCommand.EnCommand.TERMINAL_REBOOT_DETECTED);
				}
			}					 						
		}	 
		checkDARepost();
	}
	/**
	 * Runs a deferred device-attribute resend once: the flag is cleared first, then the attributes
	 * are sent and WAIT_SRR follows.
	 */
	private void checkDARepost()
	{
	    // Repost DeviceAttributes after collision
	    if (afterCollisionRepostDAAfterSR)
	    {
	        afterCollisionRepostDAAfterSR = false;
        	sendDeviceAttributesToITU();
        	changeState(States.WAIT_SRR);						
	    }
	}
	/**
	 * Close always goes first: it enters CLOSED, drops the pending command and counters, clears
	 * the handshake and sends no reply. An internal resend replays the pending command without a
	 * reply. Any other command runs only when none is pending, and a locked supervision file
	 * refuses all but the open commands; the caller then gets a status on BAXI_CTRL.
	 */
	private void handleGuiCommand(GuiCommand recvGuiCommand)
	{
			GuiCommandResp.Status l_Status;
			
			String logStr = "HandleGuiCommand()      :: <"+recvGuiCommand.getName()+">";
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, logStr);
		
			if (recvGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_CLOSE)    // Close pre-empts everything
			{
				l_Status = GuiCommandResp.Status.REJECT;
				// Change state to Closed
				changeState(States.CLOSED);
				_currentGuiCommand = null;
				_resendCounter = 0;
				_hostResendCounter = 0;
				_isItuHandShakeDone=false;
			}
			else if (recvGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_INTERNAL_RESEND)
			{
				if (_currentGuiCommand != null)
				{
					sM_ActOnGuiCommand(_currentGuiCommand);
				}
			}
			else if (_currentGuiCommand == null)
			{
				if(TidSupervision.isTIDSupervisionFileLocked(_fileAccess,applicationContext) &&
						!(recvGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_OPEN_REQUEST  || 
							recvGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_OPEN ))
				{
					l_Status = GuiCommandResp.Status.REJECT;
					
					reportBaxiLocked();
				}
				else
				{
					l_Status = sM_ActOnGuiCommand(recvGuiCommand);
					
					// Open commands are never kept as pending, so they do not block later commands
					// and are never replayed by an internal resend.
					if( l_Status == GuiCommandResp.Status.ACCEPT &&
						(recvGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN_REQUEST) && 
						(recvGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_OPEN ) )
					{
						// This is the active command, keep it for an internal resend
						_currentGuiCommand = recvGuiCommand;
					}
				}
				
				// Injected admin cancels come from handlePowerCycle, not from the caller, so no
				// reply is queued for them.
				if(recvGuiCommand.getCmd() != GuiCommand.enCommand.GUICMD_INJECTED_ADMIN_CANCEL &&
						l_Status !=null){// Ignore status for injected admin messages
					
					GuiCommandResp guiResponse = new GuiCommandResp(l_Status);				
					sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL, guiResponse); // Send return to caller
				}
			}
			else
			{
				l_Status = GuiCommandResp.Status.REJECT_BUSY_WITH_REQ;
				GuiCommandResp guiResp = new GuiCommandResp(l_Status);     // Send return to caller
				
				sendAndLog(enTraceLevel.LOG_DEBUG, QueueType.BAXI_CTRL, guiResp);
			}
			
	}
	
	/**
	 * The status starts as a busy or plain reject based on the state, and a case overwrites it
	 * only with ACCEPT or REJECT_CLOSED. Example: a transaction in WAIT_SR_TM is left untouched by
	 * its case and returns REJECT_BUSY_WITH_ADM. Each accepted request sends a CONNECT link
	 * control first, then the request, then moves to a waiting state.
	 */
	private GuiCommandResp.Status sM_ActOnGuiCommand(GuiCommand recvGuiCommand)
	{
			  GuiCommandResp.Status guiStatus;
			  
			  // default guiCommand answer
			  if (_state == States.WAIT_SR_BM || (_state == States.WAIT_SR_LM))
			  {
					guiStatus = GuiCommandResp.Status.REJECT_BUSY_WITH_REQ;    // Terminal is busy. please try again
			  }
			  else if (_state == States.TM || (_state == States.WAIT_SR_TM))
			  {
					guiStatus = GuiCommandResp.Status.REJECT_BUSY_WITH_ADM;   // Terminal is busy with ADM.
			  }
			  else 
			  {    
			  guiStatus = GuiCommandResp.Status.REJECT;                  // unspesific cause of rejection here.
			  }
			  
			  switch (recvGuiCommand.getCmd())
			  {						
					case GUICMD_OPEN_REQUEST:
						// An open request only reports whether opening is possible; GUICMD_OPEN is
						// what leaves CLOSED.
						if (_state == States.CLOSED)
						{
							guiStatus = GuiCommandResp.Status.ACCEPT;
						}
						break;
						
					case GUICMD_OPEN:
						if (_state == States.CLOSED)
						{
							guiStatus = GuiCommandResp.Status.ACCEPT;
							changeState(States.WAIT_FOR_CLIENT);
						}
						break;

					case GUICMD_BIB_ADMINISTRATION: 
					case GUICMD_ADMINISTRATION:
					case GUICMD_INJECTED_ADMIN_CANCEL:{
						if (_state == States.CLOSED)
						{
							guiStatus = GuiCommandResp.Status.REJECT_CLOSED;
						}
						if ((_state == States.LM) || (_state == States.BM))
						{       // In Bankmode there are restrictions to which adminmodes that are allowed
							// LM accepts every admin code, while BM accepts only the three codes
							// listed. Example: a different code in BM changes nothing and returns
							// the default REJECT.
							if (_state == States.LM ||(_state == States.BM && 
									(recvGuiCommand.getAdminCode() == 12594 ||
									 recvGuiCommand.getAdminCode() == 12603 ||
									 recvGuiCommand.getAdminCode() == 12597)))
							{
								
								guiStatus = GuiCommandResp.Status.ACCEPT;
	
								// Send a DFS13ConnectMessage first
								DFS13LinkLayerControlMessage connectMessage = new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT);
								sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, connectMessage);
								// Then Send AdministrationMessage

								if(recvGuiCommand.getCmd() == GuiCommand.enCommand.GUICMD_BIB_ADMINISTRATION){
									DFS13BibAdministration sendAdministrationMessage = new DFS13BibAdministration(recvGuiCommand);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendAdministrationMessage);          
								}else{
									DFS13AdministrationMessage sendAdministrationMessage = new DFS13AdministrationMessage(recvGuiCommand);
									sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendAdministrationMessage);          		
								}
								changeState(States.WAIT_SR_BM);
								
								// Marks the cancel as already done, so a power cycle during this
								// admin run does not inject another admin cancel.
								if (bCancelTAAfterITURebooted == false)
								{
									bCancelTAAfterITURebooted = true;
								}
							}
						}
					break;
				}
					
				case GUICMD_TRANSACTION:
						if ( _state == States.CLOSED)
						{
							guiStatus = GuiCommandResp.Status.REJECT_CLOSED;
						}
						if ((_state == States.LM) || (_state == States.BM))
						{
							guiStatus = GuiCommandResp.Status.ACCEPT;

							// Send a DFS13ConnectMessage first
							DFS13LinkLayerControlMessage sendDFS13Connect = new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT);
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDFS13Connect);

							// Then send TransferMessage
							DFS13TransferAmountMessage sendTransferMessage = new DFS13TransferAmountMessage(recvGuiCommand);
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendTransferMessage);
							
							// Clearing the flag re-arms handlePowerCycle, so a power cycle during
							// this transaction injects one admin cancel.
							bCancelTAAfterITURebooted = false;
							changeState(States.WAIT_SR_BM);
						}
						break;

				case GUICMD_BIB_TRANSACTION:
					// Unlike the plain transaction, this one is accepted only from LM; from BM it
					// keeps the default REJECT.
					if (_state == States.CLOSED)
					{
						guiStatus = GuiCommandResp.Status.REJECT_CLOSED;
					}
					else {
						if (_state == States.LM){
							guiStatus = GuiCommandResp.Status.ACCEPT;
							// Send a DFS13ConnectMessage first
							DFS13LinkLayerControlMessage sendDFS13Connect = new DFS13LinkLayerControlMessage(
									DFS13LinkLayerControlMessage.LinkControl.CONNECT);
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDFS13Connect);
							
							DFS13BibTransaction sendTransferMessage = new DFS13BibTransaction(recvGuiCommand);
							sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendTransferMessage);
							changeState(States.WAIT_SR_BM);
						}
					}
					break; 
				case GUICMD_TRANSFER_CARDDATA:
						// Card data transfer is accepted only from BM; from LM it keeps the
						// default REJECT.
						if ( _state == States.CLOSED)
						{
									guiStatus = GuiCommandResp.Status.REJECT_CLOSED;
						}
						else if ( _state == States.BM)
						{
							 guiStatus = GuiCommandResp.Status.ACCEPT;
	
							 // Send a DFS13ConnectMessage first
							 DFS13LinkLayerControlMessage sendDFS13Connect = new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT);
							 sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDFS13Connect);
	
							 // Then send TransferCardMessage
							 DFS13TransferCardDataMessage sendTransferMessage = new DFS13TransferCardDataMessage(recvGuiCommand);
							 sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendTransferMessage);
	
							 changeState(States.WAIT_SR_BM);
						}
						break;

					case GUICMD_SENDDATA:
						if ( _state == States.CLOSED)
						{
							guiStatus = GuiCommandResp.Status.REJECT_CLOSED;
						}
						else if ((_state == States.LM) || (_state == States.BM))
						{	
								DFS13SendDataMessage sendDataMessage = new DFS13SendDataMessage (recvGuiCommand);
								guiStatus = GuiCommandResp.Status.ACCEPT;
								// Use a DFS13ConnectMessage first
								DFS13LinkLayerControlMessage sendDFS13Connect = new DFS13LinkLayerControlMessage(DFS13LinkLayerControlMessage.LinkControl.CONNECT);
								sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDFS13Connect);

								sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, sendDataMessage);								
								// From LM, encrypted card-number requests and bank-mode TLD or
								// JSON requests wait in WAIT_SR_BM, so their standard response
								// lands in BM; all other requests return to LM through WAIT_SR_LM.
								if (_state == States.LM)
								{
									if((sendDataMessage.getSendDataCode()!= DFS13SendDataMessage.SendDataCode.REQ_ENCR_CARD_NUM) &&
										(sendDataMessage.getSendDataCode()!= DFS13SendDataMessage.SendDataCode.REQ_ENCR_CARD_NUM_AND_ISSUER_ID) &&
										(TLDParser.isBankModeSendDataTLDRequest(recvGuiCommand) == false) &&
										(DFS13JsonParser.isBankModeSendDataJsonRequest(recvGuiCommand) == false) )
									{
										changeState(States.WAIT_SR_LM);
									}
									else
									{
										changeState(States.WAIT_SR_BM);
									}
								}
								else
								{ // BM
									changeState(States.WAIT_SR_BM);
								}
						}
						break;
						
					case GUICMD_INTERNAL_RESEND:
						// Handled in handleGuiCommand
						break;
						
					default:
						NetsError.getInstance().fatal("PerformGUICommand, invalid guiCommand value.");
						break;
			  }

			  return guiStatus;
	}

	/**
	 * Host data is dropped in CLOSED and LM. While a request is pending it is requeued by
	 * hostMessageCollision. In TM or BM it is wrapped as a send-data frame for the terminal, and
	 * the machine waits for that frame's standard response without passing it on.
	 */
	private void sM_HandleHostResponse(DataReceived receiveMessage)
	{
			_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "SM_HandleHostResponse() :: <Data>");
			switch (_state)
			{
				case CLOSED:
				case LM:
					break;
				case WAIT_SR_BM:  
				case WAIT_SR_TM:
						// A host response that arrives while a GUI request or host frame is
						// pending is requeued after a pause by hostMessageCollision, without
						// changing state.
						hostMessageCollision(receiveMessage);
						break;
					case TM:
				case BM:
					{
						// Set before the state change, so the standard response to this host frame
						// is consumed here instead of reaching the control side as a GUI reply.
						_suppressStandardResponseOnHostMsg = true;
  						// Change first into SendDataPacket, then forward it
  						
						if (_state == States.TM)
						{
								changeState(States.WAIT_SR_TM);
						}
						else
						{
						    changeState(States.WAIT_SR_BM);
						}
						// The new frame's length comes from the array it returns, not from the
						// host data length.
						_receiveSendDataFrame = DFS13SendDataMessage.createFromHostToITUSendDataFrame(receiveMessage.getdata(), receiveMessage.getdata().length);
							
						int nrOfBytesInMsg = _receiveSendDataFrame.length;
						DFS13SendDataMessage hostResponseFrame = new DFS13SendDataMessage(_receiveSendDataFrame, nrOfBytesInMsg);
						_receiveSendDataFrame = null;
						
						// Send the frame to terminal
						sendAndLog(enTraceLevel.LOG_TRACE, QueueType.DFS_13_LOW_LEVEL, hostResponseFrame);
						break;
					}
				default:
					// Unexpected state, report an error
					NetsError.getInstance().fatal("Host response in state "+getStateName(_state));
					break;
				}
	}
	
	/*
	 * Main thread
	 */
	private volatile boolean running = false;
	/**
	 * Each pass reads dfs13ControllerTimeout again, so a timeout set by changeState during one
	 * message applies to the next receive. A null result is skipped, while a TIMEOUT message goes
	 * to sM_HandleTimeout.
	 */
	public void loop()
	{
		running = true;
		while(running)
	          {
	      	Message receiveMessage = null;

	    	receiveMessage = _msgQueueMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).receive("Loop()                  ::", dfs13ControllerTimeout);
	
	        if (receiveMessage != null)
	        {
                switch (receiveMessage.getMsgType())
                {
                    case CONTROL_COMMAND:
                    {   
                        sM_HandleControlCommand((ControlCommand)receiveMessage);
                        break;
                    }

                    case GUI_COMMAND:
                    {        
                        handleGuiCommand((GuiCommand) receiveMessage);
                        break;
                    }
                    
                    case GUI_COMMAND_RESP:
                    {            	
                        // GUI replies belong on BAXI_CTRL, so one seen here is only printed for
                        // debugging.
                        BaxiDebug.Print("GUICommandResp on wrong queue in DFS13Controller");
                        break; 
                    }
                    
                    case DFS_13_FRAME:
                    {                    
                        sM_HandleTerminalFrame((DFS13Message) receiveMessage);
                        break;
                    }
                    
                    case DATA:
                    {  
                        sM_HandleHostResponse((DataReceived)receiveMessage);
                        break;
                    }
                    
                    case TIMEOUT:
                    {   
                        sM_HandleTimeout();
                        break;
                    }

                    case LOG_COMMAND:
                    {
                    	// Log commands let other threads write through this thread's file logger.
                    	_fileAccess.writeToLog(enTraceLevel.LOG_TRACE, ""+receiveMessage.getLogText() );
                    	break;                    	
                    }
                    default:
                    {
                        NetsError.getInstance().fatal("Loop()             :: < <unknown message>"+receiveMessage.getName()+" "+receiveMessage.getMsgType());
                    }
                }                  
            }
        }
    }

    /**
     * The loop checks the flag only between receives, so it ends after the current receive returns
     * and that message has been handled.
     */
    public void stopThread()
    {
        running = false;
    }
    
    /**
     * Returns the current state so code outside this thread can see where the machine is.
     */
    public States stateDefine()
    {
    	return this._state;
    }
}
