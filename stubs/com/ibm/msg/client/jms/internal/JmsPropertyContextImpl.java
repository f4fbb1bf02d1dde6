// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsPropertyContextImpl,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/**
 * A bag of named properties. Messages keep their JMS properties here; sessions keep the XMSC_*
 * connection properties, and producers and consumers read those of their session (the parent
 * context) when they have none of their own. Destinations subclass it, so the extension can set
 * "mdWriteEnabled" on them.
 */
public class JmsPropertyContextImpl {

	private final Map<String, Object> propertyMap = new LinkedHashMap<String, Object>();

	/** Asked when this context has no value of its own; null for none. */
	private final JmsPropertyContextImpl parent;

	protected JmsPropertyContextImpl(JmsPropertyContextImpl parent) {
		this.parent = parent;
	}

	/** A boolean property; an absent one is false, a String one is parsed. */
	public boolean getBooleanProperty(String name) throws JMSException {
		Object value = lookup(name);
		if (value == null || value instanceof String) {
			return Boolean.valueOf((String) value);
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		throw new MessageFormatException("property " + name + " is a " + value.getClass().getSimpleName() + ", not a boolean");
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		store(name, Boolean.valueOf(value));
	}

	/** Any property as text; null when absent here and in the parent. */
	public String getStringProperty(String name) throws JMSException {
		Object value = lookup(name);
		return value == null ? null : value.toString();
	}

	/** This context's value, else the parent's. */
	Object lookup(String name) {
		if (propertyMap.containsKey(name)) {
			return propertyMap.get(name);
		}
		return parent == null ? null : parent.lookup(name);
	}

	boolean hasOwn(String name) {
		return propertyMap.containsKey(name);
	}

	Collection<String> ownNames() {
		return new ArrayList<String>(propertyMap.keySet());
	}

	void clearOwn() {
		propertyMap.clear();
	}

	void store(String name, Object value) throws JMSException {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("a property needs a name");
		}
		checkWritable(name);
		propertyMap.put(name, value);
	}

	/** Throws when the property may not be set now; every property may be, unless a subclass says otherwise. */
	void checkWritable(String name) throws JMSException {
	}
}
