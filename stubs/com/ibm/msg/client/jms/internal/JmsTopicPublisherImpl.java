// Stands in for the IBM MQ JMS class com.ibm.msg.client.jms.internal.JmsTopicPublisherImpl,
// because no queue manager can run here and the real MQ JMS client needs one. The extension only
// loads this class.
package com.ibm.msg.client.jms.internal;

import javax.jms.Topic;

/** A producer for a topic. */
public class JmsTopicPublisherImpl extends JmsMessageProducerImpl {

	public JmsTopicPublisherImpl(JmsSessionImpl session, Topic topic) {
		super(session, topic);
	}
}
