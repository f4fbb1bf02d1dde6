// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQDestination, because no queue manager can
// run here and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.admin.JmsDestinationImpl;

/** An MQ queue or topic destination (see JmsDestinationImpl for the names it takes). */
public class MQDestination extends JmsDestinationImpl {

	/** A queue destination when queue is true, else a topic. */
	public MQDestination(String jmsName, boolean queue) {
		super(jmsName, queue);
	}
}
