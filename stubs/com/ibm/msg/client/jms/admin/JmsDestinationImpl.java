// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.admin.JmsDestinationImpl, because no
// queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.jms.admin;

import javax.jms.Destination;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;

/**
 * A queue or topic destination. Its JMS name is "NAME", "queue://QMGR/NAME" (a queue on a named
 * queue manager; "queue:///NAME" for the session's own) or "topic://NAME"; "?options" after a URI
 * are ignored. getName gives the bare NAME, which the in-memory queue manager knows the queue by.
 * As a property context it takes settings such as "mdWriteEnabled".
 */
public class JmsDestinationImpl extends JmsPropertyContextImpl implements Destination {

	private final String jmsName;

	private final boolean queue;

	private final String name;

	/** The queue manager a queue URI names; "" for none. */
	protected final String uriQueueManagerName;

	/** A queue destination when queue is true, else a topic. */
	public JmsDestinationImpl(String jmsName, boolean queue) {
		super(null);
		if (jmsName == null || jmsName.trim().length() == 0) {
			throw new IllegalArgumentException("a destination needs a name");
		}
		this.jmsName = jmsName.trim();
		this.queue = queue;
		String prefix = queue ? "queue://" : "topic://";
		String rest = this.jmsName;
		String qmName = "";
		if (rest.startsWith(prefix)) {
			rest = rest.substring(prefix.length());
			if (rest.indexOf('?') >= 0) {
				// The URI properties are dropped here, unlike real MQ JMS, which applies them,
				// such as persistence or priority, to the destination.
				rest = rest.substring(0, rest.indexOf('?'));
			}
			if (queue && rest.indexOf('/') >= 0) {
				qmName = rest.substring(0, rest.indexOf('/'));
				rest = rest.substring(rest.indexOf('/') + 1);
			}
		}
		this.name = rest;
		this.uriQueueManagerName = qmName;
	}

	/** The bare queue or topic name. */
	public String getName() {
		return name;
	}

	/** The JMS name of a queue; null for a topic. */
	public String getQueueName() {
		return queue ? jmsName : null;
	}

	/** The JMS name of a topic; null for a queue. */
	public String getTopicName() {
		return queue ? null : jmsName;
	}

	@Override
	public String toString() {
		return jmsName;
	}
}
