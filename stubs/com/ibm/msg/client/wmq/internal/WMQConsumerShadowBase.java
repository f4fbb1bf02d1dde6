// Stands in for the IBM MQ JMS consumer shadows of com.ibm.msg.client.wmq.internal, because no
// queue manager can run here and the real MQ JMS client needs one. IBM has no class of this
// name: it is the one superclass that declares jmsProps and destination for every shadow.
package com.ibm.msg.client.wmq.internal;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/**
 * What a consumer shadow reads from: the connection properties of its JMS session (jmsProps) and
 * its WMQ-level destination. WMQConsumerShadow, WMQSyncConsumerShadow and WMQAsyncConsumerShadow
 * extend this class directly; WMQSession$1 extends WMQSyncConsumerShadow.
 */
public abstract class WMQConsumerShadowBase {

	private final JmsPropertyContextImpl jmsProps;

	private final WMQDestination destination;

	protected WMQConsumerShadowBase(JmsPropertyContextImpl jmsProps, WMQDestination destination) {
		this.jmsProps = jmsProps;
		this.destination = destination;
	}
}
