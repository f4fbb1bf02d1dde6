// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsQueueReceiverImpl,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.JMSException;
import javax.jms.Queue;

/** A consumer of a queue (point-to-point); the queue is its destination. */
public class JmsQueueReceiverImpl extends JmsMessageConsumerImpl {

	private final Queue queue;

	public JmsQueueReceiverImpl(JmsSessionImpl session, Queue queue) throws JMSException {
		super(session, queue);
		this.queue = queue;
	}
}
