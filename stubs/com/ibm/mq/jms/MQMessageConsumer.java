// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQMessageConsumer, because no queue manager
// can run here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl;

/**
 * The application's consumer: a facade over a common-layer consumer, commonConsumer, which does
 * the receives (see JmsMessageConsumerImpl).
 */
public class MQMessageConsumer extends MQRoot {

	private final JmsMessageConsumerImpl commonConsumer;

	public MQMessageConsumer(JmsMessageConsumerImpl commonConsumer) {
		super(commonConsumer);
		this.commonConsumer = commonConsumer;
	}

	/** The next message as a facade message (read-only properties), waiting up to timeout ms (0: no limit); null when none came. */
	public Message receive(long timeout) throws JMSException {
		Message message = commonConsumer.receive(timeout);
		return message == null ? null : received(message);
	}

	/**
	 * Sets the listener: the common consumer gets a FacadeMessageListener around it
	 * (JmsMessageConsumerImpl.getMessageListener returns that one).
	 */
	public void setMessageListener(MessageListener listener) {
		commonConsumer.setMessageListener(listener == null ? null : new FacadeMessageListener(listener));
	}

	/** Hands the common-layer messages of the consumer to the application's listener as facade messages. */
	public class FacadeMessageListener implements MessageListener {

		private final MessageListener listener;

		FacadeMessageListener(MessageListener listener) {
			this.listener = listener;
		}

		public void onMessage(Message message) {
			synchronized (MQMessageConsumer.this) {
				listener.onMessage(received(message));
			}
		}
	}
}
