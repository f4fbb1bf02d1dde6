// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQManagedObject): no queue manager can run
// on these machines, so this stand-in base of the queue manager, queues, topics, processes and
// distribution lists answers from the InMemoryQueueManager they were opened on.
package com.ibm.mq;

/**
 * Something opened on a queue manager: its name, the options it was opened with, and the queue
 * manager it belongs to (a queue manager belongs to itself).
 *
 * Failures: 2019 the object was closed, 2038 not opened for inquiry (option 32), 2067 a selector
 * this object has no value for, 2018 its queue manager was disconnected.
 */
public class MQManagedObject {

	/** The object's name as opened (for a queue manager, its name). */
	public String name;

	/** The options the object was opened with: 32 inquire, 16 output, 2 input (shared). */
	public int openOptions;

	/** The queue manager the object was opened on. */
	MQQueueManager parentQmgr;

	private boolean open = true;

	MQManagedObject(MQQueueManager parentQmgr, String name, int openOptions) {
		this.parentQmgr = parentQmgr;
		this.name = name;
		this.openOptions = openOptions;
	}

	/**
	 * A character attribute, blank-padded (or cut) to length: 2002 is the base queue of an alias
	 * queue.
	 */
	public String getAttributeString(int selector, int length) throws MQException {
		InMemoryQueueManager qm = backing(32, 2038);
		// Only selector 2002 is answered; the real class inquires any character attribute.
		if (selector == 2002) {
			String base = qm.baseQueueName(name);
			if (base != null) {
				return pad(base, length);
			}
		}
		throw new MQException(2, 2067, this);
	}

	/** Closes the object; later calls on it fail with 2019. */
	public void close() {
		// The real close issues MQCLOSE and can throw; this only marks the object.
		open = false;
	}

	/** An integer attribute: 20 is the queue type, 7 the queue's definition type. */
	int getInt(int selector) throws MQException {
		InMemoryQueueManager qm = backing(32, 2038);
		int value = -1;
		if (selector == 20) {
			value = qm.queueType(name);
		} else if (selector == 7) {
			value = qm.definitionType(name);
		}
		if (value == -1) {
			throw new MQException(2, 2067, this);
		}
		return value;
	}

	/**
	 * The in-memory queue manager behind this object, when the object is open with one of the
	 * option bits in anyOf; otherwise an MQException with reasonIfNot.
	 */
	InMemoryQueueManager backing(int anyOf, int reasonIfNot) throws MQException {
		if (!open) {
			throw new MQException(2, 2019, this);
		}
		if ((openOptions & anyOf) == 0) {
			throw new MQException(2, reasonIfNot, this);
		}
		return parentQmgr.connection();
	}

	/** The value blank-padded to length, or cut to it. */
	static String pad(String value, int length) {
		if (value.length() >= length) {
			return value.substring(0, length);
		}
		StringBuilder padded = new StringBuilder(value);
		while (padded.length() < length) {
			padded.append(' ');
		}
		return padded.toString();
	}
}
