// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQConnectionConsumer, because no queue manager
// can run here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl;

/** The application server's connection consumer: a facade over a common-layer one, delegateConConsumer. */
public class MQConnectionConsumer extends MQRoot {

	private final JmsConnectionConsumerImpl delegateConConsumer;

	public MQConnectionConsumer(JmsConnectionConsumerImpl delegateConConsumer) {
		super(delegateConConsumer);
		this.delegateConConsumer = delegateConConsumer;
	}
}
