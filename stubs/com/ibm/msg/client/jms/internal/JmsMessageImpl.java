// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsMessageImpl, because no
// queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.TextMessage;

/**
 * A JMS message of the common layer, without a body (JmsTextMessageImpl adds text). It carries
 * the JMS headers, the JMS properties, and the MQMD values JMS_IBM_MQMD_Report, _Feedback and
 * _MsgType as int properties (0, 0 and 8, a datagram, until set). The session that created or
 * received it is kept in theSession.
 *
 * A received message has read-only properties until clearProperties; the JMS_IBM_MQMD_* values
 * stay writable.
 */
public class JmsMessageImpl extends JmsPropertyContextImpl implements Message {

	/** The session that created or received this message. */
	JmsSessionImpl theSession;

	/** Set on a received message; clearProperties resets it. */
	boolean propertiesReadOnly;

	private String messageID;
	private long timestamp;
	private String correlationID;
	private Destination replyTo;
	private Destination destination;
	private int deliveryMode = DeliveryMode.PERSISTENT;
	private boolean redelivered;
	private String type;
	private long expiration;
	private long deliveryTime;
	private int priority = Message.DEFAULT_PRIORITY;

	public JmsMessageImpl(JmsSessionImpl theSession) {
		super(null);
		this.theSession = theSession;
		try {
			store("JMS_IBM_MQMD_Report", Integer.valueOf(0));
			store("JMS_IBM_MQMD_Feedback", Integer.valueOf(0));
			store("JMS_IBM_MQMD_MsgType", Integer.valueOf(8));
		} catch (JMSException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the headers the extension reads and writes ----

	public String getJMSMessageID() {
		return messageID;
	}

	public void setJMSMessageID(String id) {
		messageID = id;
	}

	public String getJMSCorrelationID() {
		return correlationID;
	}

	public void setJMSCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public int getJMSDeliveryMode() {
		return deliveryMode;
	}

	public void setJMSDeliveryMode(int deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public int getJMSPriority() {
		return priority;
	}

	public void setJMSPriority(int priority) {
		this.priority = priority;
	}

	public long getJMSExpiration() {
		return expiration;
	}

	public void setJMSExpiration(long expiration) {
		this.expiration = expiration;
	}

	public long getJMSTimestamp() {
		return timestamp;
	}

	public void setJMSTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public Destination getJMSReplyTo() {
		return replyTo;
	}

	public void setJMSReplyTo(Destination replyTo) {
		this.replyTo = replyTo;
	}

	// ---- the properties the extension reads and writes ----

	public int getIntProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).intValue();
		}
		if (value == null || value instanceof String) {
			return Integer.parseInt((String) value);
		}
		throw notConvertible(name, value, "an int");
	}

	public void setIntProperty(String name, int value) throws JMSException {
		store(name, Integer.valueOf(value));
	}

	public void setStringProperty(String name, String value) throws JMSException {
		store(name, value);
	}

	public Object getObjectProperty(String name) {
		return lookup(name);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		// Any Number passes this check, BigDecimal included. JMS accepts only the boxed primitives
		// and String here, and rejects other types with a MessageFormatException.
		if (value != null && !(value instanceof Boolean || value instanceof Number || value instanceof String)) {
			throw new MessageFormatException("property " + name + " cannot hold a " + value.getClass().getName());
		}
		store(name, value);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getPropertyNames() {
		return Collections.enumeration(ownNames());
	}

	public void clearProperties() {
		clearOwn();
		propertiesReadOnly = false;
	}

	public boolean propertyExists(String name) {
		return hasOwn(name);
	}

	@Override
	void checkWritable(String name) throws JMSException {
		if (propertiesReadOnly && !name.startsWith("JMS_IBM_MQMD_")) {
			throw new MessageNotWriteableException("the properties of a received message are read-only");
		}
	}

	// ---- the rest of javax.jms.Message ----

	public byte[] getJMSCorrelationIDAsBytes() {
		return correlationID == null ? null : correlationID.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
		this.correlationID = correlationID == null ? null : new String(correlationID, StandardCharsets.ISO_8859_1);
	}

	public Destination getJMSDestination() {
		return destination;
	}

	public void setJMSDestination(Destination destination) {
		this.destination = destination;
	}

	public boolean getJMSRedelivered() {
		return redelivered;
	}

	public void setJMSRedelivered(boolean redelivered) {
		this.redelivered = redelivered;
	}

	public String getJMSType() {
		return type;
	}

	public void setJMSType(String type) {
		this.type = type;
	}

	public long getJMSDeliveryTime() {
		return deliveryTime;
	}

	public void setJMSDeliveryTime(long deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	public byte getByteProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Byte) {
			return (Byte) value;
		}
		if (value == null || value instanceof String) {
			return Byte.parseByte((String) value);
		}
		throw notConvertible(name, value, "a byte");
	}

