// Stands in for the IBM MQ JMS classes (com.ibm.mq.jms), because no queue manager can run here
// and the real MQ JMS client needs one. It is the superclass of the facade objects (sessions,
// producers, consumers, connection consumers).
package com.ibm.mq.jms;

import javax.jms.JMSException;
import javax.jms.Message;

import com.ibm.jms.JMSMessage;
import com.ibm.jms.JMSTextMessage;
import com.ibm.msg.client.jms.internal.JmsMessageImpl;
import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.jms.internal.JmsTextMessageImpl;

/** A facade over a common-layer object, delegate, whose connection properties it reports. */
public abstract class MQRoot {

	private final JmsPropertyContextImpl delegate;

	protected MQRoot(JmsPropertyContextImpl delegate) {
		this.delegate = delegate;
	}

	/** An XMSC connection property of the session under this object, e.g. XMSC_WMQ_QUEUE_MANAGER. */
	public String getStringProperty(String name) throws JMSException {
		return delegate.getStringProperty(name);
	}

	/** The facade message the application sees for a received common-layer message. */
	static Message received(Message message) {
		if (message instanceof JmsTextMessageImpl) {
			return new JMSTextMessage((JmsTextMessageImpl) message, true);
		}
		if (message instanceof JmsMessageImpl) {
			return new JMSMessage((JmsMessageImpl) message, true);
		}
		return message;
	}
}
