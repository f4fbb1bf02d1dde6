// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQXATopicSession, because no queue manager can run here
// and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/** A session for publish/subscribe, taking part in XA transactions. */
public class MQXATopicSession extends MQXASession {

	public MQXATopicSession(JmsSessionImpl commonSess) {
		super(commonSess);
	}
}
