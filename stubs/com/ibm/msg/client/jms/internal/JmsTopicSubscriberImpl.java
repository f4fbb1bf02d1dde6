// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsTopicSubscriberImpl,
// because no queue manager can run here and the real MQ JMS client needs one. The extension only
// loads this class.
package com.ibm.msg.client.jms.internal;

import javax.jms.JMSException;
import javax.jms.Topic;

/** A consumer of a topic. */
public class JmsTopicSubscriberImpl extends JmsMessageConsumerImpl {

	public JmsTopicSubscriberImpl(JmsSessionImpl session, Topic topic) throws JMSException {
		super(session, topic);
	}
}
