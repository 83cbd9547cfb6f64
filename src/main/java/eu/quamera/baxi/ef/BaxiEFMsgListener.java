package eu.quamera.baxi.ef;

import eu.quamera.baxi.client.BaxiCtrlMsgListener;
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

import java.io.UnsupportedEncodingException;

/**
 * The BaxiEFMsgListener class used for event type message handling in the
 * Extra Functionality part of the Baxi API.
 */
public class BaxiEFMsgListener extends BaxiCtrlMsgListener {
	
	
	/**
	 * Instantiates a new baxi EF msg listener.
	 * 
	 * @param fileAccess
	 *            the file access for writing to debug file
	 * @param msgQueueMap
	 *            the msg queue map that decides which queue type is matched for
	 *            a certain UserMessageType
	 * @param eventDispatcher
	 *            the event dispatcher for firing events to listener set in
	 *            event dispatcher
	 * @param baxi
	 *            the baxi instance
	 */
	public BaxiEFMsgListener(FileAccess fileAccess,
			NetsMessageQueueMap msgQueueMap,
			BaxiEFEventDispatcher eventDispatcher, BaxiEF baxi) {
		super(fileAccess,msgQueueMap,eventDispatcher,baxi);
	}
	
	/* (non-Javadoc)
	 * @see eu.quamera.baxi.client.BaxiCtrlMsgListener#msgLoop()
	 */
	@Override
	protected void msgLoop() {
		// Loop runs until running is cleared; CLOSE only logs and continues, so it does not end
		// the loop by itself.
		running = true;

		while (running) {
			Message message = msgQueueMap.getMessageQueueHandler(
					QueueType.BAXI_CTRL_MSG_REC)
					.receive(
							"BaxiCtrl.DoMainBaxiEFMessageReceiverLoop", 0);

			// A null receive result or a null user message type falls through to the one second
			// sleep below, so repeated bad input is throttled.
			if (message == null) {
				fileAccess
						.writeToLog(enTraceLevel.LOG_ERR,
								"BaxiCtrl.msgLoop message == null");
			} else {
				if (message.getUserMessageType() != null) {

					// handled messages go straight on to the next receive, only invalid ones wait below
					// default error code, also kept for UNKNOWN_TERMINAL_FRAME
					int errorCode = NetsError.ERR_UNKNOWN_TERMINAL_FRAME;
					switch (message.getUserMessageType()) {
					case CLOSE:
					
						fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Closing Baxi");
						continue;
					case SRR_TLD:
						// set Terminal Initialize reference
						getBaxi().setTerminalID(
								message.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_ID));
						getBaxi().setTerminalType(
								message.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_VERSION));
						getBaxi().setTerminalSerialNumber(
						message.getTLDEntryAsString(TLDParser.TLD_TAG_ITU_SERIAL_NO));
						getBaxi().setTerminalDeviceDataTLD(
								message.getTerminalDeviceData());
						continue;
					case DISPLAY_TEXT:
						// if in state EF_data then we should not pass the message over
						if (getBaxi().getState() == EFState.EFDATA &&
								message.getDisplayTextID() == BaxiEF.CARD_REQUEST) {
							getBaxi().sendTransferCardData();
						} else {
							// Outside EFDATA, text 1011 moves the state to TRANSACTION before the
							// event fires, so listeners see the new state.
							if (message.getDisplayTextID() == BaxiEF.CARD_REQUEST) {
								getBaxi().setState(EFState.TRANSACTION);
							}
							getDispatcher().fire_OnDisplayText(message.getDisplayTextSourceID(), message.getDisplayTextID(), message.getDisplayText());
						}
						continue;
					case TERMINAL_READY:
						// Only logs; the state is reset to IDLE either way, which abandons any
						// extra functionality request in progress.
						if(getBaxi().getState() == EFState.EFDATA)
						{
							fileAccess.writeToLog(enTraceLevel.LOG_TRACE,"Terminal ready event when in EFState.EFDATA");
						}
						getBaxi().setState(EFState.IDLE);
						getDispatcher().fire_OnTerminalReady();
						continue;
					case PRINT_TEXT:
						getDispatcher().fire_OnPrintText(message.getPrintText());
						continue;
					case LOCAL_MODE:
						// Cached extra functionality data is cleared before the local mode event,
						// so handlers cannot see stale cached data.
						getBaxi().clearEFCache();
						getDispatcher().fire_OnLocalMode(message.getLMResultData(),
								message.getLMResult(), message.getLMAckUpdate(),
								message.getLMIssuer(), message.getLMTruncatedPan(),
								message.getLMTimeStamp(),
								message.getLMVerificationMethod(),
								message.getLMSessionNumber(),
								message.getLMStanAuth(),
								message.getLMSequenceNumber(),
								message.getLMTotalAmount(),
								message.getLMRejectionSource(),
								message.getLMRejectionReason(),
								message.getLMTipAmount(),
								message.getLMSurchargeAmount(),
								message.getLM_TerminalID(),
								message.getLM_AcquirerMerchantID(),
								message.getLM_CardIssuerName(),
								message.getLM_ResponseCode(),
								message.getLM_TCC(),
								message.getLM_AID(),
								message.getLM_TVR(),
								message.getLM_TSI(),
								message.getLM_ATC(),
								message.getLM_AED(),
								message.getLM_IAC(),
								message.getLM_OrganisationNumber(),
								message.getLM_BankAgent(),
								message.getLM_EncryptedPAN(),
								message.getLM_AccountType(),
								message.getLM_OptionalData(),
								message.getLM_XZCounter(),
								message.getLM_TransactionType());
						continue;
					case LAST_FINANCIAL_RESULT:
						// Unlike the local mode event, this one passes no XZ counter and leaves
						// the extra functionality cache as it is.
						getDispatcher().fire_OnLastFinancialResult(message.getLMResultData(),
								message.getLMResult(), message.getLMAckUpdate(),
								message.getLMIssuer(), message.getLMTruncatedPan(),
								message.getLMTimeStamp(),
								message.getLMVerificationMethod(),
								message.getLMSessionNumber(),
								message.getLMStanAuth(),
								message.getLMSequenceNumber(),
								message.getLMTotalAmount(),
								message.getLMRejectionSource(),
								message.getLMRejectionReason(),
								message.getLMTipAmount(),
								message.getLMSurchargeAmount(),
								message.getLM_TerminalID(),
								message.getLM_AcquirerMerchantID(),
								message.getLM_CardIssuerName(),
								message.getLM_ResponseCode(),
								message.getLM_TCC(),
								message.getLM_AID(),
								message.getLM_TVR(),
								message.getLM_TSI(),
								message.getLM_ATC(),
								message.getLM_AED(),
								message.getLM_IAC(),
								message.getLM_OrganisationNumber(),
								message.getLM_BankAgent(),
								message.getLM_EncryptedPAN(),
								message.getLM_AccountType(),
								message.getLM_OptionalData(),
								message.getLM_TransactionType());
						continue;
					case SEND_DATA:
						// Cast assumes every SEND_DATA message is a DFS13SendDataMessage; any
						// other type throws ClassCastException out of the loop.
						DFS13SendDataMessage sendDataMessage = (DFS13SendDataMessage)message;
						TLDDataObject newTLD = TLDParser.parseDFS13SendDataMessage(sendDataMessage);
						String json = DFS13JsonParser.createJsonStringFromReceivedSendData(sendDataMessage);
						// JSON takes precedence: when a non-empty JSON string is produced, the
						// parsed TLD is ignored.
						if (json != null && !json.isEmpty())
						{
                            //JSON string found, pass on to extra functionality
                            getDispatcher().fire_OnJsonReceived(json);
                            
                            //Check for pending JSON messages. 
        		    		int sendPendingResult = getBaxi().sendPendingPrintJsonMsg();
        		    		// Any result other than 1 counts as failure, and the whole pending
        		    		// JSON list is then discarded.
        		    		if(sendPendingResult != 1)
        		    		{
        		    			//send pending json messages failed
        		    			fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Send Pending print JSON message failed in BaxiEF.Ctrl.");
        		    			getBaxi().cleanUpJsonMessagesToSendList();
        		    		}
        		    		
						}
						else if (newTLD != null) //no json found, assume TLD
						{
							// Without card info all enabled, every TLD goes straight to the
							// listener as a plain TLD event.
							if (!getBaxi().getCardInfoAll())
							{
								//Fire a received TLD with Baxi in default mode
								getDispatcher().fire_OnTLDReceived(newTLD.getTldTypeAsString(),
										newTLD.getTldField());
							}
							else
							{
								//Handle extra functionality
								boolean passOnTLD = true;
								// A card inserted status tag is handled by handleCardInserted and
								// is never also passed to the EFDATA or plain TLD path.
								byte[] cardInsertedStatusData = getBaxi().getTLDTag(TLDTag.CardInsertedStatus, newTLD.getTldField());
								if (cardInsertedStatusData != null)
								{
									handleCardInserted(cardInsertedStatusData, newTLD);
									passOnTLD = false;
								}
								if (passOnTLD)
								{
									if(getBaxi().getState() == EFState.EFDATA)
									{
										onEFDataReceived(newTLD.getTldTypeAsString(), newTLD.getTldField());
									}
									else
									{
										getDispatcher().fire_OnTLDReceived(newTLD.getTldTypeAsString(),
												newTLD.getTldField());
									}
								}
							}
						}
						else
						{
							//error
							getBaxi().ctrlError(NetsError.ERR_UNKNOWN_TERMINAL_FRAME);
						}
						continue;

				case STANDARD_RESPONSE:
					try {
						// Standard responses are hidden from the listener while extra
						// functionality data is being collected.
						if (getBaxi().getState() != EFState.EFDATA) {
							getDispatcher().fire_OnStdRsp(
									message.getStdRspCodeString());
						}
					} catch (NullPointerException e) {
						fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
								"Nullpointer in BaxiCtrl, Standard Response");
					}
					continue;
				case BARCODE_READER_TEXT:
					try {
						getDispatcher()
								.fire_OnBarcodeReader(
										message.getBarcodeReaderText());
					} catch (NullPointerException e) {
						fileAccess.writeToLog(enTraceLevel.LOG_DEBUG,
								"Nullpointer in BaxiCtrl, Barcode_Reader");
					}
					continue;
					case ERROR:
						// Error messages that are not control commands are dropped without
						// reporting any error code.
						if(message.getMsgType() == Message.Type.CONTROL_COMMAND){
							ControlCommand controlCommandMsg = (ControlCommand) message;
							switch (controlCommandMsg.getctrlCmd()) {
							case NO_RESPONSE_FROM_TERMINAL:
								errorCode = NetsError.ERR_NO_RESPONSE_FROM_TERMINAL;
								break;
							case BAXI_LOCKED:
								errorCode = NetsError.ERR_BAXI_LOCKED;
								break;
							case SEND_LOW_LEVEL_FAIL:
								errorCode = NetsError.ERR_SEND_LOW_LEVEL_FAIL;
								break;
							case OBSOLETE_TERMINAL_VERSION:
								errorCode = NetsError.ERR_OBSOLETE_TERMINAL_VERSION;
								break;
							case UNEXPECTED_TERMINAL_FRAME:
								errorCode = NetsError.ERR_UNEXPECTED_TERMINAL_FRAME;
								break;
							case UNKNOWN_TERMINAL_FRAME:
								break;
							case MSGROUTER_CONNECTION_ERROR:
								errorCode = NetsError.MSGROUTER_CONNECTION_ERROR;
								break;
							case MSGROUTER_GENERAL_ERROR:
								errorCode = NetsError.MSGROUTER_GENERAL_ERROR;
								break;
							case MSGROUTER_MESSAGE_LENGTH_ERROR:
								errorCode = NetsError.MSGROUTER_MESSAGE_LENGTH_ERROR;
								break;
							case MSGROUTER_SENDING_OF_MESSAGE_FAILED:
								errorCode = NetsError.MSGROUTER_SENDING_OF_MESSAGE_FAILED;
								break;
							case MSGROUTER_SOCKET_ERROR:
								errorCode = NetsError.MSGROUTER_SOCKET_ERROR;
								break;
							case MSGROUTER_TIMEOUT:
								errorCode = NetsError.MSGROUTER_TIMEOUT;
								break;
							case HOST_CONNECT_FAILED:
								errorCode = NetsError.ERR_HOST_CONTACT;
								break;
							case SOCKET_CONNECTION_ERROR:
								errorCode = NetsError.SOCKET_CONNECTION_ERROR;
								break;
							case SOCKET_RECEIVE_GENERAL_ERROR:
								errorCode = NetsError.SOCKET_GENERAL_ERROR;
								break;
							case SOCKET_MESSAGE_LENGTH_ERROR:
								errorCode = NetsError.SOCKET_MESSAGE_LENGTH_ERROR;
								break;
							case SOCKET_SENDING_OF_MESSAGE_FAILED:
								errorCode = NetsError.SOCKET_SENDING_OF_MESSAGE_FAILED;
								break;
							case SOCKET_SOCKET_ERROR:
								errorCode = NetsError.SOCKET_SOCKET_ERROR;
								break;
							case SOCKET_TIMEOUT:
								errorCode = NetsError.SOCKET_TIMEOUT;
								break;
							case TERMINAL_REBOOT_DETECTED:
								errorCode = NetsError.ERR_TERMINAL_REBOOT_DETECTED;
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
							case USB_GENERAL_ERROR:
								errorCode = NetsError.USB_GENERAL_ERROR;
								break;
							default:
								// Unmapped control commands are reported with 7001.
								BaxiDebug.Print("Unknown ControlCommand > " + controlCommandMsg.getctrlCmd().toString() );
								errorCode = NetsError.ERR_UNKNOWN;
								break;
							}
							getBaxi().ctrlError(errorCode);
						}
		
						continue;
					case SOCKET_CLIENT_CONNECTED:
						getDispatcher().fire_OnSocketConnected();
						continue;
					case SOCKET_CLIENT_DISCONNECTED:
						getDispatcher().fire_OnSocketDisconnected();
						continue;
					default:
						// Unexpected types are reported as fatal, but the loop keeps running.
						NetsError.getInstance().fatal(
								"Controller_OnBaxiCtrlUserMessage unexp UserMessageType");
						continue;
					}
				} else {
					fileAccess
							.writeToLog(enTraceLevel.LOG_ERR,
									"BaxiCtrl.msgLoop message.getUserMessageType() == null");
				}
			}

			try {
				// Reached only for invalid messages; every handled case continues without waiting.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				NetsError.getInstance().fatal(
						"BaxiCtrl: msgloop interrupted");
			}
		}
	}

	
	/**
	 * Fires the card event, then in TRANSACTION an empty card info all event carrying the issuer
	 * ID, and in IDLE starts extra functionality for an inserted or swiped card with issuer ID
	 * above 0.
	 */
	private void handleCardInserted(byte[] cardInsertedStatusData, TLDDataObject newTLD) {
		try {
			// The status tag holds decimal text, for example bytes "1" give 1, which matches
			// INSERTED; non-numeric text ends in the fatal handler below.
			int intCardStatusData = Integer.parseInt(new String(cardInsertedStatusData, "UTF-8"));
			int customerIssuerId;
			//get cardInfoAll issuerId if present
			byte[] issuerIdTag = getBaxi().getTLDTag(TLDTag.IssuerId, newTLD.getTldField());
			if (issuerIdTag != null)
			{
				customerIssuerId = Integer.parseInt(new String(issuerIdTag, "UTF-8"));
			}
			else
			{
				// A missing issuer ID tag gives 0, which later blocks the IDLE path because that
				// needs an ID above 0.
				customerIssuerId = 0;
			}
			//Fire CardEventArgs
			CardEventArgs cea = new CardEventArgs(this);
			cea.setIssuerID(customerIssuerId);
			// Codes other than 0, 1 and 2 give a null card status in the event.
			CardStatus eventStatus = CardStatus.getMatch(intCardStatusData);
			cea.setCardStatus(eventStatus);
			getDispatcher().fire_OnCard(cea);
			if(getBaxi().getState() == EFState.TRANSACTION){
				CardInfoAllArgs cieArgs = getEmptyCardInfoAllArgs();
				cieArgs.setIssuerId(customerIssuerId);
				getDispatcher().fire_OnCardInfoAll(cieArgs);
			}
			if (getBaxi().getState() == EFState.IDLE)
			{
				// Withdrawn cards, and cards with no issuer ID, never start the card info all
				// sequence.
				if (customerIssuerId > 0 && (intCardStatusData == CardStatus.INSERTED.getValue() || intCardStatusData == CardStatus.SWIPED.getValue()))
				{
					onEFDataReceived(newTLD.getTldTypeAsString(), newTLD.getTldField());
				}
			}
		} catch (NumberFormatException | UnsupportedEncodingException e) {
			NetsError.getInstance().fatal("Controller_OnBaxiCtrlUserMessage could not parse cardInserted");
		}
	}

	/**
	 * Gets the empty card info all args can be used if a negative result from the TLD tags 
	 * for some reason needs to trigger the getCardInfoAll event 
	 *
	 * @return the empty card info all args
	 */
	private CardInfoAllArgs getEmptyCardInfoAllArgs() {
		// Every string is set to "" and the issuer ID to 0, so listeners get no null fields.
		CardInfoAllArgs cieArgs = new CardInfoAllArgs(this);
		cieArgs.setVAS("");
		cieArgs.setPspVasId("");
		cieArgs.setPspCommand("");
		cieArgs.setCustomerId("");
		cieArgs.setStatusCode("");
		cieArgs.setInformationField1("");
		cieArgs.setInformationField2("");
		cieArgs.setCardValidation("");
		cieArgs.setICCGroupId("");
		cieArgs.setPAN("");
		cieArgs.setIssuerId(0);
		cieArgs.setCountryCode("");
		cieArgs.setCardRestrictions("");
		cieArgs.setCardFee("");
		cieArgs.setTrack2("");
		cieArgs.setTCC("");
		cieArgs.setBankAgent("");
		return cieArgs;
	}

	/**
	 * Handles TLD data received while in extra functionality.
	 * 
	 * A card inserted status starts the card info all request, customer info
	 * tags (VAS) complete the card info all args, and card info tags (ICC)
	 * either complete them or lead to a customer info request when the issuer
	 * ID is an allowed CGI issuer.
	 * 
	 * @param dataType the TLD type as string
	 * @param newTLDfield the TLD field received in OnSendData
	 */
	private void onEFDataReceived(String dataType, byte[] newTLDfield) {
		//Check which tags are present
		//If CardInsertedStatus is present - start CIA
		if (getBaxi().getTLDTag(TLDTag.CardInsertedStatus, newTLDfield) != null)
		{
			//Create and add CardInfoAllArgs to Controller for later use
			getBaxi().createCardInfoAllArgs();
			//Call CIA
			getBaxi().sendCardInfoAllTags();
		}
		//if not and VAS is present	- "Customer info" has been called
		else if (getBaxi().getTLDTag(TLDTag.VAS, newTLDfield) != null)
		{
			// The args must have been created by an earlier card inserted step; otherwise the
			// reply is reported as fatal.
			if (getBaxi().getCIAArgs() != null)
			{
				//VAS
				byte[] entry = getBaxi().getTLDTag(TLDTag.VAS, newTLDfield);
				getBaxi().getCIAArgs().setVAS(getDataString(entry));
				
				//PspVasId
				entry = getBaxi().getTLDTag(TLDTag.PspVasId, newTLDfield);
				getBaxi().getCIAArgs().setPspVasId(getDataString(entry));
				
				//PspCommand
				entry = getBaxi().getTLDTag(TLDTag.PspCommand, newTLDfield);
				getBaxi().getCIAArgs().setPspCommand(getDataString(entry));
				
				//CustomerID
				entry = getBaxi().getTLDTag(TLDTag.CustomerID, newTLDfield);
				getBaxi().getCIAArgs().setCustomerId(getDataString(entry));
				
				//StatusCode
				entry = getBaxi().getTLDTag(TLDTag.StatusCode, newTLDfield);
				getBaxi().getCIAArgs().setStatusCode(getDataString(entry));
				
				//InformationField1
				entry = getBaxi().getTLDTag(TLDTag.InformationField1, newTLDfield);
				getBaxi().getCIAArgs().setInformationField1(getDataString(entry));
				
				//InformationField2
				entry = getBaxi().getTLDTag(TLDTag.InformationField2, newTLDfield);
				getBaxi().getCIAArgs().setInformationField2(getDataString(entry));
				
				//CardValidation
				entry = getBaxi().getTLDTag(TLDTag.CardValidation, newTLDfield);
				getBaxi().getCIAArgs().setCardValidation(getDataString(entry));
				
				// The state goes to IDLE before the event fires so that the cached transfer amount
				// below can run.
				getBaxi().setState(EFState.IDLE);
				getDispatcher().fire_OnCardInfoAll(getBaxi().getCIAArgs());
				
				//Check for pending TA commands
				triggerCachedTransferAmount();
			}
			else
			{
				NetsError.getInstance().fatal("CardInfoAllArgs not created in extra functionality::CustomerInfo");
			}
		}
		else if (getBaxi().getTLDTag(TLDTag.ICC, newTLDfield) != null)
		{
			//card info
			if (getBaxi().getCIAArgs() != null)
			{
				//ICCGroupID
				byte[] entry = getBaxi().getTLDTag(TLDTag.ICC, newTLDfield);
				getBaxi().getCIAArgs().setICCGroupId(getDataString(entry));
				
				//PAN
				entry = getBaxi().getTLDTag(TLDTag.PAN, newTLDfield);
				getBaxi().getCIAArgs().setPAN(getDataString(entry));
				
				//IssuerID
				entry = getBaxi().getTLDTag(TLDTag.IssuerId, newTLDfield);
				// A missing or non-numeric issuer ID leaves the issuer ID 0, as a card inserted
				// without one gets.
				try {
					getBaxi().getCIAArgs().setIssuerId(Integer.parseInt(getDataString(entry)));
				} catch (NumberFormatException e) {
					NetsError.getInstance().fatal("IssuerID could not be converted to Integer");
				}
				
				//CountryCode
				entry = getBaxi().getTLDTag(TLDTag.CountryCode, newTLDfield);
				getBaxi().getCIAArgs().setCountryCode(getDataString(entry));
				
				//CardRestrictions
				entry = getBaxi().getTLDTag(TLDTag.CardRestrictions, newTLDfield);
				getBaxi().getCIAArgs().setCardRestrictions(getDataString(entry));
				
				//CardFee
				entry = getBaxi().getTLDTag(TLDTag.CardFee, newTLDfield);
				getBaxi().getCIAArgs().setCardFee(getDataString(entry));
				
				//Track2
				entry = getBaxi().getTLDTag(TLDTag.Track2, newTLDfield);
				getBaxi().getCIAArgs().setTrack2(getDataString(entry));
				
				//TCC
				entry = getBaxi().getTLDTag(TLDTag.TCC, newTLDfield);
				getBaxi().getCIAArgs().setTCC(getDataString(entry));
				
				//Bank agent
				entry = getBaxi().getTLDTag(TLDTag.BankAgent, newTLDfield);
				getBaxi().getCIAArgs().setBankAgent(getDataString(entry));
								
				try {
					// An empty CGI issuer set allows every issuer, so the customer info request is
					// always sent.
					if(!getBaxi().cgiIssuerIDSet.isEmpty() && !getBaxi().cgiIssuerIDSet.contains(getBaxi().getCIAArgs().getIssuerId()))
					{
						getBaxi().setState(EFState.IDLE);
						//not an allowed CGI issuer, set to idle state and fire cardInfoAll
						getDispatcher().fire_OnCardInfoAll(getBaxi().getCIAArgs());
						
						//Check for pending TA commands
						triggerCachedTransferAmount();
					}
					else
					{
						//allowed issuerID for CUS - call it
						getBaxi().sendCustomerInfo();
					}
				} catch (NumberFormatException e) {
					NetsError.getInstance().fatal("IssuerID could not be converted to Integer");
				}
			}
			else
			{
				NetsError.getInstance().fatal("CardInfoAllArgs not created in extra functionality::CardInfoAllTags");
			}
		}
		else
		{
			// Concatenating the array prints its identity, not its contents.
			fileAccess.writeToLog(enTraceLevel.LOG_ERR, "Unexpected TLD recieved in EF: " + newTLDfield);
		}
	}

	/**
	 * Converts a byte array into a string using UTF-8, else the platform default encoding.
	 * A missing entry gives an empty string.
	 *
	 * @param entry to make string from
	 * @return the data string
	 */
	private String getDataString(byte[] entry) {
		try {
			if (entry != null)
			{
				return new String(entry, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// Reached only when entry is not null, since the exception can come only from the
			// UTF-8 decode.
			return new String(entry);
		}
		return "";
	}

	/**
	 * Check if there are pending TA commands and execute those
	 */
	private void triggerCachedTransferAmount() {
		// Runs a transfer amount cached while extra functionality was busy; this method does not
		// clear the cache.
		if (getBaxi().getCachedTAArgs() != null)
		{
			getBaxi().transferAmount(getBaxi().getCachedTAArgs());
		}
	}
	
	/**
	 * Gets the dispatcher.
	 * 
	 * @return the dispatcher
	 */
	@Override
	protected BaxiEFEventDispatcher getDispatcher ()
	{
		// Cast holds because the constructor accepts only a BaxiEFEventDispatcher.
		return	(BaxiEFEventDispatcher)eventDispatcher ;
	}
	
	/**
	 * Gets the Baxi
	 * 
	 * @return the Baxi
	 */
	@Override
	protected BaxiEF getBaxi ()
	{
		// Cast holds because the constructor accepts only a BaxiEF.
		return	(BaxiEF)baxi ;
	}
	
}
