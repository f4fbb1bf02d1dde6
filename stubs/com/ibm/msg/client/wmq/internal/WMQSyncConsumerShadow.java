// Stands in for the IBM MQ JMS class com.ibm.msg.client.wmq.internal.WMQSyncConsumerShadow, because no queue
// manager can run here and the real MQ JMS client needs one.
package com.ibm.msg.client.wmq.internal;

import com.ibm.msg.client.jms.internal.JmsPropertyContextImpl;
import com.ibm.msg.client.wmq.common.internal.WMQDestination;

/** The shadow of a consumer that receives synchronously. jmsProps and destination are declared on the superclass. */
public class WMQSyncConsumerShadow extends WMQConsumerShadowBase {

	public WMQSyncConsumerShadow(JmsPropertyContextImpl jmsProps, WMQDestination destination) {
		super(jmsProps, destination);
	}
}
