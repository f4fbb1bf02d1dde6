// Stands in for the IBM MQ JMS class com.ibm.msg.client.wmq.internal.WMQConsumerShadow, because no queue
// manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.wmq.internal;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/** A consumer shadow. jmsProps and destination are declared on the superclass. */
public class WMQConsumerShadow extends WMQConsumerShadowBase {

	public WMQConsumerShadow(JmsPropertyContextImpl jmsProps, WMQDestination destination) {
		super(jmsProps, destination);
	}
}
