// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQXASession, because no queue manager can run here
// and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/** A session taking part in XA transactions. */
public class MQXASession extends MQSession {

	public MQXASession(JmsSessionImpl commonSess) {
		super(commonSess);
	}
}
