// Stand-in for the IBM MQ classes for Java (com.ibm.mq.MQQueue): no queue manager can run on these
// machines, so this stand-in queue puts to and gets from a queue of an InMemoryQueueManager.
package com.ibm.mq;

/**
 * A queue opened by MQQueueManager.accessQueue.
 *
 * put needs the queue opened for output (16, else 2039), get for input (1, 2 or 4, else 2037),
 * the inquiries for inquire (32, else 2038). A put to an alias goes to its base queue. Failures
 * are MQExceptions (2051 put inhibited, 2016 get inhibited, 2033 no message) and leave their
 * reason code in the reason field; a success leaves 0 there.
 */
public class MQQueue extends MQDestination {

	private MQQueueManager mgr;

	MQQueue(MQQueueManager mgr, String name, int openOptions) {
		super(mgr, name, openOptions, 1);
		this.mgr = mgr;
	}

	public void put(MQMessage message) throws MQException {
		put(message, new MQPutMessageOptions());
	}

	/**
	 * Puts a copy of the message. The message then carries the message id the queue kept (a new
	 * unique 24-byte id when its own was all zeros), the put time and the user id.
	 */
	public void put(MQMessage message, MQPutMessageOptions pmo) throws MQException {
		// pmo is never read here, unlike real MQ, whose put acts on its options such as syncpoint
		// or a new message id.
		try {
			InMemoryQueueManager qm = backing(16, 2039);
			MQMessage stored = message.copyForPut();
			qm.put(name, stored);
			message.afterPut(stored, true);
			reason.x = 0;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}

	/**
	 * Takes the first message whose message id equals the message's (the first message when the
	 * message's id is all zeros) and copies its descriptor, properties and data into the message.
	 * With bit 1 of gmo.options it waits up to gmo.waitInterval milliseconds for one. Entries the
	 * JMS stand-in put on the queue are not MQMessages; a get passes over them.
	 *
	 * @throws MQException 2033 when no such message came
	 */
	public void get(MQMessage message, MQGetMessageOptions gmo) throws MQException {
		try {
			InMemoryQueueManager qm = backing(1 | 2 | 4, 2037);
			long wait = gmo != null && (gmo.options & 1) != 0 ? gmo.waitInterval : 0;
			Object got = qm.take(name, message.matcher(), wait);
			if (got == null) {
				throw new MQException(2, 2033, this);
			}
			message.copyFrom((MQMessage) got);
			reason.x = 0;
		} catch (MQException e) {
			reason.x = e.reasonCode;
			throw e;
		}
	}

	/** The in-memory queues have no depth limit. */
	public int getMaximumDepth() throws MQException {
		backing(32, 2038);
		// A real queue reports its MAXDEPTH attribute here, not this fixed value.
		return Integer.MAX_VALUE;
	}

	/** The number of messages on the queue (on the base queue for an alias). */
	public int getCurrentDepth() throws MQException {
		return backing(32, 2038).messages(name).size();
	}

	/** 1 when puts to the queue are inhibited, else 0. */
	public int getInhibitPut() throws MQException {
		return backing(32, 2038).putInhibited(name) ? 1 : 0;
	}
}
