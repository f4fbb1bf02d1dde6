// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQQueueSession, because no queue manager can run here
// and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/** A session for point-to-point. */
public class MQQueueSession extends MQSession {

	public MQQueueSession(JmsSessionImpl commonSess) {
		super(commonSess);
	}
}
