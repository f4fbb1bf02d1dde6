// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQMessageProducer, because no queue manager
// can run here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.msg.client.jms.internal.JmsMessageProducerImpl;

/**
 * The application's producer: a facade over a common-layer producer, commonProducer, which does
 * the sends (see JmsMessageProducerImpl).
 */
public class MQMessageProducer extends MQRoot {

	private final JmsMessageProducerImpl commonProducer;

	public MQMessageProducer(JmsMessageProducerImpl commonProducer) {
		super(commonProducer);
		this.commonProducer = commonProducer;
	}

	public void send(Message message) throws JMSException {
		commonProducer.send(message);
	}

	public void send(Destination destination, Message message) throws JMSException {
		commonProducer.send(destination, message);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		commonProducer.send(message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		commonProducer.send(destination, message, deliveryMode, priority, timeToLive);
	}
}
