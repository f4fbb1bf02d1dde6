// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQQueueSender, because no queue manager can
// run here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsQueueSenderImpl;

/** The application's producer for a queue, over a common-layer queue sender. */
public class MQQueueSender extends MQMessageProducer {

	public MQQueueSender(JmsQueueSenderImpl commonProducer) {
		super(commonProducer);
	}
}