	public short getShortProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Short || value instanceof Byte) {
			return ((Number) value).shortValue();
		}
		if (value == null || value instanceof String) {
			return Short.parseShort((String) value);
		}
		throw notConvertible(name, value, "a short");
	}

	public long getLongProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return ((Number) value).longValue();
		}
		if (value == null || value instanceof String) {
			return Long.parseLong((String) value);
		}
		throw notConvertible(name, value, "a long");
	}

	public float getFloatProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Float) {
			return (Float) value;
		}
		if (value == null || value instanceof String) {
			return Float.parseFloat((String) value);
		}
		throw notConvertible(name, value, "a float");
	}

	public double getDoubleProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value instanceof Double || value instanceof Float) {
			return ((Number) value).doubleValue();
		}
		if (value == null || value instanceof String) {
			return Double.parseDouble((String) value);
		}
		throw notConvertible(name, value, "a double");
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		store(name, Byte.valueOf(value));
	}

	public void setShortProperty(String name, short value) throws JMSException {
		store(name, Short.valueOf(value));
	}

	public void setLongProperty(String name, long value) throws JMSException {
		store(name, Long.valueOf(value));
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		store(name, Float.valueOf(value));
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		store(name, Double.valueOf(value));
	}

	/**
	 * Does nothing in this stub. In JMS, acknowledge confirms the messages the session has
	 * consumed.
	 */
	public void acknowledge() {
	}

	/**
	 * Does nothing in this stub, so a JmsTextMessageImpl keeps its text. In JMS, clearBody empties
	 * the body and makes it writable again.
	 */
	public void clearBody() {
	}

	/**
	 * Gives null for every message in this stub, a text message included. In JMS, getBody on a
	 * TextMessage returns its text.
	 */
	public <T> T getBody(Class<T> c) {
		return null;
	}

	/**
	 * Says true for any class in this stub. In JMS, a TextMessage body is assignable only to
	 * String or a supertype of String.
	 */
	@SuppressWarnings("rawtypes")
	public boolean isBodyAssignableTo(Class c) {
		return true;
	}

	private static MessageFormatException notConvertible(String name, Object value, String wanted) {
		return new MessageFormatException("property " + name + " is a " + value.getClass().getSimpleName() + ", not " + wanted);
	}

	/**
	 * What a send puts on the queue: a copy of the message (text, headers and properties), so
	 * later changes to the sender's object don't reach the queued one. Bodies other than text are
	 * not kept.
	 */
	static JmsMessageImpl copyOf(Message message) throws JMSException {
		JmsMessageImpl copy;
		if (message instanceof TextMessage) {
			JmsTextMessageImpl text = new JmsTextMessageImpl(null);
			text.setText(((TextMessage) message).getText());
			copy = text;
		} else {
			copy = new JmsMessageImpl(null);
		}
		copy.clearOwn();
		for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			copy.store(name, message.getObjectProperty(name));
		}
		copy.messageID = message.getJMSMessageID();
		copy.timestamp = message.getJMSTimestamp();
		copy.correlationID = message.getJMSCorrelationID();
		copy.replyTo = message.getJMSReplyTo();
		copy.destination = message.getJMSDestination();
		copy.deliveryMode = message.getJMSDeliveryMode();
		copy.type = message.getJMSType();
		copy.expiration = message.getJMSExpiration();
		copy.deliveryTime = message.getJMSDeliveryTime();
		copy.priority = message.getJMSPriority();
		return copy;
	}
}
