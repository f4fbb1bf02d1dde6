// Stands in for the IBM MQ JMS class com.ibm.msg.client.wmq.internal.WMQSession, because no queue
// manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.wmq.internal;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/**
 * The WMQ-level session under a JMS session. Its asfDestination is the destination it serves to
 * listeners, set by a connection consumer for its session.
 */
public class WMQSession {

	/** The connection properties of the JMS session. */
	private final JmsPropertyContextImpl jmsProps;

	private WMQDestination asfDestination;

	public WMQSession(JmsPropertyContextImpl jmsProps) {
		this.jmsProps = jmsProps;
	}

	public void setAsfDestination(WMQDestination asfDestination) {
		this.asfDestination = asfDestination;
	}

	/** The consumer shadow (a WMQSession$1) that reads the asfDestination. */
	public WMQSyncConsumerShadow createAsfConsumerShadow() {
		return new WMQSyncConsumerShadow(jmsProps, asfDestination) {
		};
	}
}
