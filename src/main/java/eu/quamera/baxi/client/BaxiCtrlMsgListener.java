/*
 * Runs a background thread that drains the BAXI_CTRL_MSG_REC queue and turns each terminal message
 * into either a callback on BaxiCtrlEventDispatcher or a state update on BaxiCtrl. msgLoop takes
 * one Message at a time and switches on its user message type. Error control commands are mapped
 * to NetsError codes and reported through BaxiCtrl.ctrlError. Terminal identity values from the
 * SRR TLD are stored on BaxiCtrl, and send-data frames are forwarded as JSON or TLD. The static
 * UTF-8 flag is shared by all instances and is rewritten each time an SRR TLD arrives, and the
 * loop runs until stopThread clears the running flag.
 */
package eu.quamera.baxi.client;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13JsonParser;
import eu.quamera.baxi.protocols.dfs13.DFS13SendDataMessage;
import eu.quamera.baxi.protocols.dfs13.TLDDataObject;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client separates listener out of the main class to separate logic
 * Client listener distributes events through the BaxiCtrlEventDispatcher
 *
 */
public class BaxiCtrlMsgListener extends Thread {

	protected FileAccess fileAccess;
	protected BaxiCtrlEventDispatcher eventDispatcher;
	protected BaxiCtrl baxi;
	protected NetsMessageQueueMap msgQueueMap;

	/**
	 * Shared by every listener and by any other reader through the static accessors; each SRR TLD
	 * first clears it and sets it again only when the terminal attributes ask for "utf-8".
	 */
	public static boolean IsUTF8EncodingEnabled = false;

	public static boolean isIsUTF8EncodingEnabled() {
		return IsUTF8EncodingEnabled;
	}

	public static void setIsUTF8EncodingEnabled(boolean isUTF8EncodingEnabled) {
		IsUTF8EncodingEnabled = isUTF8EncodingEnabled;
	}

	/**
	 * Client constructs client listener class
	 */
	public BaxiCtrlMsgListener(FileAccess fileAccess,
			NetsMessageQueueMap msgQueueMap,
			BaxiCtrlEventDispatcher eventDispatcher, BaxiCtrl baxi) {
		// Only stores the collaborators; nothing is received until the thread is started, which
		// calls run and so msgLoop.
		this.fileAccess = fileAccess;
		this.eventDispatcher = eventDispatcher;
		this.baxi = baxi;
		this.msgQueueMap = msgQueueMap;
	}

	@Override
	public void run() {
		msgLoop();
	}

	/**
	 * Volatile so that a stopThread call made on another thread is seen by the loop at its next
	 * check.
	 */
	protected volatile boolean running = false;

