// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsMessageProducerImpl,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

/**
 * Sends messages of its session to its destination, or, when made without one, to the
 * destination each send names. A send sets the message's JMSDestination, delivery mode, priority
 * and expiration, gives it a message id ("ID:" and 48 hex digits) and a timestamp when it has
 * none, and puts a copy on the queue of the in-memory queue manager. The connection properties
 * of the session are its own (getStringProperty).
 */
public class JmsMessageProducerImpl extends JmsPropertyContextImpl {

	private final JmsSessionImpl session;

	private final Destination destination;

	private boolean closed;

	public JmsMessageProducerImpl(JmsSessionImpl session, Destination destination) {
		super(session);
		this.session = session;
		this.destination = destination;
	}

	/** Persistent, default priority, no expiry. */
	public void send(Message message) throws JMSException {
		send(message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (destination == null) {
			throw new UnsupportedOperationException("this producer has no destination; name one in the send");
		}
		deliver(destination, message, deliveryMode, priority, timeToLive);
	}

	public void send(Destination destination, Message message) throws JMSException {
		send(destination, message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (this.destination != null) {
			throw new UnsupportedOperationException("this producer sends to its own destination only");
		}
		deliver(destination, message, deliveryMode, priority, timeToLive);
	}

	public void close() {
		closed = true;
	}

	private void deliver(Destination target, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
		if (closed) {
			throw new IllegalStateException("the producer is closed");
		}
		if (message == null) {
			throw new MessageFormatException("no message to send");
		}
		if (!(target instanceof JmsDestinationImpl)) {
			throw new InvalidDestinationException("not an MQ destination: " + target);
		}
		long now = System.currentTimeMillis();
		message.setJMSDestination(target);
		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSPriority(priority);
		message.setJMSExpiration(timeToLive > 0 ? now + timeToLive : 0);
		// JMS gives a message a new ID and timestamp on every send; this stub keeps a non-null ID
		// and a non-zero timestamp the message already has.
		if (message.getJMSMessageID() == null) {
			message.setJMSMessageID(JmsSessionImpl.newMessageID());
		}
		if (message.getJMSTimestamp() == 0) {
			message.setJMSTimestamp(now);
		}
		session.put((JmsDestinationImpl) target, JmsMessageImpl.copyOf(message));
	}
}
