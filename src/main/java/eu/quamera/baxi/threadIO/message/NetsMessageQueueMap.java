/*
 * Process-wide registry of the five message queues, one per QueueType, each wrapped in its own
 * NetsMessageQueueHandler. init must run before getMessageQueueHandler, which throws
 * IllegalStateException while no FileAccess is stored. Calling init again replaces every handler
 * with a new, empty one.
 */
package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;

public class NetsMessageQueueMap
{
	private NetsMessageQueueHandler _QOHost;
	private NetsMessageQueueHandler _QOBaxiCtrl;
	private NetsMessageQueueHandler _QOBaxiCtrlMsgRec;
	private NetsMessageQueueHandler _QODFS13LowLevel;
	private NetsMessageQueueHandler _QODFS13Controller;
	
	private FileAccess fileAccess = null;
	
	
	/**
	 * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
	 * locking.
	 */
	private static class MessageQueueMapHolder
	{
		private static final NetsMessageQueueMap INSTANCE = new NetsMessageQueueMap();
	}
	
	private NetsMessageQueueMap() {
		
	}
	
	public static NetsMessageQueueMap getInstance() {
		return MessageQueueMapHolder.INSTANCE;
	}

	public void init(FileAccess pFileAccess) {
		
		fileAccess = pFileAccess;

		_QODFS13Controller = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.DFS_13_CONTROLLER, fileAccess));
		_QODFS13LowLevel = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.DFS_13_LOW_LEVEL, fileAccess));
		_QOBaxiCtrl = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.BAXI_CTRL, fileAccess));
		_QOBaxiCtrlMsgRec = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.BAXI_CTRL_MSG_REC, fileAccess));
		_QOHost = new NetsMessageQueueHandler(new NetsMessageQueue(QueueType.HOST, fileAccess));

	}
	
	public String getQueueName(QueueType queueType)
	{
		return queueType.name();
	}

	public NetsMessageQueueHandler getMessageQueueHandler(QueueType queueType) throws IllegalStateException
	{
		NetsMessageQueueHandler queueObject = null;
		
		// A null FileAccess shows that init has not run; calling init with a null argument leaves
		// the map in that state.
		if (fileAccess == null) {
			throw new IllegalStateException("NetsMessageQueueMap has not been initialized");
		}

		switch (queueType)
		{
			case DFS_13_CONTROLLER:
				queueObject = _QODFS13Controller;
				break;
	
			case DFS_13_LOW_LEVEL:
				queueObject = _QODFS13LowLevel;
				break;
	
			case BAXI_CTRL:
				queueObject = _QOBaxiCtrl;
				break;
				
			case HOST:
				queueObject = _QOHost;
				break;
				
			case BAXI_CTRL_MSG_REC:
				queueObject = _QOBaxiCtrlMsgRec;
				break;
	
			// All five QueueType constants have a case above, so no current constant reaches this
			// branch, which would report a fatal error through NetsError and return null.
			default:
				NetsError.getInstance().fatal("getQueueObject unexpected queueType");
		}
		return queueObject;
	}
}
