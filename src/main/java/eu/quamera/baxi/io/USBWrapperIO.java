/*
 * Fits a USB wrapper to the TerminalIO contract and serves as its listener, forwarding USB events
 * to the link layer's queues. Open, close and send calls reach the wrapper built in the
 * constructor, while connect, disconnect and dispose do no work. Errors and received data are
 * posted to DFS_13_LOW_LEVEL, and client connect and disconnect notices go to DFS_13_CONTROLLER.
 * The connectionStatus flag is set by the notification handler and also cleared when the device is
 * not found.
 */
package eu.quamera.baxi.io;

import android.content.Context;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerUSBErrorMessage;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class USBWrapperIO extends TerminalIO implements USBIOListener
{
	private NetsMessageQueueMap msgQMap;
	private FileAccess fileAccess;
	private UsbWrapper usbWrapper;
	/**
	 * Client state last reported to the controller, shared by the notification handler and the
	 * DeviceNotFound error case.
	 */
	private boolean connectionStatus = false; 
	
    public USBWrapperIO(NetsMessageQueueMap msgQMap, String productName, String vendorName, FileAccess fAcc, Context context) 
    { 
    	this.msgQMap = msgQMap;
    	this.fileAccess = fAcc;
    	
    	// The wrapper gets this object as its listener, so its errors, notices, data and log lines
    	// come back through the methods below.
    	this.usbWrapper = new UsbWrapper (context, this, vendorName, productName);
    	
    } 
    
    /**
     * USB needs no separate connect step: connect and disconnect report success without touching
     * the device, and dispose does nothing.
     */
    @Override
    public boolean connect()
    {
    	return true;
    }
    
    
    @Override
    public boolean disconnect()
    {
    	return true;
    }
	
    @Override
    public void dispose ()
    {
    }
    
	@Override 
	public boolean open(int comPort, int baudRate, String deviceString)
	{
    	boolean result = false;
    	if (this.usbWrapper != null)
	    {
    		result = this.usbWrapper.open(comPort, baudRate, deviceString);
	    }
    	return result;
	}
	
	@Override
	public boolean isOpen() {		
		return usbWrapper.isOpen();
	}
	
	@Override
	public boolean close(boolean waitAndClean)
	{
		return usbWrapper.close(waitAndClean); 
	}
	
	/**
	 * Returns true whenever the wrapper exists, since the outcome of the wrapper's send is not
	 * read.
	 */
	@Override
	public boolean sendMessage(byte[] message, int length) 
	{
		boolean result = false;
		if (usbWrapper != null) 
		{
			usbWrapper.sendMessage(message, length);
			result = true;
		}
		return result;
	}

	@Override
	public void sendErrorToLinkLayer(USBErrorReason errorType, String errDescript) 
	{
		DFS13LinkLayerUSBErrorMessage errorMessage = null ;
		
		// Unknown reasons map to GENERAL, so every reason except Close queues an error message.
		switch (errorType)
		{		
	
			case Init:
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.INIT);
			break;
			case Connect:
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.CONNECTION);
			break;
			case DeviceNotFound: 
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.DEVICE_NOT_FOUND);	
				// Clearing the flag here lets the next CLIENT_CONNECTED be forwarded even though
				// no CLIENT_DISCONNECTED was sent.
				connectionStatus = false;
			break;
		    case Close:
				BaxiDebug.Print(errDescript);		
				break;
			case Read:		
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.READ);
			break;	
			case Scan:
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.SCAN);	
			break;	
			case Write:
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.WRITE);
			break;
			default:
				errorMessage = new DFS13LinkLayerUSBErrorMessage(DFS13LinkLayerUSBErrorMessage.ErrorReason.GENERAL);
				break;
		}
		// Each description is logged at error level, including Close, which creates no queue
		// message.
		fileAccess.writeToLog(enTraceLevel.LOG_ERR, errDescript);

		if (errorMessage!=null) {
			msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send(
				"TerminalIO (USBWrapperIO).sendErrorToLinkLayer", errorMessage);
		}
	}

	
	public void sendNotificationToLinkLayer(USBNotificationType notificationType) 
	{
		// USB notices send the same SOCKET_CLIENT commands as the TCP wrappers do.
		switch (notificationType)
		{

		case CLIENT_CONNECTED:
			// Duplicate connect notices are dropped; only the change from disconnected to
			// connected sends a command.
			if (!connectionStatus)
			{
				ControlCommand command = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED , Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
				msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
						"TerminalIO(UsbWrapperIO).ListenForClients", command);
				connectionStatus = true;
			}
			break;

		case CLIENT_DISCONNECTED:
			if (connectionStatus)
			{
				ControlCommand command = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_DISCONNECTED, Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED);
				msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
						"TerminalIO(UsbWrapperIO).ListenForClients", command);
				connectionStatus = false;
			}
			break;
			
		default:
			NetsError.getInstance().fatal("UsbWrapperIO: Could not send Notification to link layer. Notification unknown.");
			break;
		}
		
	}

	@Override
	public void sendToLinkLayer(byte[] message) 
	{
		// Bytes read from the device are wrapped as a DATA message for the low-level queue.
		DataReceived msgReceived = new DataReceived(Message.Type.DATA);
		msgReceived.setdata(message);
		msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send(
				"TerminalIO (USBWrapperIO).sendToLinkLayer ", msgReceived);

	}

	@Override
	public void sendLog(String logMsg) 
	{
		fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, logMsg);
		
	}
	
}