	/**
	 * Listens for messages and process message in loop
	 */
	protected void msgLoop() {
		// Set here, so a stopThread call made before the thread starts is overwritten and the loop
		// still runs.
		running = true;

		while (running) {
			/* receive the next message from client */
			Message msg = msgQueueMap.getMessageQueueHandler(
					QueueType.BAXI_CTRL_MSG_REC).receive(
					"BaxiCtrl.DoMainBaxiCtrlMessageReceiverLoop", 0);

			// A null receive is logged and, like a message with a null type, falls through to the
			// one-second sleep before the next attempt.
			if (msg == null) {
				fileAccess.writeToLog(enTraceLevel.LOG_ERR,
						"BaxiCtrl.msgLoop message == null");
			} else {
				if (msg.getUserMessageType() == null) {
					fileAccess
							.writeToLog(enTraceLevel.LOG_ERR,
									"BaxiCtrl.msgLoop message.getUserMessageType() == null");
				} else {
					/* handled messages go straight to the next receive without sleeping */
					switch (msg.getUserMessageType()) {
					// LOCAL_MODE and LAST_FINANCIAL_RESULT pass the same LM fields in the same
					// order, except that only the local-mode event also gets the XZ counter.
					case LOCAL_MODE:
						getDispatcher().fire_OnLocalMode(
								msg.getLMResultData(), msg.getLMResult(),
								msg.getLMAckUpdate(), msg.getLMIssuer(),
								msg.getLMTruncatedPan(), msg.getLMTimeStamp(),
								msg.getLMVerificationMethod(),
								msg.getLMSessionNumber(), msg.getLMStanAuth(),
								msg.getLMSequenceNumber(),
								msg.getLMTotalAmount(),
								msg.getLMRejectionSource(),
								msg.getLMRejectionReason(),
								msg.getLMTipAmount(),
								msg.getLMSurchargeAmount(),
								msg.getLM_TerminalID(),
								msg.getLM_AcquirerMerchantID(),
								msg.getLM_CardIssuerName(),
								msg.getLM_ResponseCode(), msg.getLM_TCC(),
								msg.getLM_AID(), msg.getLM_TVR(),
								msg.getLM_TSI(), msg.getLM_ATC(),
								msg.getLM_AED(), msg.getLM_IAC(),
								msg.getLM_OrganisationNumber(),
								msg.getLM_BankAgent(),
								msg.getLM_EncryptedPAN(),
								msg.getLM_AccountType(),
								msg.getLM_OptionalData(),
								msg.getLM_XZCounter(),
								msg.getLM_TransactionType());
						continue;
					case LAST_FINANCIAL_RESULT:
						getDispatcher().fire_OnLastFinancialResult(
								msg.getLMResultData(), msg.getLMResult(),
								msg.getLMAckUpdate(), msg.getLMIssuer(),
								msg.getLMTruncatedPan(), msg.getLMTimeStamp(),
								msg.getLMVerificationMethod(),
								msg.getLMSessionNumber(), msg.getLMStanAuth(),
								msg.getLMSequenceNumber(),
								msg.getLMTotalAmount(),
								msg.getLMRejectionSource(),
								msg.getLMRejectionReason(),
								msg.getLMTipAmount(),
								msg.getLMSurchargeAmount(),
								msg.getLM_TerminalID(),
								msg.getLM_AcquirerMerchantID(),
								msg.getLM_CardIssuerName(),
								msg.getLM_ResponseCode(), msg.getLM_TCC(),
								msg.getLM_AID(), msg.getLM_TVR(),
								msg.getLM_TSI(), msg.getLM_ATC(),
								msg.getLM_AED(), msg.getLM_IAC(),
								msg.getLM_OrganisationNumber(),
								msg.getLM_BankAgent(),
								msg.getLM_EncryptedPAN(),
								msg.getLM_AccountType(),
								msg.getLM_OptionalData(),
								msg.getLM_TransactionType());
						continue;
					case ERROR:
						// Only control-command messages are cast and reported; an ERROR message of
						// any other type is dropped without a callback.
						if (msg.getMsgType() == Message.Type.CONTROL_COMMAND) {
							ControlCommand ctrlCmd = (ControlCommand) msg;
							// This stays the result for UNKNOWN_TERMINAL_FRAME, whose case sets
							// nothing; for example, SEND_LOW_LEVEL_FAIL becomes
							// ERR_SEND_LOW_LEVEL_FAIL and HOST_CONNECT_FAILED becomes
							// ERR_HOST_CONTACT.
							int errorCode = NetsError.ERR_UNKNOWN_TERMINAL_FRAME;
							switch (ctrlCmd.getctrlCmd()) {
							case SEND_LOW_LEVEL_FAIL:
								errorCode = NetsError.ERR_SEND_LOW_LEVEL_FAIL;
								break;
							case OBSOLETE_TERMINAL_VERSION:
								errorCode = NetsError.ERR_OBSOLETE_TERMINAL_VERSION;
								break;
							case BAXI_LOCKED:
								errorCode = NetsError.ERR_BAXI_LOCKED;
								break;
							case USB_GENERAL_ERROR:
								errorCode = NetsError.USB_GENERAL_ERROR;
								break;
							case USB_DEVICE_NOT_FOUND:
								errorCode = NetsError.USB_DEVICE_NOT_FOUND;
								break;
							case USB_SCAN_FAILED:
								errorCode = NetsError.USB_SCAN_FAILED;
								break;
							case USB_READ_FAILED:
								errorCode = NetsError.USB_READ_FAILED;
								break;
							case USB_WRITE_FAILED:
								errorCode = NetsError.USB_WRITE_FAILED;
								break;
							case USB_CONNECTION_FAILED:
								errorCode = NetsError.USB_CONNECTION_FAILED;
								break;
							case UNKNOWN_TERMINAL_FRAME:
								break;
							case NO_RESPONSE_FROM_TERMINAL:
								errorCode = NetsError.ERR_NO_RESPONSE_FROM_TERMINAL;
								break;
							case UNEXPECTED_TERMINAL_FRAME:
								errorCode = NetsError.ERR_UNEXPECTED_TERMINAL_FRAME;
								break;
							case HOST_CONNECT_FAILED:
								errorCode = NetsError.ERR_HOST_CONTACT;
								break;
							case MSGROUTER_CONNECTION_ERROR:
								errorCode = NetsError.MSGROUTER_CONNECTION_ERROR;
								break;
							case MSGROUTER_GENERAL_ERROR:
								errorCode = NetsError.MSGROUTER_GENERAL_ERROR;
								break;
							case MSGROUTER_TIMEOUT:
								errorCode = NetsError.MSGROUTER_TIMEOUT;
								break;
							case MSGROUTER_SOCKET_ERROR:
								errorCode = NetsError.MSGROUTER_SOCKET_ERROR;
								break;
							case MSGROUTER_MESSAGE_LENGTH_ERROR:
								errorCode = NetsError.MSGROUTER_MESSAGE_LENGTH_ERROR;
								break;
							case MSGROUTER_SENDING_OF_MESSAGE_FAILED:
								errorCode = NetsError.MSGROUTER_SENDING_OF_MESSAGE_FAILED;
								break;
							case SOCKET_TIMEOUT:
								errorCode = NetsError.SOCKET_TIMEOUT;
								break;
							case SOCKET_RECEIVE_GENERAL_ERROR:
								errorCode = NetsError.SOCKET_GENERAL_ERROR;
								break;
							case SOCKET_SOCKET_ERROR:
								errorCode = NetsError.SOCKET_SOCKET_ERROR;
								break;
							case SOCKET_MESSAGE_LENGTH_ERROR:
								errorCode = NetsError.SOCKET_MESSAGE_LENGTH_ERROR;
								break;
							case SOCKET_SENDING_OF_MESSAGE_FAILED:
								errorCode = NetsError.SOCKET_SENDING_OF_MESSAGE_FAILED;
								break;
							case SOCKET_CONNECTION_ERROR:
								errorCode = NetsError.SOCKET_CONNECTION_ERROR;
								break;
							case TERMINAL_REBOOT_DETECTED:
								errorCode = NetsError.ERR_TERMINAL_REBOOT_DETECTED;
								break;
							// Any command without its own case is printed for debugging and
							// reported as ERR_UNKNOWN.
							default:
								BaxiDebug
										.Print("Unknown ControlCommand > "
												+ ctrlCmd.getctrlCmd()
														.toString());
								errorCode = NetsError.ERR_UNKNOWN;
							}
							getBaxi().ctrlError(errorCode);
						}
						continue;
					case DISPLAY_TEXT:
						// Listeners always receive a non-null text, because a null is replaced
						// with the empty string.
						String displayText = msg.getDisplayText() != null ? msg
								.getDisplayText() : "";
						getDispatcher().fire_OnDisplayText(
								msg.getDisplayTextSourceID(),
								msg.getDisplayTextID(), displayText);
						continue;
					case PRINT_TEXT:
						getDispatcher().fire_OnPrintText(msg.getPrintText());
						continue;
					case SRR_TLD:
						// Each value is looked up by its TLD tag and stored on BaxiCtrl before the
						// log line below reads them back through the getters.
						getBaxi().setTerminalID(
								msg.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_ID));
						getBaxi().setTerminalType(
								msg.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_VERSION));
						getBaxi().setTerminalSerialNumber(
								msg.getTLDEntryAsString(TLDParser.TLD_TAG_ITU_SERIAL_NO));
						getBaxi().setTerminalDeviceDataTLD(
								msg.getTerminalDeviceData());
						getBaxi().setSiteID(
								msg.getTLDEntryAsString(TLDParser.TLD_TAG_SITE_ID));
						getBaxi().setTerminalSwcVersion(
								msg.getTLDEntryAsString(TLDParser.TLD_TAG_SWC_VERSION));

						fileAccess
								.writeToLog(
										enTraceLevel.LOG_TRACE,
										"BaxiCtrl.msgLoop() SRR_TLD "
												+ "\nTerminalID:            "
												+ getBaxi().getTerminalID()
												+ "\nTerminalSerialNumber: "
												+ getBaxi()
														.getTerminalSerialNumber()
												+ "\nSiteID:               "
												+ getBaxi().getSiteID()
												+ "\nTerminalSwcVersion:   "
												+ getBaxi()
														.getTerminalSwcVersion());

						/* reset encoding status */
						IsUTF8EncodingEnabled=false;

						/* check for Encoding */
						String optionalData = msg.getSRROptionalData();

						if (!optionalData.isEmpty()) {
							// A missing "od" or "termattr" throws JSONException and skips the
							// keys; a missing "hostip", "hostport" or "encoding" reads as empty or
							// 0 and changes nothing.
							try {
								JSONObject termAttr = new JSONObject(optionalData)
										.getJSONObject("od").getJSONObject(
												"termattr");

								// Only a non-empty host IP replaces the address held on BaxiCtrl.
								if (!termAttr.optString("hostip").isEmpty()) {
									baxi._HostIpAddress = termAttr
											.getString("hostip");
								}

								// A port of 0 counts as unset, so
								// {"od":{"termattr":{"hostport":5000}}} sets _HostPort to 5000 but
								// leaves the host IP unchanged and the UTF-8 flag cleared.
								if (termAttr.optInt("hostport") != 0) {
									baxi._HostPort = termAttr.getInt("hostport");
								}

								// The comparison is case-sensitive, so only the exact lower-case
								// "utf-8" turns UTF-8 encoding on.
								if (termAttr.optString("encoding").equals("utf-8")) {
									IsUTF8EncodingEnabled = true;
								}
							} catch (JSONException e) {
								// A malformed optional data string is only printed, and the
								// message still counts as handled.
								e.printStackTrace();
							}

						} else {
							fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
									"Optional Data is Empty");
						}

						continue;
					case TERMINAL_READY:
						getDispatcher().fire_OnTerminalReady();
						continue;
					case STANDARD_RESPONSE:
						// Any NullPointerException thrown while reading the response code or
						// inside the dispatch is logged at debug level, and the loop moves on to
						// the next message.
						try {
							getDispatcher().fire_OnStdRsp(
									msg.getStdRspCodeString());
						} catch (NullPointerException e) {
							fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
									"Nullpointer in BaxiCtrl, Standard Response");
						}
						continue;
					case BARCODE_READER_TEXT:
						try {
							getDispatcher().fire_OnBarcodeReader(
									msg.getBarcodeReaderText());
						} catch (NullPointerException e) {
							fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
									"Nullpointer in BaxiCtrl, Barcode_Reader");
						}
						continue;
					case SEND_DATA:
						// SEND_DATA messages are cast to DFS13SendDataMessage, and both a JSON
						// view and a TLD view are built from the same message; the JSON one wins
						// whenever it is non-empty.
						DFS13SendDataMessage sendDataMsg = (DFS13SendDataMessage) msg;
						String json = DFS13JsonParser
								.createJsonStringFromReceivedSendData(
										sendDataMsg);
						fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,"json SEND_DATA"+json);
						TLDDataObject tldDataObj = TLDParser
								.parseDFS13SendDataMessage(sendDataMsg);

						if (json != null && !json.isEmpty()) {
							getDispatcher().fire_OnJsonReceived(json);
							JsonReader jsonReader = new JsonReader(
									new StringReader(json));
							// Lenient mode lets Gson read JSON that a strict reader would reject.
							jsonReader.setLenient(true);
							Gson gson = new Gson();
							PrintMsg printMsg = gson.fromJson(jsonReader,
									PrintMsg.class);
							// Only JSON with a printmsg object triggers the pending-print
							// handling. For example, status "07" is accepted, so the next pending
							// print JSON is sent, and if that call does not return 1 the whole
							// pending list is cleared. Any status other than "00" or "07" clears
							// the list without sending.
							if (printMsg.printmsg != null) {
								if (!printMsg.printmsg.isAcceptedStatus()
										|| getBaxi()
												.sendPendingPrintJsonMsg()
										 != 1){
									fileAccess
									.writeToLog(
											enTraceLevel.LOG_DEBUG,
											"Send Pending print JSON message failed in BaxiCtrl.");
									getBaxi().cleanUpJsonMessagesToSendList();
								}
							}

						} else if (tldDataObj != null) {
							/*
							 * Send TLD back to client in the TLD data object
							 */
							getDispatcher().fire_OnTLDReceived(
									tldDataObj.getTldTypeAsString(),
									tldDataObj.getTldField());
						} else {
							// Neither JSON nor TLD could be built from the frame, so it is
							// reported as an unknown terminal frame.
							getBaxi()
									.ctrlError(NetsError.ERR_UNKNOWN_TERMINAL_FRAME);
						}
						continue;
					// This only logs; the loop keeps running until stopThread is called.
					case CLOSE:
						fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
								"Closing Baxi");
						continue;
					case SOCKET_CLIENT_CONNECTED:
						getDispatcher().fire_OnSocketConnected();
						continue;
					case SOCKET_CLIENT_DISCONNECTED:
						getDispatcher().fire_OnSocketDisconnected();
						continue;
					default:
						// Any user message type without a case is reported through NetsError as
						// fatal.
						NetsError.getInstance()
								.fatal("Controller_OnBaxiCtrlUserMessage unexp UserMessageType");
						continue;
					}
				}
			}

			// Reached only after a null message or a null user type, so repeated failed receives
			// are retried once per second instead of in a tight loop.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				NetsError.getInstance().fatal("BaxiCtrl: msgloop interrupted");
			}
		}
	}

	/**
	 * stops msgloop thread
	 */
	public void stopThread() {
		// Takes effect when the loop next tests the flag, which is after the current receive
		// returns and its message is handled.
		running = false;
	}

	/**
	 * 
	 * @return the event dispatcher
	 */
	protected BaxiCtrlEventDispatcher getDispatcher() {
		return eventDispatcher;
	}

	protected BaxiCtrl getBaxi() {
		return baxi;
	}

	/**
	 * Help class to parse Json Responses
	 *
	 */
	private static class PrintMsg {
		/**
		 * Gson fills this from a top-level "printmsg" object; it stays null when the JSON has
		 * none.
		 */
		public PrintMsgData printmsg;
	}

	/**
	 * Help class to parse Json Responses
	 *
	 */
	private static class PrintMsgData {
		private static final String STATUS_SUCCESS = "00";
		private static final String STATUS_AWAITING = "07";

		public String ver;
		public String status;
		public String statustext;

		/**
		 *
		 * @return status = success or status = Awaiting
		 */
		public boolean isAcceptedStatus() {
			// A JSON without a "status" field is not accepted.
			return STATUS_SUCCESS.equals(status)
					|| STATUS_AWAITING.equals(status);
		}
	}
}
