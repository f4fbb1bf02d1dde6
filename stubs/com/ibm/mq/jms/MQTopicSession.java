// Stands in for the IBM MQ JMS class com.ibm.mq.jms.MQTopicSession, because no queue manager can run here
// and the real MQ JMS client needs one.
package com.ibm.mq.jms;

import com.ibm.msg.client.jms.internal.JmsSessionImpl;

/** A session for publish/subscribe. */
public class MQTopicSession extends MQSession {

	public MQTopicSession(JmsSessionImpl commonSess) {
		super(commonSess);
	}
}
