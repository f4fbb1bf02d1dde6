// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsConnectionConsumerImpl,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/**
 * A connection consumer (application server facilities): it serves a destination to a session
 * whose session-wide listener takes the messages, so that session's WMQ-level session gets the
 * destination as its asfDestination. The connection properties of the session are its own
 * (getStringProperty).
 */
public class JmsConnectionConsumerImpl extends JmsPropertyContextImpl {

	private final JmsDestinationImpl destination;

	public JmsConnectionConsumerImpl(JmsSessionImpl serverSession, Destination destination) throws JMSException {
		super(serverSession);
		if (!(destination instanceof JmsDestinationImpl)) {
			throw new InvalidDestinationException("not an MQ destination: " + destination);
		}
		this.destination = (JmsDestinationImpl) destination;
		serverSession.providerSession.setAsfDestination(new WMQDestination(this.destination, false));
	}
}
