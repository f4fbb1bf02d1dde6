// Stands in for the IBM MQ JMS class com.ibm.jms.JMSMessage, because no queue manager can run
// here and the real MQ JMS client needs one.
package com.ibm.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageNotWriteableException;

import com.ibm.msg.client.jms.internal.JmsMessageImpl;

/**
 * The application's view (facade) of a common-layer message, delegateMsg, which holds all the
 * state. A facade handed out by a receive or a listener has read-only properties
 * (propertiesReadOnly) until clearProperties; the JMS_IBM_MQMD_* values stay writable.
 */
public class JMSMessage extends JMSMessageBase {

	private final JmsMessageImpl delegateMsg;

	private boolean propertiesReadOnly;

	public JMSMessage(JmsMessageImpl delegateMsg, boolean propertiesReadOnly) {
		this.delegateMsg = delegateMsg;
		this.propertiesReadOnly = propertiesReadOnly;
	}

	public String getJMSMessageID() throws JMSException {
		return delegateMsg.getJMSMessageID();
	}

	public void setJMSMessageID(String id) throws JMSException {
		delegateMsg.setJMSMessageID(id);
	}

	public String getJMSCorrelationID() throws JMSException {
		return delegateMsg.getJMSCorrelationID();
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		delegateMsg.setJMSCorrelationID(correlationID);
	}

	public int getJMSDeliveryMode() throws JMSException {
		return delegateMsg.getJMSDeliveryMode();
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		delegateMsg.setJMSDeliveryMode(deliveryMode);
	}

	public int getJMSPriority() throws JMSException {
		return delegateMsg.getJMSPriority();
	}

	public void setJMSPriority(int priority) throws JMSException {
		delegateMsg.setJMSPriority(priority);
	}

	public long getJMSExpiration() throws JMSException {
		return delegateMsg.getJMSExpiration();
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		delegateMsg.setJMSExpiration(expiration);
	}

	public long getJMSTimestamp() throws JMSException {
		return delegateMsg.getJMSTimestamp();
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		delegateMsg.setJMSTimestamp(timestamp);
	}

	public int getIntProperty(String name) throws JMSException {
		return delegateMsg.getIntProperty(name);
	}

	public void setIntProperty(String name, int value) throws JMSException {
		checkPropertyWritable(name);
		delegateMsg.setIntProperty(name, value);
	}

	public String getStringProperty(String name) throws JMSException {
		return delegateMsg.getStringProperty(name);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		checkPropertyWritable(name);
		delegateMsg.setStringProperty(name, value);
	}

	public Destination getJMSReplyTo() throws JMSException {
		return delegateMsg.getJMSReplyTo();
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		delegateMsg.setJMSReplyTo(replyTo);
	}

	public void clearProperties() throws JMSException {
		delegateMsg.clearProperties();
		propertiesReadOnly = false;
	}

	@Override
	protected Message delegate() {
		return delegateMsg;
	}

	@Override
	protected void checkPropertyWritable(String name) throws JMSException {
		if (propertiesReadOnly && (name == null || !name.startsWith("JMS_IBM_MQMD_"))) {
			throw new MessageNotWriteableException("the properties of a received message are read-only");
		}
	}
}
