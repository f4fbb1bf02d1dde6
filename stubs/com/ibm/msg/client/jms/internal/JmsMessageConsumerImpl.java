// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsMessageConsumerImpl,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

/**
 * Receives the JMS messages on its destination's queue of the in-memory queue manager. A received
 * message belongs to this consumer's session (theSession) and has read-only properties. The
 * connection properties of the session are its own (getStringProperty).
 */
public class JmsMessageConsumerImpl extends JmsPropertyContextImpl {

	private final JmsSessionImpl session;

	private final JmsDestinationImpl destination;

	private MessageListener messageListener;

	public JmsMessageConsumerImpl(JmsSessionImpl session, Destination destination) throws JMSException {
		super(session);
		if (!(destination instanceof JmsDestinationImpl)) {
			throw new InvalidDestinationException("not an MQ destination: " + destination);
		}
		this.session = session;
		this.destination = (JmsDestinationImpl) destination;
	}

	/**
	 * The next message, waiting up to timeout ms; 0 waits without limit. Null when none came.
	 *
	 * @throws JMSException with the MQ reason as error code, e.g. "2085" for an unknown queue
	 */
	public JmsMessageImpl receive(long timeout) throws JMSException {
		JmsMessageImpl message = session.take(destination, timeout == 0 ? -1 : timeout);
		if (message != null) {
			message.theSession = session;
			message.propertiesReadOnly = true;
		}
		return message;
	}

	public MessageListener getMessageListener() {
		return messageListener;
	}

	/** Sets the listener for asynchronous delivery. */
	public void setMessageListener(MessageListener messageListener) {
		// Only stored here; in JMS, setting a listener starts asynchronous delivery to it.
		this.messageListener = messageListener;
	}
}
