// Stands in for the IBM MQ JMS class com.ibm.msg.client.wmq.internal.WMQAsyncConsumerShadow, because no queue
// manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.wmq.internal;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/** The shadow of a consumer that delivers to a listener. jmsProps and destination are declared on the superclass. */
public class WMQAsyncConsumerShadow extends WMQConsumerShadowBase {

	public WMQAsyncConsumerShadow(JmsPropertyContextImpl jmsProps, WMQDestination destination) {
		super(jmsProps, destination);
	}
}
