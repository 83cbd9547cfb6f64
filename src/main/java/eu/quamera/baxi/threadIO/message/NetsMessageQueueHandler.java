package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.BaxiDebug;

/**
 * Wraps a single queue and provides blocking receive and traced send.
 */
public class NetsMessageQueueHandler
{

	private NetsMessageQueue queue;

	public int numberOfMessagesInQueue()
	{
		synchronized (queue)
		{
			return queue.getList().size();
		}
	}

	public NetsMessageQueueHandler(NetsMessageQueue pQueue)
	{
		queue = pQueue;
	}

	/**
	 * Waits up to timeoutInMilliSeconds for a message. It returns a TIMEOUT message if the wait
	 * was needed and the queue is still empty afterwards.
	 */
	public Message receive(String pDescription, int timeoutInMilliSeconds)
	{
		// true if the queue was already signalled, false if a wait was needed
		boolean isQueueSignalled = queue.getEvent().waitOne(timeoutInMilliSeconds);

		Message msg = queue.getMessageFromQueue();

		// The wait result is false even when set woke the wait, so a null from an empty queue is
		// reported as TIMEOUT both after a real timeout and after a race. If the event was already
		// set and the queue is empty, null is returned.
		if (msg == null && isQueueSignalled == false)
		{ // reason is timeout because the event is not set
			msg = new Message(Message.Type.TIMEOUT);
		}

		if (msg != null)
		{
			BaxiDebug.Print(pDescription + "<msg." + msg.getName() + ">");
		}
		return msg;
	}

	/**
	 * With addFirst set to true, the message goes ahead of every queued message, giving it
	 * priority. A null msg is still queued.
	 */
	public void send(String source, Message msg, boolean addFirst)
	{

		if (msg != null)
		{

			if ((queue.getType() == QueueType.DFS_13_LOW_LEVEL) && ("DATA".equals(msg.getName())))
			{
				// Do not trace this 'usual' message
			}
			else
			{
				BaxiDebug.Print("[sender." + source + "]=> " + "<msg." + msg.getName() + ">" + " => " + "[queue."
						+ queue.getType().name() + "]");
			}
		}

		putMessageOnQueue(msg, addFirst);
	}

	public void send(String pDescription, Message msg)
	{
		send(pDescription, msg, false);
	}

	private void putMessageOnQueue(Message msg, boolean addFirst)
	{
		// This locks the same object as getMessageFromQueue, so adding and
		// removing cannot interleave.
		synchronized (queue)
		{
			if (addFirst)
			{
				queue.getList().add(0, msg);
			}
			else
			{
				queue.getList().add(msg);
			}
			// The event is set after the add, so a woken receiver always finds the message.
			queue.getEvent().set();
		}
	}
}
