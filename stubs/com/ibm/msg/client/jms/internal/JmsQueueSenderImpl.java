// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsQueueSenderImpl, because
// no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.Queue;

/** A producer for a queue (point-to-point); the queue is its destination. */
public class JmsQueueSenderImpl extends JmsMessageProducerImpl {

	private final Queue queue;

	public JmsQueueSenderImpl(JmsSessionImpl session, Queue queue) {
		super(session, queue);
		this.queue = queue;
	}
}
