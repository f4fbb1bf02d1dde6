// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQXAQueueSession, because no queue manager can run here
// and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/** A session for point-to-point, taking part in XA transactions. */
public class MQXAQueueSession extends MQXASession {

	public MQXAQueueSession(JmsSessionImpl commonSess) {
		super(commonSess);
	}
}
