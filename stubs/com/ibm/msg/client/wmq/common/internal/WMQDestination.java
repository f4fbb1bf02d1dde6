// Stands in for the IBM MQ JMS class com.ibm.msg.client.wmq.common.internal.WMQDestination,
// because no queue manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.wmq.common.internal;

import javax.jms.Queue;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

/** The WMQ-level view of a JMS destination: its name, its type and whether it is temporary. */
public class WMQDestination {

	private final String name;

	/** 1 for a queue, 2 for a topic. */
	private final int destType;

	private final boolean isTemporary;

	/** The JMS destination this one was made from. */
	private final JmsDestinationImpl properties;

	public WMQDestination(JmsDestinationImpl properties, boolean isTemporary) {
		this.properties = properties;
		this.name = properties.getName();
		this.destType = properties instanceof Queue ? 1 : 2;
		this.isTemporary = isTemporary;
	}

	/** The bare queue or topic name. */
	public String getName() {
		return name;
	}
}
