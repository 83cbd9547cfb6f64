/*
 * Keeps an ordered list of messages, taken from the front, together with an event that is
 * signalled while messages may be waiting. NetsMessageQueueHandler adds to the list under a lock
 * on this object and then sets the event. getMessageFromQueue removes the head under that same
 * lock and resets the event once the list is empty, so a receiver waiting on the event wakes when
 * work may be queued.
 */
package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.threadIO.ManualResetEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class NetsMessageQueue
{

	private ArrayList<Message> list = new ArrayList<Message>();
	private ManualResetEvent msgOnQueueEvent = new ManualResetEvent(false);
	private QueueType type;
	private FileAccess fileAccess = null;
	
	public NetsMessageQueue(QueueType pType, FileAccess pFileAccess) {
		type = pType;
		fileAccess = pFileAccess;
	}

	public ArrayList<Message> getList() {
		return list;
	}

	public ManualResetEvent getEvent() {
		return msgOnQueueEvent;
	}

	/**
	 * Returns the head, or null with an error logged through fileAccess when the list is empty;
	 * the event is reset in both cases if nothing remains.
	 */
	public Message getMessageFromQueue() {
		synchronized (this) { // take key to avoid 2 threads in this at the same time
			Message msg = null;
			Iterator<Message> it = list.iterator();
			if (it.hasNext()) { // not empty => remove
				msg = it.next();
				list.remove(0);
			} else {
				fileAccess.writeToLog(enTraceLevel.LOG_ERR, "GetMessageFromQueue queue empty !!");
			}
			if (list.isEmpty()) { // empty now => reset the event
				msgOnQueueEvent.reset();
			}
			return msg;
		}
	}

	public QueueType getType() {
		return type;
	}

}
