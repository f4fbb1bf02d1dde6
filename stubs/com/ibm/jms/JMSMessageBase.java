// Stands in for the IBM MQ JMS classes (com.ibm.jms), because no queue manager can run here and
// the real MQ JMS client needs one. IBM has no class of this name: it holds the javax.jms.Message
// methods the extension does not call, so that JMSMessage shows only the ones it does.
package com.ibm.jms;

import java.util.Enumeration;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/** Passes every call on to the common-layer message under the facade. */
public abstract class JMSMessageBase implements Message {

	/** The common-layer message. */
	protected abstract Message delegate();

	/** Throws when the property may not be set now. */
	protected abstract void checkPropertyWritable(String name) throws JMSException;

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		return delegate().getJMSCorrelationIDAsBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		delegate().setJMSCorrelationIDAsBytes(correlationID);
	}

	public Destination getJMSDestination() throws JMSException {
		return delegate().getJMSDestination();
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		delegate().setJMSDestination(destination);
	}

	public boolean getJMSRedelivered() throws JMSException {
		return delegate().getJMSRedelivered();
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		delegate().setJMSRedelivered(redelivered);
	}

	public String getJMSType() throws JMSException {
		return delegate().getJMSType();
	}

	public void setJMSType(String type) throws JMSException {
		delegate().setJMSType(type);
	}

	public long getJMSDeliveryTime() throws JMSException {
		return delegate().getJMSDeliveryTime();
	}

	public void setJMSDeliveryTime(long deliveryTime) throws JMSException {
		delegate().setJMSDeliveryTime(deliveryTime);
	}

	public boolean propertyExists(String name) throws JMSException {
		return delegate().propertyExists(name);
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		return delegate().getBooleanProperty(name);
	}

	public byte getByteProperty(String name) throws JMSException {
		return delegate().getByteProperty(name);
	}

	public short getShortProperty(String name) throws JMSException {
		return delegate().getShortProperty(name);
	}

	public long getLongProperty(String name) throws JMSException {
		return delegate().getLongProperty(name);
	}

	public float getFloatProperty(String name) throws JMSException {
		return delegate().getFloatProperty(name);
	}

	public double getDoubleProperty(String name) throws JMSException {
		return delegate().getDoubleProperty(name);
	}

	public Object getObjectProperty(String name) throws JMSException {
		return delegate().getObjectProperty(name);
	}

	@SuppressWarnings("rawtypes")
	public Enumeration getPropertyNames() throws JMSException {
		return delegate().getPropertyNames();
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setBooleanProperty(name, value);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setByteProperty(name, value);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setShortProperty(name, value);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setLongProperty(name, value);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setFloatProperty(name, value);
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setDoubleProperty(name, value);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		checkPropertyWritable(name);
		delegate().setObjectProperty(name, value);
	}

	public void acknowledge() throws JMSException {
		delegate().acknowledge();
	}

	public void clearBody() throws JMSException {
		delegate().clearBody();
	}

	public <T> T getBody(Class<T> c) throws JMSException {
		return delegate().getBody(c);
	}

	@SuppressWarnings("rawtypes")
	public boolean isBodyAssignableTo(Class c) throws JMSException {
		return delegate().isBodyAssignableTo(c);
	}
}
