// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQQueue, because no queue manager can run
// here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import javax.jms.Queue;

/**
 * A queue destination: "NAME", or "queue://QMGR/NAME" for a queue of a named queue manager. A
 * send through it goes to the queue NAME of that queue manager, or of the sending session's queue
 * manager when none is named.
 */
public class MQQueue extends MQDestination implements Queue {

	public MQQueue(String queueName) {
		super(queueName, true);
	}

	/** The queue's name on its queue manager. */
	public String getBaseQueueName() {
		return getName();
	}

	/** The queue manager the name gives; "" when it gives none. */
	public String getBaseQueueManagerName() {
		return uriQueueManagerName;
	}
}
