/*
 * Adapts a PCL TCP server wrapper to the TerminalIO contract and acts as that wrapper's listener,
 * turning its callbacks into messages on the link layer's queues. The lifecycle and send calls are
 * handed to the wrapper built in the constructor, and most of them return false when there is
 * none. Received bytes and mapped errors go to the DFS_13_LOW_LEVEL queue, while client connect
 * and disconnect notices go to DFS_13_CONTROLLER. The connectionStatus flag is shared by the two
 * notification cases, so only changes of client state are forwarded.
 */
package eu.quamera.baxi.io;

import android.content.Context;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerErrorMessage;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class PCLTcpServerWrapperIO extends TerminalIO implements PCLTcpServerIOListener
{
	private NetsMessageQueueMap msgQMap;
	private FileAccess fileAccess;
	private PCLTcpServerWrapper pclTcpWrapper;
	/**
	 * Last client state passed to the controller; it starts false, so the first connect notice is
	 * forwarded.
	 */
	private boolean connectionStatus = false; 
	
    public PCLTcpServerWrapperIO(NetsMessageQueueMap msgQMap, int listenerPort, FileAccess fAcc, Context context) 
    { 
    	this.msgQMap = msgQMap;
    	this.fileAccess = fAcc;
    	// Passing this object as the listener routes the wrapper's error, notification, data and
    	// log callbacks into the methods below.
    	this.pclTcpWrapper = new PCLTcpServerWrapper(listenerPort, this, context);
    } 
    
    public void dispose ()
	{
    	if (pclTcpWrapper!=null)
    	{
    		pclTcpWrapper.dispose();
    	}
	}
    
    public boolean connect()
    {
    	boolean result = false;
    	if (pclTcpWrapper!= null)
    	{
    		result = pclTcpWrapper.connect();
    	}
    	return result;
    }
    
    public boolean disconnect()
    {
    	boolean result = false;
    	if (pclTcpWrapper!= null)
    	{
    		result = pclTcpWrapper.disconnect();
    	}
    	return result;
    }
	
	public boolean open(int comPort, int baudRate, String deviceString)
	{
    	boolean result = false;
    	if (this.pclTcpWrapper != null)
	    {
    		result = this.pclTcpWrapper.open(comPort, baudRate, deviceString);
	    }
    	return result;
	}
	
	@Override
	public boolean isOpen() {		
		return pclTcpWrapper.isOpen();
	}
	
	@Override
	public boolean close(boolean waitAndClean)
	{
		boolean result = false;
    	if (this.pclTcpWrapper != null)
	    {
    		result = this.pclTcpWrapper.close(waitAndClean);
	    }
    	return result;
	}
	
	@Override
	public boolean sendMessage(byte[] message, int length) 
	{
		boolean result=false;
		if (pclTcpWrapper!=null) 
		{
			result=pclTcpWrapper.sendMessage(message, length);
		}
		return result;
	}

	@Override
	public void sendErrorToLinkLayer(PCLTcpErrorReason errorType,
			String errDescript) 
	{
		DFS13LinkLayerErrorMessage errorMessage = null;
		
		// Here Send maps to a socket error, while Receive and SocketListenError create no queue
		// message and are only written to the log after the switch.
		switch (errorType) 
		{
			case MessageLength:
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.MESSAGE_LENGTH);
				break;

			case Timeout:
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.TIMEOUT);
				break;
				
			case Send:
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.SOCKET);
				break;
				
			case Receive:
			case SocketListenError:
				break;
				
			case Init: 
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.INIT);
				break;
			
			case Close:
				BaxiDebug.Print(errDescript);	
				break;
			
			// An unknown reason is reported as fatal, then still logged below, with nothing
			// queued.
			default: NetsError.getInstance().fatal("TcpServerIO: Could not send error to link layer. Error unknown.");
				break;
		}
		// Runs for every reason, including Close and the unqueued ones, so each error description
		// reaches the log at error level.
		fileAccess.writeToLog(enTraceLevel.LOG_ERR, errDescript);
		if (errorMessage!=null) {
			msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send(
				"TerminalIO (TcpServerIO).sendErrorToLinkLayer", errorMessage);
		}
	}

	@Override
	public void sendNotificationToLinkLayer(PCLTcpNotificationType notificationType) 
	{
		switch (notificationType)
		{

		case SOCKET_CLIENT_CONNECTED:
			// Repeated connect notices are dropped: two CONNECTED in a row send one command, and
			// another is sent only after a DISCONNECTED has cleared the flag.
			if (!connectionStatus)
			{
				ControlCommand command = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED , Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
				msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
						"TerminalIO(TcpServerIO).ListenForClients", command);
				connectionStatus = true;
			}
			break;

		case SOCKET_CLIENT_DISCONNECTED:
			if (connectionStatus)
			{
				ControlCommand command = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_DISCONNECTED, Message.UsrMsgType.SOCKET_CLIENT_DISCONNECTED);
				msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
						"TerminalIO(TcpServerIO).ListenForClients", command);
				connectionStatus = false;
			}
			break;
			
		default:
			NetsError.getInstance().fatal("TcpServerIO: Could not send Notification to link layer. Notification unknown.");
			break;
		}
	}

	@Override
	public void sendToLinkLayer(byte[] message) 
	{
		// Received bytes become a DATA message on the same low-level queue that carries link
		// errors.
		DataReceived msgReceived = new DataReceived(Message.Type.DATA);
		msgReceived.setdata(message);
		msgQMap.getMessageQueueHandler(QueueType.DFS_13_LOW_LEVEL).send(
				"TerminalIO (TcpServerIO).sendToLinkLayer", msgReceived);

	}

	@Override
	public void sendLog(String logMsg) 
	{
		fileAccess.writeToLog(enTraceLevel.LOG_ALWAYS, logMsg);
		
	}
}
