/*
 * Connects a generic TCP server wrapper to the TerminalIO contract and receives its callbacks as
 * the listener, forwarding them to the link layer's queues. Open, close, connect, disconnect,
 * dispose and send calls go to the wrapper created in the constructor, whose timeout comes from a
 * property. Data and mapped errors are posted to DFS_13_LOW_LEVEL, and connect and disconnect
 * notices are posted to DFS_13_CONTROLLER. The connectionStatus flag filters those notices so that
 * only state changes are sent.
 */
package eu.quamera.baxi.io;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.properties.BaxiPropertyHandler;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13LinkLayerErrorMessage;
import eu.quamera.baxi.threadIO.DataReceived;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class TcpServerWrapperIO extends TerminalIO implements PCLTcpServerIOListener
{
	/**
	 * Tracks the client state last reported to the controller and is read and written only by
	 * sendNotificationToLinkLayer.
	 */
	private boolean connectionStatus = false;
	private NetsMessageQueueMap msgQMap;
	private FileAccess fileAccess;
	private TcpServerWrapper tcpWrapper;
	
    public TcpServerWrapperIO(NetsMessageQueueMap msgQMap, int listenerPort, FileAccess fAcc ) 
    { 
    	this.msgQMap = msgQMap;
    	this.fileAccess = fAcc;
    	// The link control timeout property is multiplied by 1000 before it reaches the wrapper; a
    	// property value of 30 gives 30000.
    	int timeout = BaxiPropertyHandler.getInstance().getPropertyAsInt(BaxiPropertyHandler.linkControlTimeout) * 1000;
    	
    	this.tcpWrapper = new TcpServerWrapper(timeout, listenerPort, this);
    	
    } 
    
    public void dispose ()
	{
    	if (tcpWrapper!=null)
    	{
    		tcpWrapper.dispose();
    	}
	}
    
    public boolean connect()
    {
    	boolean result = false;
    	if (tcpWrapper!= null)
    	{
    		result = tcpWrapper.connect();
    	}
    	return result;
    }
    
    public boolean disconnect()
    {
    	boolean result = false;
    	if (tcpWrapper!= null)
    	{
    		result = tcpWrapper.disconnect();
    	}
    	return result;
    }
	
	public boolean open(int comPort, int baudRate, String deviceString)
	{
    	boolean result = false;
    	if (this.tcpWrapper != null)
	    {
    		result = this.tcpWrapper.open(comPort, baudRate, deviceString);
	    }
    	return result;
	}
	
	@Override
	public boolean close(boolean waitAndClean)
	{
		boolean result = false;
    	if (this.tcpWrapper != null)
	    {
    		result = this.tcpWrapper.close(waitAndClean);
	    }
    	return result;
	}
	
	@Override
	public boolean isOpen() {		
		return tcpWrapper.isOpen();
	}
	
	@Override
	public boolean sendMessage(byte[] message, int length) 
	{
		boolean result=false;
		if (tcpWrapper!=null) 
		{
			result=tcpWrapper.sendMessage(message, length);
		}
		return result;
	}

	@Override
	public void sendErrorToLinkLayer(PCLTcpErrorReason errorType,
			String errDescript) 
	{
		DFS13LinkLayerErrorMessage errorMessage = null;
		
		// Unlike PCLTcpServerWrapperIO, Send is grouped with Receive and SocketListenError here,
		// so a send failure queues no message and is only logged.
		switch (errorType) 
		{
			case MessageLength:
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.MESSAGE_LENGTH);
				break;

			case Timeout:
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.TIMEOUT);
				break;
				
			case Send:
			case Receive:
			case SocketListenError:
				break;
				
			case Init: 
				errorMessage = new DFS13LinkLayerErrorMessage(DFS13LinkLayerErrorMessage.ErrorReason.INIT);
				break;
			
			case Close:
				BaxiDebug.Print(errDescript);	
				break;
			
			// An unrecognised reason raises a fatal error, yet the description is still logged
			// below and nothing is queued.
			default: NetsError.getInstance().fatal("TcpServerIO: Could not send error to link layer. Error unknown.");
				break;
		}
		// Every reason, Close included, writes its description at error level, whether or not a
		// queue message was built.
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
			// Only a change from disconnected to connected is forwarded; a second CONNECTED before
			// any DISCONNECTED is ignored.
			if (!connectionStatus)
			{
				ControlCommand command = new ControlCommand(ControlCommand.EnCommand.SOCKET_CLIENT_CONNECTED , Message.UsrMsgType.SOCKET_CLIENT_CONNECTED);
				msgQMap.getMessageQueueHandler(QueueType.DFS_13_CONTROLLER).send(
						"TerminalIO(TcpServerIO).ListenForClients", command);
				connectionStatus = true;
			}
			break;

		case SOCKET_CLIENT_DISCONNECTED:
			// A DISCONNECTED that arrives before any CONNECTED is dropped because the flag is
			// still false.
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
		// Each received block is wrapped as a DATA message and posted to the low-level queue.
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
